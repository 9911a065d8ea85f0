/*
 * Styles the data status label of a sidebar record form and reacts to its abandon operation.
 * Before binding, the status code in the model selects a color and a localized name, and the
 * txtdatastatus label is rebuilt with them. Abandoned records also hide the txtabandon control.
 * After a successful abandon, the parent view gets a success notification and, for pay setting
 * history, a refresh.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.LabelAp;
import kd.swc.hsbp.common.control.SWCLabelAp;

/**
 * @Description 侧边栏数据状态图片显示 多行显示特殊插件类
 */
public class MultiSideDataStatusControlPlugin extends AbstractFormPlugin {

    // 数据状态文本框
    private static final String TXT_DATA_STATUS = "txtdatastatus";

    // 加载数据时根据数据状态控制字体颜色
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Codes "-5" and "0" are blue, "1" green, "2" black, and "-1" and "-2" grey. A null or any
        // other code leaves the label as designed.
        String dataStatus = (String) this.getModel().getValue("datastatus");
        if (dataStatus == null) {
            return;
        }
        switch (dataStatus) {
            case "-5":
                changeDataStatusForeColor("#55A0F5",
                        ResManager.loadKDString("待确认", "MultiSideDataStatusControlPlugin_5", "swc-hsas-formplugin"));
                break;
            case "0":
                changeDataStatusForeColor("#55A0F5",
                        ResManager.loadKDString("待生效", "MultiSideDataStatusControlPlugin_1", "swc-hsas-formplugin"));
                break;
            case "1":
                changeDataStatusForeColor("#26B175",
                        ResManager.loadKDString("生效中", "MultiSideDataStatusControlPlugin_2", "swc-hsas-formplugin"));
                break;
            case "2":
                changeDataStatusForeColor("#000000",
                        ResManager.loadKDString("已失效", "MultiSideDataStatusControlPlugin_4", "swc-hsas-formplugin"));
                break;
            case "-1":
                changeDataStatusForeColor("#999999",
                        ResManager.loadKDString("已废弃", "MultiSideDataStatusControlPlugin_0", "swc-hsas-formplugin"));
                // Only the abandoned status hides txtabandon.
                this.getView().setVisible(false, "txtabandon");
                break;
            case "-2":
                changeDataStatusForeColor("#999999",
                        ResManager.loadKDString("已删除", "MultiSideDataStatusControlPlugin_6", "swc-hsas-formplugin"));
                break;
            default:
                break;
        }
    }

    // 更新该控件的前景颜色，数据状态名称显示
    private void changeDataStatusForeColor(String foreColor, String content) {
        // Fresh metadata with font size 12 replaces the label under the same key, so the new color
        // and text appear together.
        LabelAp imgLabel = new SWCLabelAp.Builder(TXT_DATA_STATUS).setFontSize(12).build();
        imgLabel.setForeColor(foreColor);
        imgLabel.setName(new LocaleString(content));
        this.getView().updateControlMetadata(imgLabel.getKey(), imgLabel.createControl());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            // Only this operate key triggers the abandon handling; other operations pass through
            // unchanged.
            case "donothing_abandon":
                abandonAfterDoOperation(afterDoOperationEventArgs);
            default:
                break;
        }
    }

    // 废弃成功后通知父页面
    private void abandonAfterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // A failed abandon, or a form with no parent view, leads to no notification or refresh.
        if (opResult.isSuccess()) {
            IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            if (null != parentView) {
                String name = getModel().getDataEntityType().getName();
                parentView.showSuccessNotification(
                        ResManager.loadKDString("废弃成功。", "MultiSideDataStatusControlPlugin_3", "swc-hsas-formplugin"));
                // Sends the actions queued on the parent view, including the notification, to the
                // client.
                view.sendFormAction(parentView);
                // The entity name of this form's model decides whether the parent also needs a
                // refresh.
                if ("hsas_paysettinghis".equals(name)) {
                    // 发薪设置变动履历还需刷新父页面
                    parentView.invokeOperation("refresh");
                    // Sending again makes the refresh queued after the first send reach the parent
                    // as well.
                    view.sendFormAction(parentView);
                }
            }
        }
    }
}
