// Stand-in for the host platform's entry column group design: a header over several columns.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldGroupAp extends ControlAp<EntryFieldGroupAp> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>();
        items.forEach(i -> columns.add(i.createControl()));
        map.put("columns", columns);
        return map;
    }

    @Override
    public Control buildRuntimeControl() {
        Container group = new Container();
        group.setKey(getKey());
        items.forEach(i -> group.getItems().add(i.buildRuntimeControl()));
        return group;
    }
}
