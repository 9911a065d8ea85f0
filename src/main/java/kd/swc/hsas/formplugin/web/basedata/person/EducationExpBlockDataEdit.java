/*
 * Switches the education experience card between view and edit mode around its operations. Before
 * a save, it copies the entity's status into the operation's option variables and sets the card to
 * view mode. After a modify, setViewEdit marks the entity with status "A" and sets the card back
 * to edit mode.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import kd.bos.bill.OperationStatus;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EducationExpBlockDataEdit extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        switch (operate.getOperateKey()){
            case "save":{
                String status = this.getView().getModel().getDataEntity().getString("status");
                // Puts the card's current status into the operation option so that code run by the
                // save operation can read it.
                operate.getOption().setVariableValue("status", status);
                // 调用保存前设置编辑界面为查看态
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);

                break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        switch (operate.getOperateKey()) {
            case "modify": {
                setViewEdit();
                break;
            }
        }
    }

    /**
     * 设置卡片为编辑状态
     */
    public void setViewEdit(){
        this.getView().getModel().getDataEntity().set("status", "A");
        // 将编辑界面设置为编辑状态
        this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
    }
}
