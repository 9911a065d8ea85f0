// Stand-in for the host platform's entity type: a row type by name, its caption the entity's display name (forms.json) or that name.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        String displayName = host.Registry.entity(getName()).getString("name");
        return new kd.bos.dataentity.entity.LocaleString(displayName != null ? displayName : getName());
    }
}
