// Stand-in for the host platform's control style metadata (border, padding, margin).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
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
}
