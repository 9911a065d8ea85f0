// Stand-in for the host platform's control metadata: a control's properties and child items, turned into a plain map for the client.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlAp<T> {
    protected final Map<String, Object> props = new LinkedHashMap<>();
    private final List<ControlAp<?>> items = new ArrayList<>();

    public String getKey() {
        return (String) props.get("key");
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setName(Object name) {
        props.put("name", name == null ? null : name.toString());
    }

    public void setWidth(Object width) {
        props.put("width", width == null ? null : width.toString());
    }

    public void setHeight(Object height) {
        props.put("height", height == null ? null : height.toString());
    }

    public void setStyle(Style style) {
        props.put("style", style == null ? null : style.toMap());
    }

    public void setBackColor(String color) {
        props.put("backcolor", color);
    }

    public void setForeColor(String color) {
        props.put("forecolor", color);
    }

    public void setFontSize(int size) {
        props.put("fontsize", size);
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The control as the client receives it: its properties, then its children. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>(props);
        if (!items.isEmpty()) {
            List<Map<String, Object>> children = new ArrayList<>();
            items.forEach(item -> children.add(item.createControl()));
            map.put("items", children);
        }
        return map;
    }

    @Override
    public String toString() {
        return createControl().toString();
    }
}
