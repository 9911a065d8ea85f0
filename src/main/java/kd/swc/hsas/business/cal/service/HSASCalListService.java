package kd.swc.hsas.business.cal.service;

/**
 * HSASCalListService
 */
public class HSASCalListService {
    /** Page-cache key (on the list page) of the display setting applied for a task. */
    public static final String DISPLAY_SETTING_CACHE = "displaySetting_";

    /** Keeps the applied display setting of a task on the list page, for its next grid build. */
    public void updateDisplaySettingCache(long calTaskId, kd.bos.form.IFormView view, boolean isShowCurrency, int currencyType, int rowHeight) {
        java.util.Map<String, Object> setting = new java.util.HashMap<>(4);
        setting.put("isshowcurrency", isShowCurrency);
        setting.put("currencytype", currencyType);
        setting.put("rowheight", rowHeight);
        view.getPageCache().put(DISPLAY_SETTING_CACHE + calTaskId, com.alibaba.fastjson.JSON.toJSONString(setting));
    }

    /** The display setting applied on this list page for the task; empty when none was applied. */
    @SuppressWarnings("unchecked")
    public java.util.Map<String, Object> getDisplaySettingCache(Long calTaskId, kd.bos.form.IFormView view) {
        String json = view == null ? null : view.getPageCache().get(DISPLAY_SETTING_CACHE + calTaskId);
        return json == null ? new java.util.HashMap<>(4) : com.alibaba.fastjson.JSON.parseObject(json, java.util.HashMap.class);
    }

    /** The orgs the user may work on in the calculation list, as a filter on org (super user: no limit). */
    public kd.bos.orm.query.QFilter getUserPermOrgsFilter() {
        kd.bos.permission.api.HasPermOrgResult result = kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper.getPermOrgs(
            "/UHMBBGZQ65X", "hsas_caltablelist", "47150e89000000ac");
        if (result.hasAllOrgPerm()) {
            return null;
        }
        return new kd.bos.orm.query.QFilter("org", "in", result.getHasPermOrgs());
    }

    /** The admin orgs the user may work on, as a filter on adminorg (super user: no limit). */
    public kd.bos.orm.query.QFilter getUserAdminPermFilter() {
        java.util.Set<Long> adminOrgs = kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper.getAdminOrgSetByPermItem(
            "/UHMBBGZQ65X", "hsas_caltablelist", "47150e89000000ac", Boolean.TRUE);
        return adminOrgs == null ? null : new kd.bos.orm.query.QFilter("adminorg", "in", adminOrgs);
    }

    /** The records behind a detail list: id, employee number, pay, allot and on-hold states. */
    public kd.bos.dataentity.entity.DynamicObject[] queryCalTableForShowDetail(kd.bos.orm.query.QFilter[] filters) {
        return new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_caltable").queryOriginalArray(
            "id,personv.empnumber,paystate,allotstatus,onholdstatus,calstate", filters);
    }

    /**
     * Whether unauditing the records (all of the task's, or the given ones) deletes allot details: some
     * record that is not released from on-hold has them (allotstatus B).
     */
    public boolean isDeleteAllotDetailConfirm(boolean isAll, java.util.List<Long> calTableIds, Long calTaskId) {
        kd.bos.orm.query.QFilter filter = isAll ? new kd.bos.orm.query.QFilter("caltask.id", "=", calTaskId)
            : new kd.bos.orm.query.QFilter("id", "in", calTableIds);
        filter.and("allotstatus", "=", "B");
        filter.and("onholdstatus", "!=", String.valueOf(kd.swc.hsas.common.enums.OnHoldStatusEnum.STATUS_RELEASE.getCode()));
        return new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_caltable").isExists(
            new kd.bos.orm.query.QFilter[] {filter});
    }

    /**
     * Whether unauditing discards data of records released from on-hold: "releaseAndAllotDetail" when one
     * has allot details, "releaseAndPayDetail" when one has pay details. "All" takes the list's filters.
     */
    public java.util.Map<String, Boolean> releaseAndRelevantStateConfirm(boolean isAll, java.util.List<Long> calTableIds, Long calTaskId,
        kd.bos.orm.query.QFilter[] queryFilters) {
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        if (isAll) {
            filters.addAll(java.util.Arrays.asList(queryFilters));
        } else {
            filters.add(new kd.bos.orm.query.QFilter("id", "in", calTableIds));
        }
        filters.add(new kd.bos.orm.query.QFilter("onholdstatus", "=",
            String.valueOf(kd.swc.hsas.common.enums.OnHoldStatusEnum.STATUS_RELEASE.getCode())));
        boolean allot = false;
        boolean pay = false;
        for (kd.bos.dataentity.entity.DynamicObject row : new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_caltable")
            .queryOriginalArray("id,allotstatus,paystate", filters.toArray(new kd.bos.orm.query.QFilter[0]))) {
            allot |= "B".equals(row.getString("allotstatus"));
            String payState = row.getString("paystate");
            pay |= payState != null && !payState.isEmpty() && !kd.swc.hsas.common.enums.PayStateEnum.UNCREATE.getCode().equals(payState);
        }
        java.util.Map<String, Boolean> result = new java.util.HashMap<>(2);
        result.put("releaseAndAllotDetail", allot);
        result.put("releaseAndPayDetail", pay);
        return result;
    }
}
