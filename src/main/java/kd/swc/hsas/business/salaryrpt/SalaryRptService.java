package kd.swc.hsas.business.salaryrpt;

/**
 * SalaryRptService
 */
public class SalaryRptService {
    /**
     * A copy of a report display scheme (hsas_salaryrptdisplayschm) for another report form: new
     * id, same columns and name, reportformid set to the target form; saved and returned.
     */
    public static kd.bos.dataentity.entity.DynamicObject copyDisplayScheme(Long schemeId, String targetFormId) {
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper helper =
            new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        kd.bos.dataentity.entity.DynamicObject source = helper.queryOne(schemeId);
        if (source == null) {
            return null;
        }
        kd.bos.dataentity.entity.DynamicObject copy = helper.generateEmptyDynamicObject();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            if ("id".equals(name)) {
                continue;
            }
            if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (kd.bos.dataentity.entity.DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                    kd.bos.dataentity.entity.DynamicObject newRow = rows.addNew();
                    for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                        if (!"id".equals(p.getName())) {
                            newRow.set(p.getName(), row.get(p.getName()));
                        }
                    }
                }
            } else {
                copy.set(name, value);
            }
        }
        copy.set("reportformid", targetFormId);
        copy.set("copyfrom", schemeId);
        helper.saveOne(copy);
        return copy;
    }
}
