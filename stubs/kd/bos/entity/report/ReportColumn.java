// Stand-in for the host platform's report column: field key, type (text, amount, decimal, integer, date), scale, visibility.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.NumberFormatProvider;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private String fieldType = "text";
    private int scale = 2;
    private boolean hide;
    private String dateIndex;
    private LocaleString width;
    private DynamicProperty fieldProperty;

    public static ReportColumn create(String fieldKey, String caption, String fieldType) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setCaption(new LocaleString(caption));
        column.setFieldType(fieldType);
        if ("integer".equals(fieldType)) {
            column.setScale(0);
        }
        return column;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public String getDateIndex() {
        return dateIndex;
    }

    public void setDateIndex(String dateIndex) {
        this.dateIndex = dateIndex;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public DynamicProperty getFieldProperty() {
        return fieldProperty;
    }

    public void setFieldProperty(DynamicProperty fieldProperty) {
        this.fieldProperty = fieldProperty;
    }

    /** The cell's value: the row's field. */
    public Object getValue(DynamicObject row, NumberFormatProvider provider) {
        return row.get(fieldKey);
    }

    public static NumberFormatProvider initNumberFormatProvider(DynamicObjectCollection rows, List<ReportColumn> columns) {
        return new NumberFormatProvider(new java.util.ArrayList<>(), rows, null);
    }

    @Override
    public Map<String, Object> createColumn() {
        Map<String, Object> col = new HashMap<>();
        col.put("dataIndex", fieldKey);
        col.put("header", getCaption());
        col.put("visible", !hide);
        col.put("fieldType", fieldType);
        if (width != null) {
            col.put("width", width.getLocaleValue());
        }
        return col;
    }

    @Override
    public String toString() {
        return fieldKey;
    }
}
