/*
 * Backs a dialog that adds or edits one report view of an approval-bill template, opened from a
 * parent form whose schemeentryentity rows hold the existing views. beforeBindData loads the
 * values passed in as custom parameters and makes the dialog read-only when the parent requires
 * it. propertyChanged keeps reportscheme consistent with referreport and shows required-field
 * tips, and beforeF7Select narrows the scheme picker to the matching report. On saveinput,
 * validation runs first; the chosen display scheme is then copied and its id stored in this
 * dialog's cache and in the parent's schemeIds map. After a successful save the values return to
 * the parent as an ApproveSchentDTO and the dialog closes.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.formplugin.web.dto.ApproveSchentDTO;
import kd.swc.hsas.formplugin.web.dto.ApvViewDTO;
import kd.swc.hsbp.common.cache.SWCPageCache;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 新增视图
 */
public class ApproveAddViewPlugin extends AbstractFormPlugin
    implements BeforeF7SelectListener {

    /**
     * Runs before controls are bound, so the values init writes into the model are the ones the
     * dialog first displays.
     */
    @Override
    public void beforeBindData(EventObject e) {
        init();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // The same message serves both the referreport tip and the reportscheme tip below.
        String exitMeg = ResManager.loadKDString("值不能为空", "CalApproveBillTplTips_22", "swc-hsas-formplugin",
            new Object[0]);

        if (StringUtils.equals("referreport", fieldKey)) {
            ChangeData[] changeData = e
                .getChangeSet();
            // Only the first change entry is read, and its new value is cast to String.
            String newValue = (String)changeData[0].getNewValue();
            // 报表方案
            DynamicObject reportSchemeDy = getModel().getDataEntity().getDynamicObject("reportscheme");
            // 已选报表方案所属报表与引用的报表不一致时清空报表方案
            if (StringUtils.equals("1", newValue)) {
                // A selected scheme from the other report is cleared: switching to 1 while a
                // hsas_salarysumrpt scheme is selected empties reportscheme, matching the report
                // pairing used in beforeF7Select.
                if (null != reportSchemeDy) {
                    String selectReport = reportSchemeDy.getString("reportformid");
                    boolean hsas_salarysumrpt = StringUtils.equals("hsas_salarysumrpt", selectReport);
                    if (hsas_salarysumrpt) {
                        getModel().setValue("reportscheme", null);
                        getView().updateView("reportscheme");
                    }
                }
                // sumtype is shown only when referreport is 1, which beforeF7Select pairs with the
                // detail report.
                getView().setVisible(Boolean.TRUE, new String[] {"sumtype"});
            } else {
                if (null != reportSchemeDy) {
                    String selectReport = reportSchemeDy.getString("reportformid");
                    boolean hsas_salarydetailrpt = StringUtils.equals("hsas_salarydetailrpt", selectReport);
                    if (hsas_salarydetailrpt) {
                        getModel().setValue("reportscheme", null);
                        getView().updateView("reportscheme");
                    }
                }
                getView().setVisible(Boolean.FALSE, new String[] {"sumtype"});
            }

            FieldTip referReportFieldTip;
            // A blank value shows the required tip, and a non-blank one clears it by sending a
            // successful tip for the same field.
            if (StringUtils.isBlank(newValue)) {
                referReportFieldTip = showValidateTip(false, exitMeg, "referreport");
            } else {
                referReportFieldTip = showValidateTip(true, null, "referreport");
            }
            getView().showFieldTip(referReportFieldTip);
        }

        if (StringUtils.equals("reportscheme", fieldKey)) {
            // 报表方案
            DynamicObject reportSchemeDy = getModel().getDataEntity().getDynamicObject("reportscheme");
            FieldTip reportSchemeFieldTip;
            // A null scheme, for example after the clearing step above, shows the required tip,
            // and any chosen scheme clears it.
            if (null == reportSchemeDy) {
                reportSchemeFieldTip = showValidateTip(false, exitMeg, "reportscheme");
            } else {
                reportSchemeFieldTip = showValidateTip(true, null, "reportscheme");
            }
            getView().showFieldTip(reportSchemeFieldTip);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 报表方案
        BasedataEdit rptScheme = this.getControl("reportscheme");
        // Registering this listener lets beforeF7Select add its filters each time the reportscheme
        // picker opens.
        rptScheme.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        // Only saveinput is intercepted; beforeSaveInputDo cancels it when validation fails, which
        // stops the save.
        switch (key) {
            // 保存/新增
            case "saveinput":
                beforeSaveInputDo(args);
                break;
            default:
                break;
        }
    }

    /**
     * 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            // 保存/新增
            case "saveinput":

                // Data is returned and the dialog closed only when the save succeeded; on failure
                // the dialog stays open with the user's input.
                if (args.getOperationResult().isSuccess()) {
                    setReturnParentData();
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化数据：按父页面状态设置页面状态，并带入传入的视图参数
     */
    private void init() {
        // The status comes from how the parent was shown, so a parent opened for viewing makes
        // this dialog read-only too.
        OperationStatus status = getView().getParentView().getFormShowParameter().getStatus();
        String entityId = getView().getParentView().getEntityId();
        // For the template form, the dialog is also read-only unless the parent's enable value is
        // "2"; other parent forms get only the view-status check below.
        if (StringUtils.equals(entityId, "hsas_approvebilltpl")) {
            String enable = getView().getParentView().getModel().getDataEntity().getString("enable");
            if (OperationStatus.VIEW.equals(status) || !StringUtils.equals(enable, "2")) {
                this.getView().setStatus(OperationStatus.VIEW);
            }
        }
        if (OperationStatus.VIEW.equals(status)) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String schemeName = (String)formShowParameter.getCustomParam("schemename");
        String referReport = (String)formShowParameter.getCustomParam("referreport");
        Long reportScheme = (Long)formShowParameter.getCustomParam("reportscheme");
        // A name without a scheme id means an existing view whose display scheme was deleted; the
        // user is warned, but the remaining values still load.
        if (null != schemeName && null == reportScheme) {
            getView().showErrorNotification(ResManager.loadKDString("引用的报表显示方案已被删除，请重新选择。", "CalApproveBillTplTips_40",
                "swc-hsas-formplugin", new Object[0]));
        }
        Boolean isDisplayZeroItem = (Boolean)formShowParameter.getCustomParam("isdisplayzeroitem");
        Boolean isDisplayEmptyItem = (Boolean)formShowParameter.getCustomParam("isdisplayemptyitem");
        Boolean isDisplayTotal = (Boolean)formShowParameter.getCustomParam("isdisplaytotal");
        String sumType = (String)formShowParameter.getCustomParam("sumtype");

        getModel().setValue("schemename", schemeName);
        getModel().setValue("referreport", referReport);
        getModel().setValue("reportscheme", reportScheme);
        getModel().setValue("isdisplayzeroitem", isDisplayZeroItem);
        getModel().setValue("isdisplayemptyitem", isDisplayEmptyItem);
        getModel().setValue("isdisplaytotal", isDisplayTotal);
        // sumtype is written only when it was passed in, so a new view keeps the field's default.
        if (null != sumType) {
            getModel().setValue("sumtype", sumType);
        }
        // 引用的报表为"2"时隐藏汇总方式

        if (StringUtils.equals("2", referReport)) {
            // This only hides the field; other referreport values leave its visibility as the form
            // defines it.
            getView().setVisible(Boolean.FALSE, new String[] {"sumtype"});
            getView().updateView("sumtype");
        }
    }

    /**
     * 保存/新增前走校验
     */
    private void beforeSaveInputDo(BeforeDoOperationEventArgs args) {
        // validateView returns true for invalid input, so true cancels the save.
        if (validateView()) {
            args.setCancel(true);
            return;
        }

        // 通过报表方案id拷贝一份方案，显示方案带回主页面
        DynamicObject reportSchemeDy = getModel().getDataEntity().getDynamicObject("reportscheme");

        // reportSchemeDy is non-null here, because validateView rejects a missing scheme before
        // this point.
        Long reportSchemeId = reportSchemeDy.getLong("id");

        // The chosen scheme is copied under hsas_calapprovebilldetail, and beforeF7Select excludes
        // that report, so copies never show up in the picker.
        DynamicObject schemeDy = SalaryRptService.copyDisplayScheme(reportSchemeId, "hsas_calapprovebilldetail");
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        // The parent's schemeIds map gathers every copy made through this dialog, keyed by the
        // copy's id with its name, and is created on first use: the first save adds one entry and
        // a later save adds another.
        Map<Long, String> schemeIdMap = (Map<Long, String>)pageCache.get("schemeIds", Map.class);
        if (null == schemeIdMap) {
            schemeIdMap = new HashMap<>(16);
        }
        // The copy's id is kept in this dialog's cache for setReturnParentData, which runs only
        // after the save succeeds.
        this.getView().getPageCache().put("schemeId", schemeDy.getString("id"));
        // 缓存复制的方案
        schemeIdMap.put(schemeDy.getLong("id"), schemeDy.getString("name"));
        pageCache.put("schemeIds", schemeIdMap);
    }

    /**
     * F7选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // 当前用户下的报表显示方案，排除掉审批单明细的方案，且和引用的报表一致
        if (StringUtils.equals(fieldKey, "reportscheme")) {
            ListShowParameter schemeF7Param = (ListShowParameter)event.getFormShowParameter();
            // The filters combine with AND: schemes created by the current user, not belonging to
            // hsas_calapprovebilldetail, and belonging to the report that matches referreport.
            QFilter filter = new QFilter("creator", "=", RequestContext.get().getUserId());
            filter.and(new QFilter("reportformid", "not in", "hsas_calapprovebilldetail"));

            String referReport = this.getModel().getDataEntity().getString("referreport");
            // Only null skips the report filter; any value other than "1", including an empty
            // string, limits the list to hsas_salarysumrpt.
            if (null != referReport) {
                if (StringUtils.equals("1", referReport)) {
                    filter.and(new QFilter("reportformid", "in", "hsas_salarydetailrpt"));
                } else {
                    filter.and(new QFilter("reportformid", "in", "hsas_salarysumrpt"));
                }
            }
            schemeF7Param.getListFilterParameter().getQFilters().add(filter);
        }
    }

    private void setReturnParentData() {
        String schemeName = getModel().getDataEntity().getString("schemename");
        String referReport = getModel().getDataEntity().getString("referreport");
        // The parent receives the copy's id from the cache, while reportSchemeName below is read
        // from the scheme chosen in the field.
        String schemeId = (String)this.getView().getPageCache().get("schemeId");
        Long reportScheme = null;
        if (null != schemeId) {
            reportScheme = Long.valueOf(schemeId);
        }
        Boolean isDisplayZeroItem = getModel().getDataEntity().getBoolean("isdisplayzeroitem");
        Boolean isDisplayEmptyItem = getModel().getDataEntity().getBoolean("isdisplayemptyitem");
        Boolean isDisplayTotal = getModel().getDataEntity().getBoolean("isdisplaytotal");
        String sumType = getModel().getDataEntity().getString("sumtype");
        String reportSchemeName = getModel().getDataEntity().getDynamicObject("reportscheme").getString("name");

        ApproveSchentDTO dto = new ApproveSchentDTO(schemeName, referReport, reportScheme, isDisplayZeroItem,
            isDisplayEmptyItem, isDisplayTotal, sumType, reportSchemeName);
        this.getView().returnDataToParent(dto);
    }

    private boolean validateView() {
        // The parent's existing views are compared against the input so duplicate names and
        // duplicate report/scheme pairs are caught.
        DynamicObjectCollection schemeEntryEntity = (DynamicObjectCollection)getView().getParentView().getModel()
            .getEntryEntity("schemeentryentity");
        List<ApvViewDTO> apvViewList = new ArrayList<>(10);

        String schemeName = getModel().getDataEntity().getString("schemename");
        String referReport = getModel().getDataEntity().getString("referreport");
        DynamicObject reportSchemeDy = getModel().getDataEntity().getDynamicObject("reportscheme");
        List<FieldTip> fieldTips = new ArrayList<>(10);
        String exitMeg = ResManager.loadKDString("值不能为空", "CalApproveBillTplTips_22", "swc-hsas-formplugin",
            new Object[0]);

        // Every field gets a tip, and successful tips clear earlier errors; all of them are shown
        // in one call before the required check.
        FieldTip schemeNameFieldTip;
        if (StringUtils.isBlank(schemeName)) {
            schemeNameFieldTip = showValidateTip(false, exitMeg, "schemename");
        } else {
            schemeNameFieldTip = showValidateTip(true, null, "schemename");
        }
        fieldTips.add(schemeNameFieldTip);
        FieldTip referReportFieldTip;
        if (StringUtils.isBlank(referReport)) {
            referReportFieldTip = showValidateTip(false, exitMeg, "referreport");
        } else {
            referReportFieldTip = showValidateTip(true, null, "referreport");
        }
        fieldTips.add(referReportFieldTip);
        FieldTip reportSchemeFieldTip;
        if (null == reportSchemeDy) {
            reportSchemeFieldTip = showValidateTip(false, exitMeg, "reportscheme");
        } else {
            reportSchemeFieldTip = showValidateTip(true, null, "reportscheme");
        }
        fieldTips.add(reportSchemeFieldTip);
        getView().showFieldTips(fieldTips);

        // Returning true here means duplicates are checked only once all three values are present.
        if (StringUtils.isBlank(schemeName) || null == reportSchemeDy || StringUtils.isBlank(referReport)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("有内容未按要求填写。", "CalApproveBillTplTips_20",
                    "swc-hsas-formplugin", new Object[0]));
            return true;
        }

        Long reportSchemeId = reportSchemeDy.getLong("id");
        // The name passed in when the dialog opened identifies the view being edited; its own row
        // is skipped, so saving it unchanged is not reported as a duplicate.
        String chooseSchemeName = (String)this.getView().getFormShowParameter().getCustomParam("schemename");
        for (DynamicObject schemeDy : schemeEntryEntity) {
            String schName = schemeDy.getString("schemename");
            // 如果是修改，则不填入名称相同的方案视图
            if (StringUtils.equals(chooseSchemeName, schName)) {
                continue;
            }
            ApvViewDTO apvViewDTO = new ApvViewDTO();
            // 引用的报表
            apvViewDTO.setReferreport(schemeDy.getString("referreport"));
            // 方案名
            apvViewDTO.setSchemename(schemeDy.getString("schemename"));
            // 报表显示方案
            DynamicObject reportDy = schemeDy.getDynamicObject("reportscheme");
            // A row without a display scheme gets a null id, which never equals reportSchemeId in
            // the pair check below.
            Long reportId = null == reportDy ? null : reportDy.getLong("id");
            apvViewDTO.setReportscheme(reportId);

            apvViewList.add(apvViewDTO);
        }

        for (ApvViewDTO apvViewDTO : apvViewList) {
            // A name clash is checked first; otherwise a row with the same referreport and scheme
            // id blocks the save, so an existing view with referreport 1 and scheme 100 rejects a
            // new view with those values under another name.
            if (apvViewDTO.getSchemename().equals(schemeName)) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("视图名称已存在，请修改。", "CalApproveBillTplTips_9",
                        "swc-hsas-formplugin", new Object[0]));
                return true;
            } else if (apvViewDTO.getReferreport().equals(referReport) && reportSchemeId.equals(apvViewDTO.getReportscheme())) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("报表显示方案已存在，请修改。", "CalApproveBillTplTips_8",
                        "swc-hsas-formplugin", new Object[0]));
                return true;
            }
        }

        return false;
    }

    /**
     * isHide true gives a success tip with no message, which clears the field's error; false gives
     * a failed tip carrying msg.
     */
    private FieldTip showValidateTip(boolean isHide, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }

}
