// Stand-in for the host platform's IDataEntityProperty.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    /** The type that owns the property (unnamed when the property does not know it). */
    default kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getParent() {
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("");
    }
}
