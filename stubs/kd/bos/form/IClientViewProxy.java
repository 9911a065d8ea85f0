// Stand-in for the host platform's client side of a view: control method calls and grid data sent to the browser.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);

    void preInvokeControlMethod(String key, String methodName, Object... args);

    void setEntryProperty(String key, String property, Object value);

    void updateCellFmt(String key, java.util.Map<Integer, java.util.List<String>> fmt);

    /** A client action (e.g. "download" with the file url). */
    default void addAction(String action, Object param) {
        host.Journal.log("client action " + action + " " + param);
    }

    kd.bos.entity.datamodel.EntryState getEntryState(String entryKey);
}
