// Stand-in for the host platform's IClientViewProxy.
package kd.bos.form;

public interface IClientViewProxy {
    kd.bos.entity.datamodel.EntryState getEntryState(String entryKey);

    /** A client-side property of an entry grid (cell styles and the like): journaled. */
    default void setEntryProperty(String entryKey, String property, Object value) {
        host.Journal.log(entryKey + ": " + property + " " + value);
    }

    /** A client action (download of a file, and the like): journaled. */
    default void addAction(String action, Object param) {
        host.Journal.log("client " + action + " " + param);
    }
}
