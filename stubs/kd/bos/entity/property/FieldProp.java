// Stand-in for the host platform's field property: a simple property bound to a form field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
