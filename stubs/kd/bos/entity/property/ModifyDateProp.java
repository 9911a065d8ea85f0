// Stand-in for the host platform's ModifyDateProp field metadata (an entity field the platform fills itself).
package kd.bos.entity.property;

public class ModifyDateProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public ModifyDateProp(String name) {
        super(name, Object.class);
    }
}
