// Stand-in for the host platform's query filter, evaluated for real against stored rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    /** The value names another field of the same row (a join condition), not a literal. */
    private boolean expression;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp, Object value, boolean expression) {
        this(property, cp, value);
        this.expression = expression;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The includeChildren flag is ignored in this stub: only this filter's own and/or nests come
     * back, while the platform's QFilter with true also gathers the nests of the nested filters.
     */
    public List<QFilterNest> getNests(boolean includeChildren) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.nests.addAll(nests);
        return c;
    }

    public static boolean matchAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.match(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** and binds tighter than or, as in SQL: a or b and c is a or (b and c). */
    public boolean match(DynamicObject row) {
        boolean result = test(row);
        boolean group = result;
        List<Boolean> ors = new ArrayList<>();
        for (QFilterNest nest : nests) {
            boolean next = nest.filter.match(row);
            if ("and".equals(nest.op)) {
                group = group && next;
            } else {
                ors.add(group);
                group = next;
            }
        }
        ors.add(group);
        return ors.contains(Boolean.TRUE);
    }

    private boolean test(DynamicObject row) {
        if ("1".equals(property) && value != null) {
            return Values.same(1, value);
        }
        if (expression && value instanceof String) {
            List<Object> left = new ArrayList<>();
            List<Object> right = new ArrayList<>();
            collect(row, property, left);
            collect(row, (String) value, right);
            return left.stream().anyMatch(l -> right.stream().anyMatch(r -> l != null && Values.same(l, r) == QCP.equals.equals(cp)));
        }
        List<Object> values = new ArrayList<>();
        collect(row, property, values);
        if (values.isEmpty()) {
            values.add(null);
        }
        for (Object v : values) {
            if (test(v)) {
                return true;
            }
        }
        return false;
    }

    /** Follows a dotted path through references and into entries, one value per entry row. */
    private static void collect(Object at, String path, List<Object> out) {
        if (at instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) at) {
                collect(row, path, out);
            }
            return;
        }
        if (at != null && !(at instanceof DynamicObject) && "id".equals(path)) {
            out.add(at); // a reference field holding the plain id
            return;
        }
        if (!(at instanceof DynamicObject)) {
            return;
        }
        DynamicObject obj = (DynamicObject) at;
        if (obj.values().containsKey(path)) {
            Object v = obj.values().get(path);
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if ("id".equals(path) || !obj.values().isEmpty()) {
                out.add(null);
            }
            return;
        }
        Object head = obj.values().get(path.substring(0, dot));
        if (head instanceof Number && "id".equals(path.substring(dot + 1))) {
            // a reference field holding only the referenced row's id
            out.add(head);
            return;
        }
        collect(host.Refs.follow(obj, path.substring(0, dot), head, path.substring(dot + 1)), path.substring(dot + 1), out);
    }

    private boolean test(Object v) {
        switch (cp) {
            case QCP.equals:
                return Values.same(v, value);
            case QCP.not_equals:
            case "<>":
                return !Values.same(v, value);
            case QCP.large_than:
                return v != null && Values.compare(v, value) > 0;
            case QCP.large_equals:
                return v != null && Values.compare(v, value) >= 0;
            case QCP.less_than:
                return v != null && Values.compare(v, value) < 0;
            case QCP.less_equals:
                return v != null && Values.compare(v, value) <= 0;
            case QCP.in:
                return items().stream().anyMatch(i -> Values.same(v, i));
            case QCP.not_in:
                return items().stream().noneMatch(i -> Values.same(v, i));
            case QCP.like:
            case QCP.ftlike:
                return v != null && like(v.toString(), value.toString());
            case QCP.not_like:
                return v == null || !like(v.toString(), value.toString());
            case QCP.is_null:
                return v == null || "".equals(v) || Values.same(v, 0L) && property.endsWith("id");
            case QCP.is_notnull:
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("compare type " + cp);
        }
    }

    private List<Object> items() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return value == null ? new ArrayList<>() : List.of(value);
    }

    private boolean like(String text, String pattern) {
        if (!pattern.contains("%") && !pattern.contains("_") && QCP.ftlike.equals(cp)) {
            return text.contains(pattern);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        nests.forEach(n -> s.append(' ').append(n.op).append(" (").append(n.filter).append(')'));
        return s.toString();
    }

    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private String joinEntityPath;

    /** The joined entity a condition on it applies to (a row of the join may be missing). */
    public void setJoinEntityPath(String joinEntityPath) {
        this.joinEntityPath = joinEntityPath;
    }

    public String getJoinEntityPath() {
        return joinEntityPath;
    }
}
