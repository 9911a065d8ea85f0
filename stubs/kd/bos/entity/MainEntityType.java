// Stand-in for the host platform's MainEntityType.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return getName().contains("_") ? getName().substring(0, getName().indexOf('_')) : getName();
    }

    /** The fields known from the stored rows; the platform-filled create/modify fields by their usual names. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        fields.put("createtime", new kd.bos.entity.property.CreateDateProp("createtime"));
        fields.put("modifytime", new kd.bos.entity.property.ModifyDateProp("modifytime"));
        fields.put("creator", new kd.bos.entity.property.CreaterProp("creator"));
        fields.put("modifier", new kd.bos.entity.property.ModifierProp("modifier"));
        return fields;
    }
}
