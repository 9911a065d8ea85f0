// Stand-in for the shared library's SWCDbUtil.
package kd.swc.hsbp.common.util;

public class SWCDbUtil {
    /** Runs one statement once per parameter row on the host's database. */
    public static int[] executeBatch(String route, String sql, java.util.List<Object[]> params) {
        try (java.sql.PreparedStatement ps = host.Database.connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i] instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) row[i]).getTime()) : row[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a query with parameters on the run's database (host.Database) and hands the result to the handler. */
    public static <T> T query(Object route, String sql, Object[] params, kd.bos.db.ResultSetHandler<T> handler) {
        String text = sql.trim().endsWith(";") ? sql.trim().substring(0, sql.trim().length() - 1) : sql;
        try (java.sql.PreparedStatement st = host.Database.connection().prepareStatement(text)) {
            for (int i = 0; params != null && i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            try (java.sql.ResultSet rs = st.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException("sql failed: " + text, e);
        }
    }
}
