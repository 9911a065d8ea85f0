// Host stand-in: the client side of a form: entry-grid selections come from the view's grids, and
// client-side control calls (cell styles) are kept by control key so a run can read them back.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryState;
import kd.bos.mvc.base.BaseView;

public class ClientProxy implements IClientViewProxy {
    private final BaseView view;
    private final Map<String, List<Object[]>> calls = new LinkedHashMap<>();

    public ClientProxy(BaseView view) {
        this.view = view;
    }

    @Override
    public EntryState getEntryState(String key) {
        Object control = view.getControl(key);
        return new EntryState(control instanceof EntryGrid ? ((EntryGrid) control).getSelectRows() : new int[0]);
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        calls.computeIfAbsent(key + "." + methodName, k -> new ArrayList<>()).add(args);
    }

    public List<Object[]> calls(String key, String methodName) {
        return calls.getOrDefault(key + "." + methodName, new ArrayList<>());
    }
}
