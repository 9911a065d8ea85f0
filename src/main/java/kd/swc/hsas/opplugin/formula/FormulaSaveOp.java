package kd.swc.hsas.opplugin.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The formula operations that save the record as it stands: "saveandsetting" of a formula base (save, then
 * the list opens its formula setting), and "saveasdraft" (the editor text kept unparsed, isdraft set) and
 * "donothing_confirmchange" (the parsed change of an audited formula) of a formula.
 */
public class FormulaSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        SaveServiceHelper.save(entities);
    }
}
