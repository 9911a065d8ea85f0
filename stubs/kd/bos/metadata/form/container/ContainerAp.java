// Stand-in for the host platform's container metadata: a key, a name and child items, turned into the control map the client gets.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ContainerAp {
    private String key;
    private LocaleString name;
    private final List<Object> items = new ArrayList<>();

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

    public List<Object> getItems() {
        return items;
    }

    /** The control as the client gets it: id, name and the items' controls. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        if (name != null) {
            control.put("name", name.getLocaleValue());
        }
        List<Object> children = new ArrayList<>();
        for (Object item : items) {
            children.add(item instanceof ContainerAp ? ((ContainerAp) item).createControl() : item);
        }
        control.put("items", children);
        return control;
    }
}
