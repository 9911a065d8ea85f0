// Stand-in for the host platform's IClientViewProxy.
package kd.bos.form;

public interface IClientViewProxy {
    kd.bos.entity.datamodel.EntryState getEntryState(String entryKey);

    /** A client-side property of an entry grid (cell styles and the like): journaled. */
    default void setEntryProperty(String entryKey, String property, Object value) {
        host.Journal.log(entryKey + ": " + property + " " + value);
    }
}
