// Stand-in for the host platform's custom control: it keeps the client-side value (set or inserted through setData), journals each call, and replies through customEvent.
package kd.bos.ext.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

public class CustomControl extends kd.bos.form.control.Control {
    /** What the client-side control holds (an editor's text). */
    private String clientValue = "";
    private Object data;

    /** Data sent to the client: "setValue" replaces the text, "insertValue" adds at the caret (the end), the rest is journaled only. */
    @SuppressWarnings("unchecked")
    public void setData(Object data) {
        this.data = data;
        Map<String, Object> shown = new LinkedHashMap<>();
        if (data instanceof Map) {
            ((Map<String, Object>) data).forEach((k, v) -> {
                if (!"date".equals(k)) {
                    shown.put(k, v);
                }
            });
            Map<String, Object> map = (Map<String, Object>) data;
            Object method = map.get("method");
            Object value = map.get("value");
            if ("setValue".equals(method) || method == null && map.containsKey("value")) {
                clientValue = value == null ? "" : String.valueOf(value);
            } else if ("insertValue".equals(method)) {
                clientValue = clientValue + (value == null ? "" : value);
            }
        }
        log("setData " + new java.util.TreeMap<>(shown));
    }

    public Object getData() {
        return data;
    }

    public String getClientValue() {
        return clientValue;
    }

    /** The user types into the control: its client value becomes the text. */
    public void type(String text) {
        clientValue = text == null ? "" : text;
    }

    /** The client's event: the plug-ins' customEvent with this key, event name and arguments. */
    public void reply(String eventName, String args) {
        CustomEventArgs evt = new CustomEventArgs(this, getKey(), eventName, args);
        ((kd.bos.mvc.base.BaseView) getView()).fire(p -> p.customEvent(evt));
    }
}
