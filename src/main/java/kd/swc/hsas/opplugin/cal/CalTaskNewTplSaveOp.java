package kd.swc.hsas.opplugin.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Operation save of hsas_caltasknewtpl: the schedule plan the form passes as option "cache_sch" is saved as the
 * template's sch_schedule (new plans get an id), the template refers to it, and the template is saved.
 */
public class CalTaskNewTplSaveOp extends AbstractOperationServicePlugIn {
    private final DcJsonSerializer serializer = new DcJsonSerializer(
        new DynamicObjectSerializationBinder(new DynamicObjectType("hsas_caltasknewtplsch2")));

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String plan = getOption().getVariableValue("cache_sch");
        for (DynamicObject tpl : e.getDataEntities()) {
            if (!SWCStringUtils.isEmpty(plan)) {
                DynamicObject schedule = (DynamicObject) serializer.deserializeFromString(plan,
                    BusinessDataServiceHelper.newDynamicObject("sch_schedule"));
                if (schedule.getLong("id") == 0L) {
                    schedule.set("id", ORM.create().genLongId("sch_schedule"));
                }
                SaveServiceHelper.save(new DynamicObject[] {schedule});
                tpl.set("schedule", String.valueOf(schedule.getLong("id")));
            }
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
