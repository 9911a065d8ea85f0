// Stand-in for the host platform's IClientViewProxy.
package kd.bos.form;

public interface IClientViewProxy {
    /** The client state of an entry grid (its selected rows). */
    kd.bos.form.control.EntryState getEntryState(String key);

    /** A method of a control run on the client (styles, selections). */
    void invokeControlMethod(String key, String methodName, Object... args);
}
