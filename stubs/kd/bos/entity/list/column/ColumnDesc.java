// Stand-in for the host platform's description of a list column bound to a field.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    private final String key;

    public ColumnDesc(String fieldKey) {
        this(fieldKey, fieldKey);
    }

    public ColumnDesc(String key, String fieldKey) {
        super(fieldKey);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The field the column shows. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getFieldProp() {
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(getFieldKey(), Object.class);
    }
}
