// Stand-in for the host platform's MulBasedataProp: a multi-select base-data property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    public MulBasedataProp(String name) {
        super(name, Object.class);
    }
}
