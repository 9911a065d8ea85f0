// Stand-in for the host platform's algo DataSet: rows read once, in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;
import host.AlgoDataSet;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final List<Object[]> rows;
    private int next;

    /** Rows as maps (column -> value); the columns are the keys of all rows, in order. */
    public DataSet(List<Map<String, Object>> rows) {
        Set<String> names = new LinkedHashSet<>();
        rows.forEach(r -> names.addAll(r.keySet()));
        this.columns = new ArrayList<>(names);
        this.rows = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = r.get(columns.get(i));
            }
            this.rows.add(values);
        }
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(columns, rows.get(next++));
    }

    /** The rows not read yet. */
    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Closing does nothing in this stub, because the rows are held in memory; the platform's data
     * set frees its underlying resources on close.
     */
    @Override
    public void close() {
    }

    private static final java.util.regex.Pattern COUNT_OF = java.util.regex.Pattern
        .compile("\\(?\\s*len\\((\\w+)\\)\\s*-\\s*len\\(replace\\(\\1,\\s*'(.)',\\s*''\\)\\)\\s*\\)?");

    /** The rows still to read, as maps (a new data set reads them again). */
    private List<Map<String, Object>> remaining() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = next; i < rows.size(); i++) {
            Map<String, Object> row = new java.util.LinkedHashMap<>();
            for (int c = 0; c < columns.size(); c++) {
                row.put(columns.get(c), rows.get(i)[c]);
            }
            list.add(row);
        }
        return list;
    }

    /** A computed column: a field itself, or the count of a character in a field (len(f) - len(replace(f, 'c', ''))). */
    public DataSet addField(String expression, String alias) {
        java.util.regex.Matcher m = COUNT_OF.matcher(expression.trim());
        List<Map<String, Object>> list = remaining();
        for (Map<String, Object> row : list) {
            if (m.matches()) {
                Object v = row.get(m.group(1));
                String s = v == null ? "" : v.toString();
                row.put(alias, s.length() - s.replace(m.group(2), "").length());
            } else {
                row.put(alias, row.get(expression.trim()));
            }
        }
        return new DataSet(list);
    }

    /** The rows sorted by the fields, in order, ascending. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        List<Map<String, Object>> list = remaining();
        java.util.Comparator<Map<String, Object>> cmp = (a, b) -> 0;
        for (String f : fields) {
            cmp = cmp.thenComparing((a, b) -> {
                Comparable x = (Comparable) a.get(f);
                Comparable y = (Comparable) b.get(f);
                return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
            });
        }
        list.sort(cmp);
        return new DataSet(list);
    }

    /** The rows passing a "field op number" condition (>, >=, <, <=, =, !=). */
    public DataSet filter(String condition) {
        // This stub reads the condition only as exactly three space-separated words, "field op
        // number", and compares numerically; the platform's filter takes a full expression string.
        String[] parts = condition.trim().split("\\s+");
        java.math.BigDecimal bound = new java.math.BigDecimal(parts[2]);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : remaining()) {
            Object v = row.get(parts[0]);
            int c = v == null ? -1 : new java.math.BigDecimal(v.toString()).compareTo(bound);
            boolean pass = ">".equals(parts[1]) ? c > 0 : ">=".equals(parts[1]) ? c >= 0 : "<".equals(parts[1]) ? c < 0
                : "<=".equals(parts[1]) ? c <= 0 : "!=".equals(parts[1]) ? c != 0 : c == 0;
            if (pass) {
                list.add(row);
            }
        }
        return new DataSet(list);
    }

    /** The fields of the rows, in order (those of the first row). */
    public String[] getFieldNames() {
        return columns.toArray(new String[0]);
    }

    private final List<String> columns;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = new ArrayList<>(columns);
        this.rows = rows;
    }

    public List<String> columns() {
        return columns;
    }

    public List<Object[]> rows() {
        return rows;
    }

    public RowMeta getRowMeta() {
        return new RowMeta(columns);
    }

    /** Columns and expressions, comma separated ("id, case when a = 1 then b end c"). */
    public DataSet select(String fields) {
        return AlgoDataSet.sql(this, "select " + AlgoDataSet.expr(this, fields) + " from %s");
    }

    public DataSet select(String... fields) {
        return select(String.join(", ", fields));
    }

    public GroupbyDataSet groupBy(String... keys) {
        return new GroupbyDataSet(this, keys == null ? new String[0] : keys);
    }

    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    public DataSet distinct() {
        return AlgoDataSet.sql(this, "select distinct * from %s");
    }

    public DataSet top(int n) {
        return new DataSet(columns, new ArrayList<>(rows.subList(0, Math.min(n, rows.size()))));
    }

    public DataSet copy() {
        return new DataSet(columns, new ArrayList<>(rows));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public String toString() {
        return rows.stream().map(r -> new Row(columns, r).toString()).collect(Collectors.joining(", ", "[", "]"));
    }
}
