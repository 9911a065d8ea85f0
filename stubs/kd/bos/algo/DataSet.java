// Stand-in for the host platform's algo DataSet: rows in memory, read in order; select, filter, order and group run as SQL over them (host.AlgoDataSet).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import host.AlgoDataSet;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final List<String> columns;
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

    /** Rows for which the SQL condition holds. */
    public DataSet filter(String condition) {
        return AlgoDataSet.sql(this, "select * from %s where " + AlgoDataSet.expr(this, condition));
    }

    public DataSet orderBy(String[] fields) {
        return AlgoDataSet.sql(this, "select * from %s order by "
            + Arrays.stream(fields).map(f -> AlgoDataSet.expr(this, f)).collect(Collectors.joining(", ")));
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

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return rows.stream().map(r -> new Row(columns, r).toString()).collect(Collectors.joining(", ", "[", "]"));
    }
}
