// Stand-in for the host platform's base-data (reference) field metadata.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    /** The scenario's "refs" entity of the field, else the entity the row's value was seeded with. */
    public String getBaseEntityId() {
        return host.Refs.entity(getName()) != null ? host.Refs.entity(getName()) : baseEntityId;
    }
}
