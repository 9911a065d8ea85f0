// Stand-in for the host platform's IEntryOperate.
package kd.bos.entity.datamodel;

public interface IEntryOperate {

    kd.bos.dataentity.entity.DynamicObjectCollection getEntryEntity(String entry);

    void deleteEntryRows(String entry, int[] rows);

    /** Appends the given row to the entry; returns its index. */
    default int createNewEntryRow(String entry, kd.bos.dataentity.entity.DynamicObject row) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getEntryEntity(entry);
        rows.add(row);
        return rows.size() - 1;
    }
}
