// Stand-in for the host platform's CreateDateProp field metadata (an entity field the platform fills itself).
package kd.bos.entity.property;

public class CreateDateProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public CreateDateProp(String name) {
        super(name, Object.class);
    }
}
