// Stand-in for the host platform's entry (sub-table) row type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class EntryType extends EntityType implements kd.bos.dataentity.metadata.IDataEntityType {
    public EntryType(String name) {
        super(name);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        if (!getProperties().containsKey(property.getName())) {
            getProperties().add(property);
        }
    }
}
