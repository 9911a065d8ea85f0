// Stand-in for the host platform's CreaterProp field metadata (an entity field the platform fills itself).
package kd.bos.entity.property;

public class CreaterProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public CreaterProp(String name) {
        super(name, Object.class);
    }
}
