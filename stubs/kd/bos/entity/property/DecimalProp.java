// Stand-in for the host platform's DecimalProp: a typed entity property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
