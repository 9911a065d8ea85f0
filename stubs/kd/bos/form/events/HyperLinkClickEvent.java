// Stand-in for the host platform's hyperlink click in a grid: the field clicked and its row.
package kd.bos.form.events;

public class HyperLinkClickEvent extends java.util.EventObject {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
