// Stand-in for the host platform's DB: runs the given SQL unchanged on the run's H2 database (host.Database); ids from the store.
package kd.bos.db;

import host.AlgoDataSet;
import host.Database;
import host.Store;
import kd.bos.algo.DataSet;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return AlgoDataSet.query(Database.connection(), sql);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return AlgoDataSet.query(Database.connection(), sql, params);
    }

    public static long genLongId(String table) {
        return Store.newId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
