// Stand-in for the host platform's ModifierProp field metadata (an entity field the platform fills itself).
package kd.bos.entity.property;

public class ModifierProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public ModifierProp(String name) {
        super(name, Object.class);
    }
}
