// Stand-in for the host platform's ORM: ids and counts from the in-memory store.
package kd.bos.orm;

import host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return Store.newId();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        return Store.find(entity, filters).size();
    }

    /** The query's flat rows as a data set; with the distinct flag, repeated rows are dropped. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top,
        kd.bos.orm.query.WithDistinctable distinct) {
        java.util.List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : Store.query(entity, select, filters, orderBy, top)) {
            java.util.Map<String, Object> values = new java.util.LinkedHashMap<>(row.values());
            if (distinct == null || !rows.contains(values)) {
                rows.add(values);
            }
        }
        return new kd.bos.algo.DataSet(rows);
    }
}
