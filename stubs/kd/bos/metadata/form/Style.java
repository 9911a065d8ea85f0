// Stand-in for the host platform's control style metadata (border, padding, margin).
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Style implements Serializable {
    private Margin margin;
    private Margin padding;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Margin getPadding() {
        return padding;
    }

    public void setPadding(Margin padding) {
        this.padding = padding;
    }

    private Border border;

    private final Map<String, String> values = new LinkedHashMap<>();

    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(values);
        if (border != null) {
            map.put("border", border.toMap());
        }
        return map;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }
}
