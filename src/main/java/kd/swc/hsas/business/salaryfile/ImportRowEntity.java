/*
 * Holds one import record: its first and last row numbers and its JSON data, all fixed at
 * construction, plus two maps filled while it is processed, one of assembled entity objects and
 * one of extra values. A put replaces any earlier value under the same key, and a get returns null
 * for an absent key.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入行信息：一条导入数据的起止行号、原始数据、组装出的实体对象（按实体或薪酬档案编号存放）以及附加信息
 */
public class ImportRowEntity {
    private final int rowIndex;
    private final int endIndex;
    private final JSONObject data;
    /**
     * Keyed by entity or salary file number, per the class comment.
     */
    private final Map<String, DynamicObject> entityDyobjs = new HashMap<>(4);
    private final Map<String, Object> storeMap = new HashMap<>(4);

    public ImportRowEntity(int rowIndex, int endIndex, JSONObject data) {
        this.rowIndex = rowIndex;
        this.endIndex = endIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public DynamicObject getEntityDyobj(String key) {
        return entityDyobjs.get(key);
    }

    public void putEntityDyobj(String key, DynamicObject dyobj) {
        entityDyobjs.put(key, dyobj);
    }

    public Object getStoreMap(String key) {
        return storeMap.get(key);
    }

    public void putStoreMap(String key, Object value) {
        storeMap.put(key, value);
    }
}
