// Stand-in for the host platform's business-data service: whole rows of the in-memory store, copied.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return Store.newRow(entity);
    }

    /**
     * This stub ignores the select list and copies whole stored rows, unlike the platform, which
     * loads only the named fields.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return Store.find(entity, filters).stream().map(Store::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.find(entity, filters);
        Store.sort(rows, orderBy);
        return rows.stream().map(Store::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type.getName(), null, new QFilter[] {new QFilter("id", QCP.in, Arrays.asList(pks))});
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject row = Store.byId(entity, pk);
        return row == null ? null : Store.copy(row);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        DynamicObject[] rows = load(entity, select, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /**
     * This stub keeps no cache: each call reads and copies the rows from the store again.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, null, filters)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(entity, new QFilter[] {new QFilter("id", QCP.in, Arrays.asList(pks))});
    }
}
