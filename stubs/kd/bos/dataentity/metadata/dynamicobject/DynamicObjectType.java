// Stand-in for the host platform's entity type: named after the entity, it knows the properties that have been set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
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

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public Class<?> getPrimaryKeyType() {
        return Long.class;
    }

    public void addProperty(String property, Object value) {
        if (!properties.containsKey(property)) {
            properties.add(value instanceof DynamicObjectCollection
                ? new DynamicCollectionProperty(property, ((DynamicObjectCollection) value).getDynamicObjectType())
                : new DynamicProperty(property, value == null ? Object.class : value.getClass()));
        }
    }

    /** Declares an entry (sub-table) so that reading it gives an empty collection. */
    public DynamicObjectType registerEntry(String entry) {
        DynamicObjectType type = entries.computeIfAbsent(entry, DynamicObjectType::new);
        if (!properties.containsKey(entry)) {
            properties.add(new DynamicCollectionProperty(entry, type));
        }
        return type;
    }

    public boolean isEntry(String entry) {
        return entries.containsKey(entry);
    }

    public DynamicObjectType getEntryType(String entry) {
        return entries.computeIfAbsent(entry, DynamicObjectType::new);
    }

    @Override
    public String toString() {
        return name;
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }
}
