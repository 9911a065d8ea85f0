// Stand-in for the host platform's OrgProp: a typed entity property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrgProp extends DynamicProperty {
    public OrgProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
