// Stand-in for the host platform's form operation: its key, options and the rows it acts on.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String entityId, IFormView view, OperateOption option) {
        super(operateKey, entityId, view, option);
    }
}
