// Stand-in for the host platform's UnitProp: a typed entity property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class UnitProp extends DynamicProperty {
    public UnitProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
