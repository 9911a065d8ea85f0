/*
 * Runs validate on each entity, which records every problem as a separate error and returns
 * whether all checks passed. Only passing entities are saved, each in its own save call, and none
 * are saved when option op is validate. The required-field table is keyed by entity name, so an
 * entity type without an entry skips the required checks.
 */
package kd.swc.hsas.opplugin.person;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The save of a payroll person's records (hsas_person, hsas_personalinfo, hsas_empposinfo,
 * hsas_empposinfoent; keys save and empposinfosave): required fields and a unique employee number
 * are checked, then the records are stored. With option op=validate only the checks run.
 */
public class PersonDataSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Entity name to pairs of field key and the label used in the message.
     */
    private static final Map<String, String[][]> REQUIRED = new HashMap<>(4);

    static {
        REQUIRED.put("hsas_person", new String[][] {{"empnumber", "员工编号"}, {"name", "姓名"}});
        REQUIRED.put("hsas_empposinfo", new String[][] {{"adminorg", "行政组织"}, {"posstartdate", "任职开始日期"}});
        REQUIRED.put("hsas_empposinfoent", new String[][] {{"org", "组织"}});
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = getOption();
        // A missing option means a normal save.
        boolean validateOnly = option != null && "validate".equals(option.getVariableValue("op", null));
        for (DynamicObject entity : e.getDataEntities()) {
            if (validate(entity) && !validateOnly) {
                SaveServiceHelper.save(new DynamicObject[] {entity});
            }
        }
    }

    private boolean validate(DynamicObject entity) {
        String entityId = entity.getDataEntityType().getName();
        boolean pass = true;
        // All required fields are checked even after one fails, so a person missing both empnumber
        // and name gets two errors.
        for (String[] field : REQUIRED.getOrDefault(entityId, new String[0][])) {
            Object value = entity.get(field[0]);
            // Null and the empty string both count as missing; a whitespace-only string passes.
            if (value == null || "".equals(value)) {
                error(entity, String.format(ResManager.loadKDString("请填写“%s”。", "PersonDataSaveOp_0", "swc-hsas-opplugin"), field[1]));
                pass = false;
            }
        }
        // Looks for another stored person with the same empnumber; a record without a pk is
        // compared against id 0, so every stored person counts.
        if ("hsas_person".equals(entityId) && entity.get("empnumber") != null
            && new SWCDataServiceHelper(entityId).isExists(new QFilter[] {new QFilter("empnumber", "=", entity.get("empnumber")),
                new QFilter("id", "!=", entity.getPkValue() == null ? 0L : entity.getPkValue())})) {
            error(entity, String.format(ResManager.loadKDString("员工编号“%s”已存在。", "PersonDataSaveOp_1", "swc-hsas-opplugin"),
                entity.get("empnumber")));
            pass = false;
        }
        return pass;
    }

    private void error(DynamicObject entity, String message) {
        getOperationResult().addErrorInfo(new OperateErrorInfo(message, entity.getPkValue()));
    }
}
