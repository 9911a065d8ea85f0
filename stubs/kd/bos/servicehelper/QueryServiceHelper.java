// Stand-in for the host platform's query service: flat rows read from the in-memory store.
package kd.bos.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return Store.query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return Store.query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return Store.query(entity, select, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.byId(entity, pk) != null;
    }

    /** The query's flat rows as a DataSet whose columns are the selected names. */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return host.AlgoDataSet.of(Store.query(entity, select, filters, orderBy, -1), select);
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        return host.AlgoDataSet.of(Store.query(entity, select, filters, orderBy, top), select);
    }
}
