// Stand-in for the host platform's IEntryOperate.
package kd.bos.entity.datamodel;

public interface IEntryOperate {
    void deleteEntryRows(String entry, int[] rows);
}
