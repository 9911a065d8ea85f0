// Stand-in for the host platform's i client view proxy.
package kd.bos.form;

public interface IClientViewProxy {

    /** The client state of an entry grid: its selected rows. */
    default EntryState getEntryState(String key) {
        return new EntryState(new int[0]);
    }
}
