// Stand-in for the host platform's IEntryOperate.
package kd.bos.entity.datamodel;

public interface IEntryOperate {

    kd.bos.dataentity.entity.DynamicObjectCollection getEntryEntity(String entry);

    void deleteEntryRows(String entry, int[] rows);
}
