// Stand-in for the host platform's entity type: named after the entity, it knows the properties that have been set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType, java.io.Serializable {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entries = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public Class<?> getPrimaryKeyType() {
        return Long.class;
    }

    public void addProperty(String property, Object value) {
        if (!properties.containsKey(property)) {
            properties.add(value instanceof DynamicObjectCollection
                ? new kd.bos.entity.property.EntryProp(property, ((DynamicObjectCollection) value).getDynamicObjectType())
                : value instanceof kd.bos.dataentity.entity.DynamicObject ? new kd.bos.entity.property.BasedataProp(property, host.Refs.entity(getName(), property) != null
                    ? host.Refs.entity(getName(), property) : ((kd.bos.dataentity.entity.DynamicObject) value).getDataEntityType().getName())
                : new DynamicProperty(property, value == null ? Object.class : value.getClass()));
        }
    }

    /** Declares an entry (sub-table) so that reading it gives an empty collection. */
    public DynamicObjectType registerEntry(String entry) {
        DynamicObjectType type = entries.computeIfAbsent(entry, kd.bos.entity.EntryType::new);
        if (!properties.containsKey(entry)) {
            properties.add(new kd.bos.entity.property.EntryProp(entry, type));
        }
        return type;
    }

    public boolean isEntry(String entry) {
        return entries.containsKey(entry);
    }

    public DynamicObjectType getEntryType(String entry) {
        return entries.computeIfAbsent(entry, kd.bos.entity.EntryType::new);
    }

    @Override
    public String toString() {
        return name;
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }

    /** Makes the given type the row type of the entry. */
    public void putEntryType(String entry, DynamicObjectType type) {
        entries.put(entry, type);
        if (!properties.containsKey(entry)) {
            properties.add(new DynamicCollectionProperty(entry, type));
        }
    }
}
