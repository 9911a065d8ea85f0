// Host stand-in: the one in-memory data store of a run, entity id -> rows.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(10_000_000_000L);

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        TYPES.clear();
        IDS.set(10_000_000_000L);
    }

    public static synchronized DynamicObjectType type(String entity) {
        return TYPES.computeIfAbsent(entity, k -> k.endsWith("query") ? new kd.bos.entity.QueryEntityType(k) : withDefaults(new kd.bos.entity.MainEntityType(k)));
    }

    /** The entity's fields with a default (the registry's "defaults": a combo's value, a text field's "", a bill's id 0). */
    private static DynamicObjectType withDefaults(kd.bos.entity.MainEntityType type) {
        com.alibaba.fastjson.JSONObject defaults = Registry.entity(type.getName()).getJSONObject("defaults");
        (defaults == null ? new com.alibaba.fastjson.JSONObject() : defaults).forEach((field, value) -> {
            Object defValue = value instanceof Integer ? Long.valueOf((Integer) value) : value;
            kd.bos.entity.property.FieldProp prop = value instanceof String && !"".equals(value)
                ? new kd.bos.entity.property.ComboProp(field, defValue) : new kd.bos.entity.property.FieldProp(field, Object.class);
            prop.setDefValue(defValue);
            type.getProperties().add(prop);
        });
        com.alibaba.fastjson.JSONObject entries = Registry.entity(type.getName()).getJSONObject("entries");
        (entries == null ? new com.alibaba.fastjson.JSONObject() : entries).keySet().forEach(type::registerEntry);
        return type;
    }

    /** A new record of the entity, holding its fields' defaults as the platform's new data does. */
    public static DynamicObject newRow(String entity) {
        DynamicObject row = new DynamicObject(type(entity));
        row.getDataEntityType().getProperties().stream().filter(p -> p instanceof kd.bos.entity.property.FieldProp)
            .forEach(p -> row.set(p.getName(), ((kd.bos.entity.property.FieldProp) p).getDefValue()));
        return row;
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        com.alibaba.fastjson.JSONObject query = Registry.section("queryEntities").getJSONObject(entity);
        return query != null && query.containsKey("main") ? joined(entity, query) : TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /**
     * The rows of a query entity over a main entity (queryEntities: main, on: joined entity -> its field naming the
     * main row, or "field=key" naming the value a row joined before holds at key): a main row with each of its joined
     * rows, whose fields read as "<joined entity>.<field>"; a main row that has none, alone; then the rows stored
     * under the query entity itself that no main row stands for.
     */
    private static List<DynamicObject> joined(String entity, com.alibaba.fastjson.JSONObject query) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject main : rows(query.getString("main"))) {
            List<DynamicObject> rows = new ArrayList<>(List.of(main));
            for (Map.Entry<String, Object> on : query.getJSONObject("on").entrySet()) {
                String[] field = String.valueOf(on.getValue()).split("=");
                List<DynamicObject> next = new ArrayList<>();
                for (DynamicObject row : rows) {
                    Object target = field.length > 1 ? row.get(field[1]) : main.getPkValue();
                    for (DynamicObject other : rows(on.getKey())) {
                        if (target != null && Values.same(other.get(field[0]), target)) {
                            DynamicObject view = copy(row);
                            other.values().forEach((k, v) -> view.set(on.getKey() + "." + k, v));
                            next.add(view);
                        }
                    }
                }
                rows = next.isEmpty() ? rows : next;
            }
            rows.forEach(row -> {
                DynamicObject view = new DynamicObject(type(entity));
                row.values().forEach(view::set);
                result.add(view);
            });
        }
        TABLES.getOrDefault(entity, List.of()).stream()
            .filter(stored -> result.stream().noneMatch(row -> Values.same(row.getPkValue(), stored.getPkValue()))).forEach(result::add);
        return result;
    }

    /** Rows of an entity that pass every filter, as stored (callers copy before handing out). */
    public static synchronized List<DynamicObject> find(String entity, QFilter... filters) {
        return rows(entity).stream().filter(row -> QFilter.matchAll(row, filters)).collect(Collectors.toList());
    }

    public static synchronized DynamicObject byId(String entity, Object id) {
        return rows(entity).stream().filter(row -> Values.same(row.getPkValue(), id)).findFirst().orElse(null);
    }

    /** Inserts or replaces a row by id; a row without id gets a new one, entry rows too. */
    public static synchronized Object save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj);
        DynamicObject copy = copy(obj);
        List<DynamicObject> rows = TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
        for (int i = 0; i < rows.size(); i++) {
            if (Values.same(rows.get(i).getPkValue(), obj.getPkValue())) {
                rows.set(i, copy);
                return obj.getPkValue();
            }
        }
        rows.add(copy);
        return obj.getPkValue();
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || Values.same(id, 0L)) {
            obj.set("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::assignIds);
            }
        }
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<DynamicObject> gone = find(entity, filters);
        rows(entity).removeAll(gone);
        return gone.size();
    }

    /** A deep copy: references and entries are copied too, so a caller's changes stay its own until saved. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        obj.values().forEach((k, v) -> copy.set(k, copyValue(v)));
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection c = new DynamicObjectCollection(src.getDynamicObjectType(), null);
            src.forEach(row -> c.add(copy(row)));
            return c;
        }
        return v;
    }

    /**
     * A query: one flat row per matching row (or per entry row when a selected field crosses an
     * entry), keyed by the selected names ("person.name", or the alias after "as").
     */
    public static synchronized DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = selectFields(entity, select);
        String entry = null;
        for (String[] f : fields) {
            entry = entry != null ? entry : entryOf(entity, f[0]);
        }
        if (entry == null && filters != null) {
            for (QFilter f : filters) {
                entry = entry != null ? entry : f == null ? null : entryOf(entity, f.getProperty());
            }
        }
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (entry == null) {
                views.add(row);
                continue;
            }
            for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                DynamicObject view = new DynamicObject(row.getDataEntityType());
                row.values().forEach(view::set);
                view.set(entry, new DynamicObjectCollection(entryRow.getDataEntityType(), null, List.of(entryRow)));
                views.add(view);
            }
        }
        views = views.stream().filter(v -> QFilter.matchAll(v, filters)).collect(Collectors.toList());
        sort(views, orderBy);
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (DynamicObject view : views) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(type);
            for (String[] f : fields) {
                Object value = view.get(f[0]);
                flat.set(f[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            result.add(flat);
        }
        return result;
    }

    private static List<String[]> selectFields(String entity, String select) {
        List<String[]> fields = new ArrayList<>();
        if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            List<DynamicObject> rows = rows(entity);
            if (!rows.isEmpty()) {
                rows.get(0).values().keySet().forEach(k -> fields.add(new String[] {k, k}));
            }
            return fields;
        }
        for (String part : select.split(",")) {
            String[] words = part.trim().split("\\s+(?i:as)\\s+");
            if (!words[0].isEmpty()) {
                fields.add(new String[] {words[0].trim(), words.length > 1 ? words[1].trim() : words[0].trim()});
            }
        }
        return fields;
    }

    private static String entryOf(String entity, String path) {
        if (path == null || !path.contains(".")) {
            return null;
        }
        String head = path.substring(0, path.indexOf('.'));
        for (DynamicObject row : rows(entity)) {
            if (row.values().get(head) instanceof DynamicObjectCollection) {
                return head;
            }
        }
        return null;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> Values.compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    /** A copy of every table, for a transaction to roll back to. */
    public static synchronized Object snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        TABLES.forEach((k, rows) -> copy.put(k, rows.stream().map(Store::copy).collect(Collectors.toList())));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, List<DynamicObject>>) snapshot);
    }

    public static String dump(String entity) {
        return rows(entity).stream().map(DynamicObject::toString).collect(Collectors.joining("\n"));
    }

    public static List<String> entities() {
        return Arrays.asList(TABLES.keySet().toArray(new String[0]));
    }
    /** Registers the type of an entity (e.g. a query entity with its joins), before any row of it. */
    public static synchronized void register(DynamicObjectType type) {
        TYPES.put(type.getName(), type);
    }

    /** A plug-in's run-time entity type takes the place of the entity's type for the run. */
    public static synchronized void replaceType(String entity, DynamicObjectType type) {
        TYPES.put(entity, type);
    }
}
