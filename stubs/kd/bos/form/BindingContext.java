// Stand-in for the host platform's BindingContext: the row being bound, its index and its entry type.
package kd.bos.form;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BindingContext {
    private final Object dataEntity;
    private final int rowIndex;
    private final DynamicObjectType entityType;

    public BindingContext(Object dataEntity, int rowIndex) {
        this(null, dataEntity, rowIndex);
    }

    public BindingContext(DynamicObjectType entityType, Object dataEntity, int rowIndex) {
        this.entityType = entityType;
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObjectType getEntityEntityType() {
        return entityType;
    }
}
