// Stand-in for the host platform's MainEntityType.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return getName().contains("_") ? getName().substring(0, getName().indexOf('_')) : getName();
    }

    /** The fields the host fills itself on a new object: creator, modifier and their times. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        kd.bos.entity.property.FieldProp[] props = {new kd.bos.entity.property.CreaterProp("creator"),
            new kd.bos.entity.property.CreateDateProp("createtime"), new kd.bos.entity.property.ModifierProp("modifier"),
            new kd.bos.entity.property.ModifyDateProp("modifytime")};
        for (kd.bos.entity.property.FieldProp prop : props) {
            prop.setParent(this);
            fields.put(prop.getName(), prop);
        }
        return fields;
    }
}
