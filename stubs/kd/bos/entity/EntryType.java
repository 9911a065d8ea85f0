// Stand-in for the host platform's entry (sub-table) type: properties can be registered at run time.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        if (!getProperties().containsKey(property.getName())) {
            getProperties().add(property);
        }
    }
}
