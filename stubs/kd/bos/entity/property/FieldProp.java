// Stand-in for the host platform's field property: a property with a default value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty {
    private Object defValue;

    public FieldProp(String name) {
        super(name, Object.class);
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType parent;

    public void setParent(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getParent() {
        return parent != null ? parent : new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("");
    }

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
