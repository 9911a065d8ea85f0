// Stand-in for the host platform's entry grid design: its columns (fields and column groups).
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {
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
        Container grid = new Container();
        grid.setKey(getKey());
        items.forEach(i -> grid.getItems().add(i.buildRuntimeControl()));
        return grid;
    }
}
