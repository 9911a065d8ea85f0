// Stand-in for the host platform's form operation: its key, options and the rows it acts on.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate implements kd.bos.entity.operate.IEntityOperate {
    public FormOperate(String operateKey, String entityId, IFormView view, OperateOption option) {
        super(operateKey, entityId, view, option);
    }

    /**
     * Runs the operation on the selected rows of its entity (the host's kinds act on the store, other keys
     * run their registered operation plug-ins), journals the result and gives it to the view's plug-ins'
     * afterDoOperation.
     */
    public kd.bos.entity.operate.result.OperationResult execute() {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> targets = new java.util.ArrayList<>();
        for (kd.bos.entity.datamodel.ListSelectedRow row : getListSelectedData()) {
            kd.bos.dataentity.entity.DynamicObject stored = host.Store.byId(getEntityId(), row.getPrimaryKeyValue());
            if (stored != null) {
                targets.add(host.Store.copy(stored));
            }
        }
        kd.bos.entity.operate.result.OperationResult result = host.Operations.execute(getEntityId(), getOperateKey(),
            targets.toArray(new kd.bos.dataentity.entity.DynamicObject[0]), getOption());
        host.Journal.log("operation " + getOperateKey() + " on " + targets.size() + " " + getEntityId() + ": " + result);
        if (getView() instanceof kd.bos.mvc.base.BaseView) {
            kd.bos.form.events.AfterDoOperationEventArgs after = new kd.bos.form.events.AfterDoOperationEventArgs(this, getOperateKey(), result);
            ((kd.bos.mvc.base.BaseView) getView()).fire(p -> p.afterDoOperation(after));
        }
        return result;
    }

    /** A form's operation is an entity operation too; remote calls make no difference here. */
    @Override
    public void setRemoteInvoke(boolean remoteInvoke) {
    }
}
