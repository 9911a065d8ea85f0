// Stand-in for the host platform's entry (sub-table) field metadata.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    @Override
    public kd.bos.dataentity.metadata.IDataEntityType getItemType() {
        DynamicObjectType type = getDynamicCollectionItemPropertyType();
        return type instanceof kd.bos.dataentity.metadata.IDataEntityType ? (kd.bos.dataentity.metadata.IDataEntityType) type : null;
    }
}
