// Host stand-in: the run's SQL database, an in-memory H2 with the host's own tables, seeded by the scenario's "sql" list.
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public final class Database {
    private static Connection connection;

    private Database() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1");
                try (Statement st = connection.createStatement()) {
                    hostTables(st);
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's own tables that the code queries (the workflow's tasks and their participants); a scenario inserts rows. */
    private static void hostTables(Statement st) throws SQLException {
        st.execute("create table if not exists t_wf_task (FID bigint, FBUSINESSKEY varchar(36))");
        st.execute("create table if not exists t_wf_participant (FID bigint, FTASKID bigint, FTYPE varchar(20), FUSERID bigint, FOWNERID bigint)");
    }

    public static synchronized void reset(List<String> statements) {
        try (Statement st = connection().createStatement()) {
            st.execute("drop all objects");
            hostTables(st);
            for (String sql : statements) {
                st.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
