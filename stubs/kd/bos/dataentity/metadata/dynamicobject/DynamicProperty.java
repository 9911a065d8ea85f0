// Stand-in for the host platform's DynamicProperty.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final Class<?> propertyType;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object getValue(Object entity) {
        return ((DynamicObject) entity).get(name);
    }

    public void setValue(Object entity, Object value) {
        ((DynamicObject) entity).set(name, value);
    }

    private kd.bos.dataentity.entity.LocaleString displayName;

    /** The property's caption; its name unless one was set. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName != null ? displayName : new kd.bos.dataentity.entity.LocaleString(name);
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    private DynamicObjectType parent;

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The declaring type; an unnamed one when the property was made without it. */
    @Override
    public kd.bos.dataentity.metadata.IDataEntityType getParent() {
        return parent != null ? parent : new DynamicObjectType("");
    }
}
