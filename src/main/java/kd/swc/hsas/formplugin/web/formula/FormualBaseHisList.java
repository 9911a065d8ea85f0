/*
 * History list for calculation formulas that blocks delete and abandon by organisation permission.
 * beforeDoOperation sends only the "delete" and "donothing_abandon" operations to
 * isValidatePermission. That method compares a main organisation id cached per user against the
 * organisations the user holds permission for. A non-blank result is shown as an error and cancels
 * the operation. Clicking the name link outside an F7 list cancels its default opening.
 */
package kd.swc.hsas.formplugin.web.formula;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCHisBaseDataList;

/**
 * 公式配置历史列表
 */
public class FormualBaseHisList extends SWCHisBaseDataList {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        /**
         * 历史数据管理界面 删除、废弃 权限控制
         */
        FormOperate operate = (FormOperate)args.getSource();
        Set<String> operates = ImmutableSet.of("donothing_abandon", "delete");
        // Other operation keys skip the check and proceed as the superclass left them.
        if (operates.contains(operate.getOperateKey())) {
            String notification = isValidatePermission(operate);
            if (StringUtils.isNotBlank(notification)) {
                this.getView().showErrorNotification(notification);
                args.setCancel(true);
            }
        }
    }

    private String isValidatePermission(FormOperate operate) {
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // The cache key embeds the current user id, e.g. user 1001 reads
        // "app_cache_key_formula_his_1001".
        String key = String.format("app_cache_key_formula_his_%s", RequestContext.get().getUserId());
        Long mainOrgId = SWCAppCache.get(key).get(key, Long.class);
        List<Long> permOrgList = null;
        // With no cached org id the permission list stays null and the method returns null, so the
        // operation is allowed.
        if (Objects.nonNull(mainOrgId)) {
            permOrgList = SWCPermissionServiceHelper.getUserHasPermOrgs(userId);
        }
        // A message is returned only when the cached org is absent from the user's permitted orgs;
        // its wording depends on which of the two operations triggered it.
        if (Objects.nonNull(permOrgList) && !permOrgList.contains(mainOrgId)) {
            if ("delete".equals(operate.getOperateKey())) {
                return ResManager.loadKDString("您没有业务对象[计算公式历史]的[删除]操作的功能权限",
                    "FormualBaseHisList_1", "swc-hsas-formplugin");
            }
            if ("donothing_abandon".equals(operate.getOperateKey())) {
                return ResManager.loadKDString("您没有业务对象[计算公式历史]的[废弃]操作的功能权限",
                    "FormualBaseHisList_2", "swc-hsas-formplugin");
            }
        }
        return null;
    }

    /**
     * 非F7列表中点击名称超链接时取消默认打开
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (!SWCStringUtils.equals("bos_listf7", this.getView().getFormShowParameter().getFormId()) && SWCStringUtils
            .equals("name", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            IListView listView = (IListView)this.getView();
            listView.getCurrentSelectedRowInfo();
        }
    }
}
