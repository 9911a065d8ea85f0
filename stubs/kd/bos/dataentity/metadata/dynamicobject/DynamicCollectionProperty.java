// Stand-in for the host platform's entry (sub-table) property.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public kd.bos.dataentity.metadata.IDataEntityType getItemType() {
        DynamicObjectType type = itemType;
        return new kd.bos.dataentity.metadata.IDataEntityType() {
            @Override
            public String getName() {
                return type.getName();
            }

            @Override
            public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
                return type.getProperties();
            }
        };
    }
}
