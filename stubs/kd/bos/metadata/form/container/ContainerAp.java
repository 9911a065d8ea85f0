// Stand-in for the host platform's container metadata: a control holding others.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class ContainerAp<T> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The client's map: each child wrapped as {"id", "item": the child's map}. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            Map<String, Object> child = new LinkedHashMap<>();
            child.put("id", item.getId());
            child.put("item", item.createControl());
            children.add(child);
        }
        map.put("items", children);
        return map;
    }
}
