// Stand-in for the host platform's control metadata: id, key, name, style; createControl gives the client's map.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    protected String id;
    protected String key;
    protected LocaleString name;
    protected Style style;
    protected LocaleString width;
    protected String foreColor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    protected String type() {
        return "control";
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("key", key);
        map.put("type", type());
        if (name != null) {
            map.put("name", name.toString());
        }
        if (foreColor != null) {
            map.put("fc", foreColor);
        }
        if (width != null) {
            map.put("w", width.toString());
        }
        return map;
    }

    protected final Map<String, Object> props = new LinkedHashMap<>();

    private final List<ControlAp<?>> items = new ArrayList<>();

    public void setName(Object name) {
        props.put("name", name == null ? null : name.toString());
    }

    public void setWidth(Object width) {
        props.put("width", width == null ? null : width.toString());
    }

    public void setHeight(Object height) {
        props.put("height", height == null ? null : height.toString());
    }

    public void setBackColor(String color) {
        props.put("backcolor", color);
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

    @Override
    public String toString() {
        return createControl().toString();
    }

    private boolean hidden;

    private String lock;

    private kd.bos.entity.Tips ctlTips;

    public LocaleString getWidth() {
        return width;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = Boolean.TRUE.equals(hidden);
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public kd.bos.entity.Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(kd.bos.entity.Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    /** The runtime control of this design element. */
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.control.Control control = new kd.bos.form.control.Control();
        control.setKey(key);
        return control;
    }
}
