// Stand-in for the host platform's description of a list column bound to a field.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String fieldKey) {
        super(fieldKey);
    }

    /** The field the column shows. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getFieldProp() {
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(getFieldKey(), Object.class);
    }
}
