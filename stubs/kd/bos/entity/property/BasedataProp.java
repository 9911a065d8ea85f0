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

    /** The scenario's "refs" entity of the field, else the registry's for its entity, else the entity the row's value was seeded with. */
    public String getBaseEntityId() {
        return host.Refs.declared(getName()) != null ? host.Refs.declared(getName()) : baseEntityId;
    }

    /** The property holding the referenced id (the field itself here: the report rows keep ids). */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getRefIdProp() {
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(getName(), Long.class);
    }
}
