// Host stand-in: the algo DataSet behind kd.bos.algo, rows in memory; select, filter, order and group run as SQL on a scratch H2 database.
package host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AlgoDataSet implements DataSet {
    private static final AtomicLong TABLES = new AtomicLong();
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|[A-Za-z_\\u4e00-\\u9fa5][\\w\\u4e00-\\u9fa5]*(?:\\.[A-Za-z_][\\w]*)*");
    private static Connection scratch;

    private final List<String> columns;
    private final List<Object[]> rows;
    private int cursor;

    public AlgoDataSet(List<String> columns, List<Object[]> rows) {
        this.columns = new ArrayList<>(columns);
        this.rows = rows;
    }

    /** Flat store rows (as QueryServiceHelper.query gives them) with the selected names as columns. */
    public static AlgoDataSet of(DynamicObjectCollection flat, String select) {
        List<String> names = new ArrayList<>();
        if (select != null && !select.trim().isEmpty() && !"*".equals(select.trim())) {
            for (String part : select.split(",")) {
                String[] words = part.trim().split("\\s+(?i:as)\\s+");
                if (!words[0].trim().isEmpty()) {
                    names.add(words.length > 1 ? words[1].trim() : words[0].trim());
                }
            }
        } else if (!flat.isEmpty()) {
            names.addAll(flat.get(0).values().keySet());
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : flat) {
            Object[] row = new Object[names.size()];
            for (int i = 0; i < names.size(); i++) {
                Object v = obj.values().get(names.get(i));
                row[i] = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
            rows.add(row);
        }
        return new AlgoDataSet(names, rows);
    }

    /** Runs a query on a connection and keeps its rows. */
    public static AlgoDataSet query(Connection connection, String sql, Object... params) {
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                return read(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    private static AlgoDataSet read(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            names.add(meta.getColumnLabel(i));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[names.size()];
            for (int i = 0; i < row.length; i++) {
                Object v = rs.getObject(i + 1);
                row[i] = v instanceof java.sql.Timestamp ? new Date(((java.sql.Timestamp) v).getTime()) : v;
            }
            rows.add(row);
        }
        return new AlgoDataSet(names, rows);
    }

    private static synchronized Connection scratch() throws SQLException {
        if (scratch == null || scratch.isClosed()) {
            scratch = DriverManager.getConnection("jdbc:h2:mem:algo;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        }
        return scratch;
    }

    /** Loads the rows into a scratch table, runs "SELECT ... FROM t ..." (the table is named by %s) and reads the result. */
    private synchronized AlgoDataSet sql(String template) {
        String table = "t_algo_" + TABLES.incrementAndGet();
        try {
            Connection c = scratch();
            try (Statement st = c.createStatement()) {
                List<String> defs = new ArrayList<>();
                for (int i = 0; i < columns.size(); i++) {
                    defs.add("\"" + columns.get(i) + "\" " + sqlType(i));
                }
                st.execute("create table " + table + " (" + String.join(", ", defs) + ")");
            }
            if (!rows.isEmpty() && !columns.isEmpty()) {
                String marks = columns.stream().map(x -> "?").collect(Collectors.joining(","));
                try (PreparedStatement ps = c.prepareStatement("insert into " + table + " values (" + marks + ")")) {
                    for (Object[] row : rows) {
                        for (int i = 0; i < row.length; i++) {
                            Object v = row[i];
                            ps.setObject(i + 1, v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v);
                        }
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(String.format(template, table))) {
                return read(rs);
            } finally {
                try (Statement st = c.createStatement()) {
                    st.execute("drop table " + table);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private String sqlType(int col) {
        Class<?> kind = null;
        for (Object[] row : rows) {
            Object v = row[col];
            if (v == null) {
                continue;
            }
            Class<?> k = v instanceof Long || v instanceof Integer || v instanceof Short ? Long.class
                : v instanceof Number ? BigDecimal.class : v instanceof Boolean ? Boolean.class
                : v instanceof Date ? Date.class : String.class;
            kind = kind == null || kind == k ? k : kind == Long.class && k == BigDecimal.class || kind == BigDecimal.class && k == Long.class ? BigDecimal.class : String.class;
        }
        if (kind == Long.class) {
            return "bigint";
        }
        if (kind == BigDecimal.class) {
            return "decimal(38,10)";
        }
        if (kind == Boolean.class) {
            return "boolean";
        }
        if (kind == Date.class) {
            return "timestamp";
        }
        return "varchar";
    }

    /** An expression with every name of a column quoted, so dotted names ("person.name") read as columns. */
    String expr(String text) {
        Matcher m = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String token = m.group();
            String column = token.startsWith("'") || token.startsWith("\"") ? null : column(token);
            m.appendReplacement(out, Matcher.quoteReplacement(column == null ? token : "\"" + column + "\""));
        }
        m.appendTail(out);
        return out.toString();
    }

    private String column(String name) {
        for (String c : columns) {
            if (c.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    private static String quote(String alias) {
        return "\"" + alias.trim() + "\"";
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(columns);
    }

    @Override
    public DataSet select(String fields) {
        return sql("select " + expr(fields) + " from %s");
    }

    @Override
    public DataSet select(String... fields) {
        return select(String.join(", ", fields));
    }

    @Override
    public DataSet filter(String condition) {
        return sql("select * from %s where " + expr(condition));
    }

    @Override
    public DataSet orderBy(String[] fields) {
        return sql("select * from %s order by " + Arrays.stream(fields).map(this::expr).collect(Collectors.joining(", ")));
    }

    @Override
    public GroupbyDataSet groupBy(String... keys) {
        return new Group(keys == null ? new String[0] : keys);
    }

    @Override
    public DataSet distinct() {
        return sql("select distinct * from %s");
    }

    @Override
    public DataSet top(int n) {
        return new AlgoDataSet(columns, new ArrayList<>(rows.subList(0, Math.min(n, rows.size()))));
    }

    @Override
    public DataSet copy() {
        return new AlgoDataSet(columns, new ArrayList<>(rows));
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(r -> (Row) new AlgoRow(columns, r)).iterator();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new AlgoRow(columns, rows.get(cursor++));
    }

    @Override
    public String toString() {
        return rows.stream().map(r -> new AlgoRow(columns, r).toString()).collect(Collectors.joining(", ", "[", "]"));
    }

    private final class Group implements GroupbyDataSet {
        private final String[] keys;
        private final List<String> aggregates = new ArrayList<>();

        Group(String[] keys) {
            this.keys = keys;
        }

        private GroupbyDataSet add(String function, String field, String alias) {
            String e = expr(field);
            if ("sum".equals(function) || "avg".equals(function)) {
                e = "cast(" + e + " as decimal(38,10))";
            }
            aggregates.add(function + "(" + e + ") as " + quote(alias == null ? field : alias));
            return this;
        }

        @Override
        public GroupbyDataSet count() {
            aggregates.add("count(*) as \"count\"");
            return this;
        }

        @Override
        public GroupbyDataSet count(String field) {
            return add("count", field, null);
        }

        @Override
        public GroupbyDataSet count(String field, String alias) {
            return add("count", field, alias);
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return add("sum", field, null);
        }

        @Override
        public GroupbyDataSet sum(String field, String alias) {
            return add("sum", field, alias);
        }

        @Override
        public GroupbyDataSet avg(String field) {
            return add("avg", field, null);
        }

        @Override
        public GroupbyDataSet avg(String field, String alias) {
            return add("avg", field, alias);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return add("max", field, null);
        }

        @Override
        public GroupbyDataSet max(String field, String alias) {
            return add("max", field, alias);
        }

        @Override
        public GroupbyDataSet min(String field) {
            return add("min", field, null);
        }

        @Override
        public GroupbyDataSet min(String field, String alias) {
            return add("min", field, alias);
        }

        @Override
        public GroupbyDataSet maxP(String predicateField, String valueField, String alias) {
            aggregates.add("max(case when " + expr(predicateField) + " = 1 then " + expr(valueField) + " end) as " + quote(alias));
            return this;
        }

        @Override
        public DataSet finish() {
            List<String> select = new ArrayList<>();
            for (String key : keys) {
                select.add(expr(key) + " as " + quote(key));
            }
            select.addAll(aggregates);
            String by = keys.length == 0 ? "" : " group by " + Arrays.stream(keys).map(AlgoDataSet.this::expr).collect(Collectors.joining(", "));
            return sql("select " + String.join(", ", select) + " from %s" + by);
        }
    }

    private static final class AlgoRow implements Row {
        private final List<String> columns;
        private final Object[] values;

        AlgoRow(List<String> columns, Object[] values) {
            this.columns = columns;
            this.values = values;
        }

        private int index(String name) {
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).equalsIgnoreCase(name)) {
                    return i;
                }
            }
            throw new IllegalArgumentException("no column " + name + " in " + columns);
        }

        @Override
        public Object get(String name) {
            return values[index(name)];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public String getString(String name) {
            return getString(index(name));
        }

        @Override
        public Long getLong(String name) {
            return getLong(index(name));
        }

        @Override
        public Integer getInteger(String name) {
            return getInteger(index(name));
        }

        @Override
        public BigDecimal getBigDecimal(String name) {
            return getBigDecimal(index(name));
        }

        @Override
        public Boolean getBoolean(String name) {
            Object v = get(name);
            return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }

        @Override
        public Date getDate(String name) {
            return Values.toDate(get(name));
        }

        @Override
        public String getString(int index) {
            Object v = values[index];
            return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
        }

        @Override
        public Long getLong(int index) {
            Object v = values[index];
            return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
        }

        @Override
        public Integer getInteger(int index) {
            Object v = values[index];
            return v == null ? null : v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString());
        }

        @Override
        public BigDecimal getBigDecimal(int index) {
            Object v = values[index];
            return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("{");
            for (int i = 0; i < columns.size(); i++) {
                b.append(i == 0 ? "" : ", ").append(columns.get(i)).append('=').append(values[i] instanceof BigDecimal ? ((BigDecimal) values[i]).stripTrailingZeros().toPlainString() : values[i]);
            }
            return b.append('}').toString();
        }
    }
}
