// Stand-in for the host platform's control design metadata: key, caption, width, visibility, lock, tip; it turns into a client column map or a runtime control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

public class ControlAp<T> {
    private String key;
    private LocaleString name;
    private LocaleString width;
    private boolean hidden;
    private String lock;
    private Tips ctlTips;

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

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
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

    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    /** The client metadata of the control. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", key);
        map.put("caption", name == null ? null : name.getLocaleValue());
        if (hidden) {
            map.put("vi", false);
        }
        if (lock != null) {
            map.put("l", lock);
        }
        return map;
    }

    /** The runtime control of this design element. */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return control;
    }

    protected String id;

    protected Style style;

    protected String foreColor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    protected String type() {
        return "control";
    }
}
