/*
 * Blocks the list export for users who lack a specific permission on hsas_previewpersonlist.
 * Before each operation, only the "exportlist" key is checked. The current user id from
 * RequestContext is passed to SWCPermissionServiceHelper.hasPerm. A false result cancels the
 * operation and shows an error built from the localized labels for the list and for export.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsas.business.person.PersonPermissionHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 预览人员列表插件
 */
public class PreviewPersonListPlugin extends AbstractListPlugin {
    private static final String BTN_EXPORT = "btnexport";
    private static final String EXPORTLISTBYSELECTFIELDS = "exportlist";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Any other operation passes through without a permission check.
        if (SWCStringUtils.equals(operateKey, EXPORTLISTBYSELECTFIELDS)) {
            // The user id is a string in the request context; Long.parseLong throws if it is not
            // numeric.
            boolean isHasPerm = SWCPermissionServiceHelper.hasPerm(Long.parseLong(RequestContext.get().getUserId()),
                "/UHMBBGZQ65X", "hsas_previewpersonlist", "4730fc9f000004ae");
            if (!isHasPerm) {
                // 当用户不具备“预览人员列表”【引出】权限时
                args.setCancel(true);
                // 提示无权限
                this.getView().showErrorNotification(PersonPermissionHelper
                    .getNoPermTips(ResManager.loadKDString("预览人员列表", "PreviewPersonListPlugin_1",
                        "swc-hsas-formplugin", new Object[] {}), ResManager
                        .loadKDString("引出", "PreviewPersonListPlugin_2", "swc-hsas-formplugin", new Object[] {})));
            }
        }
    }
}
