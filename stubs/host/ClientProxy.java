// Host stand-in: the client side of a view. Control method calls and grid data sent to the browser are
// journaled; a grid's rows are printed as column=value by the data index they come with.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class ClientProxy implements IClientViewProxy, kd.bos.mvc.form.IFormController {
    private final Supplier<IFormView> view;

    public ClientProxy(Supplier<IFormView> view) {
        this.view = view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invokeControlMethod(String key, String methodName, Object... args) {
        if ("createGridColumns".equals(methodName) && args.length == 1 && args[0] instanceof Map) {
            List<String> keys = new ArrayList<>();
            Object columns = ((Map<String, Object>) args[0]).get("columns");
            if (columns instanceof List) {
                for (Object c : (List<Object>) columns) {
                    Map<String, Object> col = (Map<String, Object>) c;
                    if (!Boolean.FALSE.equals(col.get("vi"))) {
                        keys.add(String.valueOf(col.get("dataIndex")) + (Boolean.TRUE.equals(col.get("l")) ? "" : "*"));
                    }
                }
            }
            Journal.log("client " + key + " columns " + keys);
            if (((Map<String, Object>) args[0]).get("rh") != null) {
                Journal.log("client " + key + " row height " + ((Map<String, Object>) args[0]).get("rh"));
            }
            return;
        }
        Journal.log("client " + key + "." + methodName + " " + Arrays.deepToString(args));
    }

    @Override
    public void preInvokeControlMethod(String key, String methodName, Object... args) {
        invokeControlMethod(key, methodName, args);
    }

    /** Grid data: the page, then each row as column=value (empty cells left out). */
    @Override
    @SuppressWarnings("unchecked")
    public void setEntryProperty(String key, String property, Object value) {
        if ("data".equals(property) && value instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) value;
            Journal.log("client " + key + " data: rowcount=" + data.get("rowcount") + " page=" + data.get("pageindex") + "/"
                + data.get("pagecount"));
            Map<String, Integer> index = (Map<String, Integer>) data.get("dataindex");
            List<List<Object>> rows = (List<List<Object>>) data.get("rows");
            if (rows == null) {
                return;
            }
            for (List<Object> row : rows) {
                Journal.log("  " + row(index, row));
            }
            return;
        }
        Journal.log("client " + key + "." + property + "=" + value);
    }

    /** A grid row as column=value in column order; empty cells and the l/s maps are left out. */
    public static Map<String, Object> row(Map<String, Integer> index, List<Object> row) {
        Map<Integer, String> byPos = new TreeMap<>();
        if (index != null) {
            index.forEach((k, v) -> byPos.put(v, k));
        }
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        byPos.forEach((pos, k) -> {
            Object v = pos < row.size() ? row.get(pos) : null;
            if (v != null && !"".equals(v) && !(v instanceof Map) && !"rk".equals(k)) {
                out.put(k, v);
            }
        });
        return out;
    }

    @Override
    public void updateCellFmt(String key, Map<Integer, List<String>> fmt) {
        Journal.log("client " + key + " cell format " + fmt);
    }

    public IFormView getView() {
        return view.get();
    }

    /** The client state of an entry grid: its selected rows. */
    @Override
    public kd.bos.entity.datamodel.EntryState getEntryState(String entryKey) {
        return new kd.bos.entity.datamodel.EntryState(((kd.bos.form.control.EntryGrid) view.get().getControl(entryKey)).getSelectRows());
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        Journal.log("client " + view.get().getFormId() + " " + key + "." + property + "=" + value);
    }

    /** The listeners were registered when the view opened; nothing is added twice. */
    @Override
    public void registerListener() {
    }
}
