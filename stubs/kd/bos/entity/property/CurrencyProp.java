// Stand-in for the host platform's CurrencyProp: a typed entity property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CurrencyProp extends DynamicProperty {
    public CurrencyProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
