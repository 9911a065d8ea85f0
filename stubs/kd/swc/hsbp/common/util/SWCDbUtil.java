// Stand-in for the shared library's database helper: one statement run in a batch over the host's database.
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
}
