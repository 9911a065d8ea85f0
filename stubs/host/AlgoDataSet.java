// Host stand-in: the SQL side of kd.bos.algo.DataSet. A data set's rows go into a scratch H2 table, the statement runs there, and its result is a new data set.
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
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class AlgoDataSet {
    private static final AtomicLong TABLES = new AtomicLong();
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|[A-Za-z_][\\w]*(?:\\.[A-Za-z_][\\w]*)*");
    private static Connection scratch;

    private AlgoDataSet() {
    }

    /** Flat store rows (as QueryServiceHelper.query gives them) with the selected names as columns. */
    public static DataSet of(DynamicObjectCollection flat, String select) {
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
        return new DataSet(names, rows);
    }

    /** Runs a query on a connection and keeps its rows. */
    public static DataSet query(Connection connection, String sql, Object... params) {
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

    private static DataSet read(ResultSet rs) throws SQLException {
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
        return new DataSet(names, rows);
    }

    private static synchronized Connection scratch() throws SQLException {
        if (scratch == null || scratch.isClosed()) {
            scratch = DriverManager.getConnection("jdbc:h2:mem:algo;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        }
        return scratch;
    }

    /** Loads the data set into a scratch table, runs the statement (the table is named by %s) and reads the result. */
    public static synchronized DataSet sql(DataSet source, String template) {
        List<String> columns = source.columns();
        List<Object[]> rows = source.rows();
        String table = "t_algo_" + TABLES.incrementAndGet();
        try {
            Connection c = scratch();
            try (Statement st = c.createStatement()) {
                List<String> defs = new ArrayList<>();
                for (int i = 0; i < columns.size(); i++) {
                    defs.add(quote(columns.get(i)) + " " + sqlType(rows, i));
                }
                st.execute("create table " + table + " (" + String.join(", ", defs) + ")");
            }
            if (!rows.isEmpty() && !columns.isEmpty()) {
                String marks = columns.stream().map(x -> "?").collect(Collectors.joining(","));
                try (PreparedStatement ps = c.prepareStatement("insert into " + table + " values (" + marks + ")")) {
                    for (Object[] row : rows) {
                        for (int i = 0; i < row.length; i++) {
                            Object v = row[i] instanceof DynamicObject ? ((DynamicObject) row[i]).getPkValue() : row[i];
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

    /**
     * Column types are guessed from the row values here. A column with only nulls becomes varchar.
     * Longs mixed with other numbers become decimal(38,10), and any other mix becomes varchar.
     * kd.bos.algo.DataSet instead takes each field's type from its RowMeta.
     */
    private static String sqlType(List<Object[]> rows, int col) {
        Class<?> kind = null;
        for (Object[] row : rows) {
            Object v = row[col] instanceof DynamicObject ? ((DynamicObject) row[col]).getPkValue() : row[col];
            if (v == null) {
                continue;
            }
            Class<?> k = v instanceof Long || v instanceof Integer || v instanceof Short ? Long.class
                : v instanceof Number ? BigDecimal.class : v instanceof Boolean ? Boolean.class
                : v instanceof Date ? Date.class : String.class;
            kind = kind == null || kind == k ? k
                : (kind == Long.class || kind == BigDecimal.class) && (k == Long.class || k == BigDecimal.class) ? BigDecimal.class : String.class;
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
    public static String expr(DataSet source, String text) {
        Matcher m = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String token = m.group();
            String column = token.startsWith("'") || token.startsWith("\"") ? null : column(source.columns(), token);
            m.appendReplacement(out, Matcher.quoteReplacement(column == null ? token : quote(column)));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String column(List<String> columns, String name) {
        for (String c : columns) {
            if (c.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    public static String quote(String name) {
        return "\"" + name.trim() + "\"";
    }
}
