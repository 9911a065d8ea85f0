// Stand-in for the host platform's form data model: one data entity in memory; value changes reach the listeners.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class AbstractFormDataModel implements IDataModel, IBillModel {
    private final String entityId;
    private DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private int initLevel;

    public AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
        this.dataEntity = host.Store.newRow(entityId);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return runtimeType != null ? runtimeType : (MainEntityType) host.Store.type(entityId);
    }

    @Override
    public Object getValue(String key) {
        DynamicObject focused = focusedRow(key);
        return typed(key, Values.asDate(focused != null ? focused.get(key) : dataEntity.get(key)));
    }

    /** A field of an entry row: the entry the metadata lists it under, else the first entry holding that field, else the header. */
    @Override
    public Object getValue(String key, int row) {
        DynamicObject entryRow = rowOf(key, row);
        return typed(key, Values.asDate(entryRow == null ? dataEntity.get(key) : entryRow.get(key)));
    }

    /**
     * A number field's value as the field holds it (the entity's "types": integer or decimal): 0 when nothing
     * was typed, a decimal for a whole number typed into a decimal field.
     */
    private Object typed(String key, Object value) {
        com.alibaba.fastjson.JSONObject types = host.Registry.entity(entityId).getJSONObject("types");
        String type = types == null ? null : types.getString(key);
        if ("integer".equals(type)) {
            return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : value == null ? Integer.valueOf(0) : value;
        }
        if ("decimal".equals(type)) {
            return value instanceof Number ? new java.math.BigDecimal(value.toString()) : value == null ? java.math.BigDecimal.ZERO : value;
        }
        return value;
    }

    @Override
    public void setValue(String key, Object value) {
        // A field of an entry (not of the header) goes to the entry's current row.
        if (!dataEntity.getDataEntityType().getProperties().containsKey(key)) {
            for (Object v : dataEntity.values().values()) {
                if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType().getProperties().containsKey(key)) {
                    for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
                        if (e.getValue() == v) {
                            setValue(key, value, getEntryCurrentRowIndex(e.getKey()));
                            return;
                        }
                    }
                }
            }
        }
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = row < 0 ? (focusedRow(key) != null ? focusedRow(key) : dataEntity) : focus(rowOf(key, row), row);
        if (target == null) {
            target = dataEntity;
        }
        Object resolved = typed(key, host.Refs.resolve(entityId, key, value));
        Object old = target.get(key);
        target.set(key, resolved);
        if (Values.compare(old, resolved) == 0 && (old == null) == (resolved == null)) {
            return;
        }
        dataChanged = true;
        if (initLevel > 0) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(this, new DynamicProperty(key, Object.class),
            new ChangeData[] {new ChangeData(target, Math.max(row, 0), old, resolved)});
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(args);
        }
    }

    private DynamicObject rowOf(String key, int row) {
        String declared = declaredEntry(key);
        if (declared != null) {
            return getEntryRowEntity(declared, row);
        }
        // A field of a sub-entry: the row of the sub-entry under its entry's current row.
        for (Map.Entry<String, Integer> current : currentRows.entrySet()) {
            DynamicObject parentRow = getEntryRowEntity(current.getKey(), current.getValue());
            for (Object v : parentRow == null ? java.util.Collections.emptyList() : parentRow.values().values()) {
                if (v instanceof DynamicObjectCollection && row >= 0 && row < ((DynamicObjectCollection) v).size()
                    && ((DynamicObjectCollection) v).get(row).getDataEntityType().getProperties().containsKey(key)) {
                    return ((DynamicObjectCollection) v).get(row);
                }
            }
        }
        for (Object v : dataEntity.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection entry = (DynamicObjectCollection) v;
                if (row >= 0 && row < entry.size() && entry.get(row).getDataEntityType().getProperties().containsKey(key)) {
                    return entry.get(row);
                }
            }
        }
        // A field no entry knows yet belongs to the entry whose rows were created last.
        if (lastCreatedEntry != null && row >= 0 && row < getEntryEntity(lastCreatedEntry).size()) {
            return getEntryEntity(lastCreatedEntry).get(row);
        }
        for (Object v : dataEntity.values().values()) {
            if (v instanceof DynamicObjectCollection && row >= 0 && row < ((DynamicObjectCollection) v).size()) {
                return ((DynamicObjectCollection) v).get(row);
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        // A sub-entry ("sub" + entry key, e.g. subentryentity) lives on the current row of its entry.
        String parent = entry.startsWith("sub") ? entry.substring(3) : null;
        if (parent != null && !dataEntity.values().containsKey(entry) && dataEntity.get(parent) instanceof DynamicObjectCollection) {
            DynamicObject row = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
            if (row != null) {
                return row.getDynamicObjectCollection(entry);
            }
        }
        // A sub-entry's rows belong to the current row of its parent entry (when the form has that entry).
        String parentEntry = host.Session.parentEntry(entry);
        if (parentEntry != null && dataEntity.values().get(parentEntry) instanceof DynamicObjectCollection) {
            DynamicObject parentRow = getEntryRowEntity(parentEntry, getEntryCurrentRowIndex(parentEntry));
            return parentRow == null ? new DynamicObjectCollection() : parentRow.getDynamicObjectCollection(entry);
        }
        return dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, getEntryRowCount(entry) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        // A new row's key is 0 until it is saved, as the host gives it.
        DynamicObject newRow = getEntryEntity(entry).addNew();
        newRow.set("id", 0L);
        // Entry rows carry their 1-based position in "seq", as the host keeps it.
        newRow.set("seq", getEntryEntity(entry).size());
        lastCreatedEntry = entry;
        dataChanged = true;
        return getEntryRowCount(entry) - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entry);
            DynamicObject row = getEntryRowEntity(entry, rows[i]);
            setter.getRows().get(i).forEach((k, v) -> row.set(k, host.Refs.resolve(entityId, k, v)));
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        getEntryEntity(entry).remove(row);
        for (int i = 0; i < getEntryEntity(entry).size(); i++) {
            if (getEntryEntity(entry).get(i).values().containsKey("seq")) {
                getEntryEntity(entry).get(i).set("seq", i + 1);
            }
        }
        dataChanged = true;
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entry, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        dataChanged = true;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean isDataLoaded() {
        return true;
    }

    @Override
    public void updateCache() {
    }

    private kd.bos.form.IFormView view;

    /** The view the model belongs to; it answers the model's service requests. */
    public void setView(kd.bos.form.IFormView view) {
        this.view = view;
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type == kd.bos.form.IFormView.class ? type.cast(view) : host.Services.of(type, view);
    }

    /** What has changed since the data was loaded, for a leave-without-saving prompt; empty when nothing has. */
    @Override
    public String getChangeDesc() {
        return dataChanged ? kd.bos.dataentity.resource.ResManager.loadKDString("数据已修改", "AbstractFormDataModel_0", "bos-mservice-form") : "";
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, new DynamicObject(rows.getDynamicObjectType()));
        dataChanged = true;
        return at;
    }

    /** The focused row of the entry whose rows carry this field (not a header field), as the platform reads a field without a row. */
    private DynamicObject focusedRow(String key) {
        String declared = declaredEntry(key);
        if (declared != null) {
            return getEntryRowEntity(declared, getEntryCurrentRowIndex(declared));
        }
        if (dataEntity.values().containsKey(key)) {
            return null;
        }
        for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                int current = getEntryCurrentRowIndex(e.getKey());
                if (current >= 0 && current < rows.size() && rows.get(current).getDataEntityType().getProperties().containsKey(key)) {
                    return rows.get(current);
                }
            }
        }
        return null;
    }

    /** Editing a cell focuses its row. */
    private DynamicObject focus(DynamicObject entryRow, int row) {
        for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (entryRow != null && e.getValue() instanceof DynamicObjectCollection && ((DynamicObjectCollection) e.getValue()).contains(entryRow)) {
                currentRows.put(e.getKey(), row);
            }
        }
        return entryRow;
    }

    private MainEntityType runtimeType;

    private MainEntityType pendingType;

    /** A plug-in's run-time entity type (getEntityType); it becomes the model's type when a plug-in builds the new data on it. */
    public void setPendingEntityType(MainEntityType type) {
        this.pendingType = type;
    }

    /** Whether the pending run-time type is the model's type (while createNewData runs, and after it when a plug-in built the data). */
    public void usePendingEntityType(boolean use) {
        this.runtimeType = use ? pendingType : null;
    }

    /** A field of the form: one the data holds no value for yet is still a field (its name is its key). */
    @Override
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String key) {
        kd.bos.dataentity.metadata.IDataEntityProperty property = getDataEntityType().getProperty(key);
        return property != null ? property : new DynamicProperty(key, Object.class);
    }

    @Override
    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }

    private String lastCreatedEntry;

    /** The entry whose fields the entity's metadata lists this field among ("entries"), null when none does. */
    private String declaredEntry(String key) {
        com.alibaba.fastjson.JSONObject entries = host.Registry.entity(entityId).getJSONObject("entries");
        for (String entry : entries == null ? java.util.Collections.<String>emptySet() : entries.keySet()) {
            if (entries.getJSONArray(entry).contains(key)) {
                return entry;
            }
        }
        return null;
    }
}
