// Stand-in for the shared library's data service of one entity, over the host's store: query* load
// whole rows, queryOriginal* give flat query rows.
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SWCDataServiceHelper {
    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private static QFilter[] byId(Object pk) {
        return new QFilter[] {new QFilter("id", QCP.equals, pk)};
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, select, filters);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, select, filters, orderBy);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] rows = query(select, filters, orderBy);
        return top < 0 || rows.length <= top ? rows : Arrays.copyOf(rows, top);
    }

    public DynamicObject[] query(Object[] pks) {
        return query(null, new QFilter[] {new QFilter("id", QCP.in, Arrays.asList(pks))});
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        DynamicObject[] rows = query(select, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String select, Object pk) {
        return queryOne(select, byId(pk));
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne(null, byId(pk));
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, select, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, select, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return queryOriginalCollection(select, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(select, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String select, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, select, filters);
    }

    public DynamicObject queryOriginalOne(String select, Object pk) {
        return queryOriginalOne(select, byId(pk));
    }

    public int count(QFilter[] filters) {
        return Store.find(entityName, filters).size();
    }

    public int count(String entity, QFilter[] filters) {
        return Store.find(entity, filters).size();
    }

    public boolean isExists(Object pk) {
        return Store.byId(entityName, pk) != null;
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.find(entityName, filters).isEmpty();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entry) {
        return new DynamicObject(Store.type(entityName).getEntryType(entry));
    }

    public Object[] save(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }

    public Object saveOne(DynamicObject obj) {
        return Store.save(obj);
    }

    public void update(DynamicObject[] objs) {
        SaveServiceHelper.update(objs);
    }

    public void updateOne(DynamicObject obj) {
        Store.save(obj);
    }

    public void deleteOne(Object pk) {
        DeleteServiceHelper.delete(entityName, byId(pk));
    }

    public void delete(Object[] pks) {
        DeleteServiceHelper.delete(entityName, new QFilter[] {new QFilter("id", QCP.in, Arrays.asList(pks))});
    }

    public int deleteByFilter(QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    /** Whole rows passing the filters. */
    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject queryOriginalOne(String select, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, select, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The number of distinct values of the fields (comma separated) among the rows that pass the filters. */
    public int count(String entity, String field, QFilter[] filters, kd.bos.orm.query.WithDistinctable distinct) {
        java.util.Set<java.util.List<Object>> values = new java.util.HashSet<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(entity, field, filters)) {
            java.util.List<Object> key = new java.util.ArrayList<>();
            for (String f : field.split(",")) {
                key.add(row.get(f.trim()));
            }
            values.add(key);
        }
        return values.size();
    }

    /** The selected fields of the rows that pass the filters, as a data set (the algo key only names the query). */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String select, QFilter[] filters) {
        java.util.List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>();
        String[] fields = select.split(",");
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(entityName, select, filters)) {
            java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
            for (String field : fields) {
                values.put(field.trim(), row.get(field.trim()));
            }
            rows.add(values);
        }
        return new kd.bos.algo.DataSet(rows);
    }

    /** Flat query rows of the entity, as queryOriginalCollection. */
    public DynamicObjectCollection queryColl(String select, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(select, filters, orderBy);
    }

    /** A record of this base-data entity with the given id and the selected fields (a base-data type). */
    public DynamicObject generateDynamicObject(Object pk, String select) {
        DynamicObject obj = new DynamicObject(new kd.bos.entity.BasedataEntityType(getEntityName()));
        obj.set("id", pk);
        DynamicObject stored = host.Store.byId(getEntityName(), pk);
        if (stored != null && select != null) {
            for (String field : select.split(",")) {
                obj.set(field.trim(), stored.get(field.trim()));
            }
        }
        return obj;
    }

    public kd.bos.algo.DataSet queryDataSet(String algoKey, String select, QFilter[] filters, String orderBy) {
        return kd.bos.servicehelper.QueryServiceHelper.queryDataSet(algoKey, entityName, select, filters, orderBy);
    }

    /** Whole rows of the entity passing the filters. */
    public DynamicObject[] loadDynamicObjectArray(kd.bos.orm.query.QFilter[] filters) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.load(getEntityName(), null, filters);
    }

    public Object[] save(DynamicObjectCollection objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    /** The first whole row passing the filters (not a primary key lookup). */
    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne(null, filters);
    }

    /** A whole row with its entries, by id. */
    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(String select, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = query(select, filters, orderBy);
        return rows.length == 0 ? null : rows[0];
    }

    /** An object of this entity holding only the id (a reference to an existing row). */
    public DynamicObject generateDynamicObject(long pk, String select) {
        DynamicObject stored = queryOne(select, pk);
        return stored != null ? stored : generateEmptyDynamicObject();
    }

    public DynamicObject generateEmptyDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }
}
