// Stand-in for the host platform's entry operations on a data model: an entry's rows, deleting rows and appending a new one.
package kd.bos.entity.datamodel;

public interface IEntryOperate {
    void deleteEntryRows(String entry, int[] rows);

    kd.bos.dataentity.entity.DynamicObjectCollection getEntryEntity(String entry);

    /** Appends the given row to the entry; returns its index. */
    default int createNewEntryRow(String entry, kd.bos.dataentity.entity.DynamicObject row) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getEntryEntity(entry);
        rows.add(row);
        return rows.size() - 1;
    }
}
