// Stand-in for the host platform's style of one grid cell.
package kd.bos.entity.report;

public class CellStyle {
    private String fieldKey;
    private String backColor;
    private int row;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    @Override
    public String toString() {
        return row + ":" + fieldKey + "=" + backColor;
    }
}
