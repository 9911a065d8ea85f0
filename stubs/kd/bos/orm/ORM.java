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
}
