// Stand-in for the host platform's data model of a form: one data entity and its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel extends IEntryOperate {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    int createNewEntryRow(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    int[] batchCreateNewEntryRow(String entry, TableValueSetter setter);

    void deleteEntryRow(String entry, int row);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryData(String entry);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    void updateCache();

    <T> T getService(Class<T> type);

    /** A property of the model's entity (an entry key gives the entry's collection property). */
    default kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String key) {
        return getDataEntityType().getProperty(key);
    }

    /** The entry rows from startIndex (inclusive) to endIndex (exclusive). */
    default DynamicObject[] getEntryEntity(String entry, int startIndex, int endIndex) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int end = Math.min(endIndex, rows.size());
        return startIndex >= end ? new DynamicObject[0] : rows.subList(startIndex, end).toArray(new DynamicObject[0]);
    }

    /** What has changed, for the unsaved-changes prompt. */
    default String getChangeDesc() {
        return "";
    }

    int insertEntryRow(String entry, int row);

    /** A field of a sub-entry row; the stand-in's entries are one level deep, so the parent row is not needed. */
    default void setValue(String key, Object value, int row, int parentRow) {
        setValue(key, value, row);
    }
}
