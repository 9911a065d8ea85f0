// Host stand-in: the operation service. An operation acts by its type in the form's metadata (forms.json, else
// its key): the host's own kinds act on the store; a key with operation plug-ins registered for its entity in
// the resource opplugins.properties runs them.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mvc.base.BaseView;

public final class Operations {
    private static final Properties PLUGINS = new Properties();

    static {
        try (InputStream in = Operations.class.getResourceAsStream("/opplugins.properties")) {
            if (in != null) {
                PLUGINS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Operations() {
    }

    /** An operation's type in the form's metadata (forms.json; a list's are its entity's form's), else the key names a host kind. */
    public static String type(BaseView view, String key) {
        String type = registered(view, "operations", key);
        return type != null ? type : key;
    }

    /** The operation a bar item runs (the form's "items"; a list's are its entity's form's), or null. */
    public static String item(BaseView view, String itemKey) {
        return registered(view, "items", itemKey);
    }

    private static String registered(BaseView view, String section, String key) {
        String value = registered(view.getFormId(), section, key);
        return value != null ? value : registered(view.getEntityId(), section, key);
    }

    private static String registered(String formId, String section, String key) {
        com.alibaba.fastjson.JSONObject entries = Registry.form(formId).getJSONObject(section);
        return entries == null ? null : entries.getString(key);
    }

    /**
     * A list operation that acts on rows (a row-acting type, or operation plug-ins that take the rows) refuses, as the
     * platform does, when no row is selected.
     */
    public static boolean refuses(BaseView view, String key, ListSelectedRowCollection selected) {
        if (!(view instanceof kd.bos.list.IListView) || !selected.isEmpty()
            || !List.of("submit", "unsubmit", "audit", "unaudit", "enable", "disable", "delete").contains(type(view, key))
            && PLUGINS.getProperty(view.getEntityId() + "." + key) == null) {
            return false;
        }
        view.showTipNotification("请选择要执行的数据。");
        return true;
    }

    /**
     * An operation refuses, as the platform does, while a field that the form marks required for it (registry "required":
     * operation key -> field -> display name) is empty.
     */
    public static boolean refusesEmpty(BaseView view, String key) {
        com.alibaba.fastjson.JSONObject required = Registry.form(view.getFormId()).getJSONObject("required");
        com.alibaba.fastjson.JSONObject fields = required == null ? null : required.getJSONObject(key);
        List<String> messages = new ArrayList<>();
        (fields == null ? new com.alibaba.fastjson.JSONObject() : fields).forEach((field, name) -> {
            Object value = view.getModel().getValue(field);
            if (value == null || "".equals(value)) {
                messages.add(String.format("请填写“%s”。", name));
            }
        });
        if (messages.isEmpty()) {
            return false;
        }
        view.showErrorNotification(String.join("\n", messages));
        return true;
    }

    /** Runs an operation on the view's data entity, or on the selected rows of a list. */
    public static OperationResult execute(BaseView view, String key, OperateOption option, ListSelectedRowCollection selected) {
        String entity = view.getEntityId();
        String type = type(view, key);
        List<DynamicObject> targets = new ArrayList<>();
        if (selected != null && !selected.isEmpty()) {
            for (ListSelectedRow row : selected) {
                DynamicObject stored = Store.byId(entity, row.getPrimaryKeyValue());
                if (stored != null && !targets.contains(stored)) {
                    targets.add(Store.copy(stored));
                }
            }
        } else {
            targets.add(view.getModel().getDataEntity());
        }
        if ("refresh".equals(key)) {
            view.refresh(); // the host's refresh reloads the form or list
        }
        if (type.startsWith("deleteentry:") || "donothing".equals(type)) { // the form's own kinds: no operation service
            OperationResult result = new OperationResult();
            result.setBillCount(targets.size());
            targets.forEach(t -> result.getSuccessPkIds().add(t.getPkValue()));
            return result;
        }
        OperationResult result = run(entity, key, type, targets.toArray(new DynamicObject[0]), option);
        if ("close".equals(key)) {
            view.close();
        }
        return result;
    }

    public static OperationResult execute(String entity, String key, DynamicObject[] targets, OperateOption option) {
        String type = registered(entity, "operations", key);
        return run(entity, key, type != null ? type : key, targets, option);
    }

    private static OperationResult run(String entity, String key, String type, DynamicObject[] targets, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setBillCount(targets.length);
        String pluginClass = PLUGINS.getProperty(entity + "." + key);
        if (pluginClass != null) {
            return runPlugin(pluginClass, key, targets, option, result);
        }
        for (DynamicObject target : targets) {
            if (!apply(entity, type, target)) {
                result.addErrorInfo(new OperateErrorInfo("no such row " + target.getPkValue(), target.getPkValue()));
                continue;
            }
            result.getSuccessPkIds().add(target.getPkValue());
        }
        return result;
    }

    private static boolean apply(String entity, String type, DynamicObject target) {
        switch (type) {
            case "save":
                Store.save(target);
                return true;
            case "delete":
                return Store.delete(entity, new kd.bos.orm.query.QFilter("id", "=", target.getPkValue())) > 0;
            case "submit":
                return status(target, "B");
            case "unsubmit":
            case "unaudit":
                return status(target, "A");
            case "audit":
                return status(target, "C");
            case "enable":
                target.set("enable", "1");
                Store.save(target);
                return true;
            case "disable":
                target.set("enable", "0");
                Store.save(target);
                return true;
            default:
                return true;
        }
    }

    private static boolean status(DynamicObject target, String status) {
        target.set(target.containsProperty("billstatus") ? "billstatus" : "status", status);
        Store.save(target);
        return true;
    }

    private static OperationResult runPlugin(String className, String key, DynamicObject[] targets, OperateOption option, OperationResult result) {
        try {
            for (String name : className.split(",")) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
                plugin.setOption(option);
                plugin.setOperationResult(result);
                BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(key, targets);
                plugin.beginOperationTransaction(args);
                plugin.endOperationTransaction(args);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation plug-in " + className, e);
        }
        for (DynamicObject target : targets) {
            if (!result.isSuccessPkIdsSet() && result.getAllErrorOrValidateInfo().stream().noneMatch(e -> Values.same(e.getPkValue(), target.getPkValue()))) {
                result.getSuccessPkIds().add(target.getPkValue());
            }
        }
        return result;
    }
}
