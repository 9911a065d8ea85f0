// Stand-in for the host platform's label metadata: key, text, colour, style; createControl gives its map.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class LabelAp extends ControlAp<Object> {
    private String key;
    private LocaleString name;
    private String foreColor;
    private Style style = new Style();
    private int fontSize;
    private boolean clickable;

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public LocaleString getName() {
        return name;
    }

    @Override
    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getForeColor() {
        return foreColor;
    }

    @Override
    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public void setStyle(Style style) {
        this.style = style;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    protected String type() {
        return "label";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", key);
        map.put("text", name == null ? null : name.toString());
        map.put("foreColor", foreColor);
        map.put("style", style.toMap());
        return map;
    }

    public void setAutoTextWrap(boolean wrap) {
        props.put("autotextwrap", wrap);
    }
}
