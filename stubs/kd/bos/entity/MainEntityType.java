// Stand-in for the host platform's main entity type: an entity with its entries, fields and main-org field, known from the stored rows; cloned to add run-time properties.
package kd.bos.entity;

public class MainEntityType extends EntityType implements Cloneable {
    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return getName().contains("_") ? getName().substring(0, getName().indexOf('_')) : getName();
    }

    /** The entity and its entries, by key. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> all = new java.util.HashMap<>();
        all.put(getName(), this);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                EntityType entry = new EntityType(p.getName());
                ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType()
                    .getProperties().forEach(x -> entry.addProperty(x.getName(), null));
                all.put(p.getName(), entry);
            }
        }
        return all;
    }

    /** A property of the entity or of one of its entries. */
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String name) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty e : getProperties()) {
            if (e instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                p = ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) e).getDynamicCollectionItemPropertyType().getProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The fields with a default (forms.json) and those known from the stored rows; the platform-filled create/modify fields by their usual names. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                // an entry's fields are fields of the entity too
                for (kd.bos.dataentity.metadata.IDataEntityProperty e : ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p)
                    .getDynamicCollectionItemPropertyType().getProperties()) {
                    if (!"id".equals(e.getName())) {
                        fields.putIfAbsent(e.getName(), e);
                    }
                }
            } else if (!"id".equals(p.getName())) { // the primary key is no field
                fields.put(p.getName(), p);
            }
        }
        fields.put("createtime", new kd.bos.entity.property.CreateDateProp("createtime"));
        fields.put("modifytime", new kd.bos.entity.property.ModifyDateProp("modifytime"));
        fields.put("creator", new kd.bos.entity.property.CreaterProp("creator"));
        fields.put("modifier", new kd.bos.entity.property.ModifierProp("modifier"));
        return fields;
    }

    /** A copy of this type (same name and properties) that run-time properties can be added to. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName()) {
            private final java.util.Map<String, EntityType> entries = new java.util.HashMap<String, EntityType>() {
                @Override
                public EntityType get(Object key) {
                    // An entry asked for by key gets a run-time entry type that new rows of the entry use.
                    return computeIfAbsent((String) key, k -> {
                        EntryType entry = new EntryType(k);
                        putEntryType(k, entry);
                        return entry;
                    });
                }
            };

            @Override
            public java.util.Map<String, EntityType> getAllEntities() {
                if (entries.isEmpty()) {
                    entries.putAll(super.getAllEntities());
                }
                return entries;
            }
        };
        getProperties().forEach(p -> copy.getProperties().add(p));
        return copy;
    }

    /** The main-org field of the entity: the first of createorg, useorg, org that its rows carry. */
    public String getMainOrg() {
        for (String key : new String[] {"createorg", "useorg", "org"}) {
            if (getProperties().containsKey(key)) {
                return key;
            }
        }
        return null;
    }

    /** Adds a simple (non-entry) property to the type. */
    public void registerSimpleProperty(kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property) {
        addProperty(property.getName(), null);
    }
}
