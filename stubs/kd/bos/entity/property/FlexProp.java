// Stand-in for the host platform's flex (auxiliary dimension) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends DynamicProperty {
    public FlexProp() {
        super(null, Object.class);
    }
}
