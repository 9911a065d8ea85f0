// Stand-in for the host platform's IClientViewProxy.
package kd.bos.form;

public interface IClientViewProxy {

    default void addAction(String action, Object param) {
        host.Journal.log("client action " + action + " " + param);
    }

    default void setEntryProperty(String entry, String property, Object value) {
        host.Journal.log("client " + entry + " " + property + "=" + value);
    }

    /** The client proxy of a view: what it would send to the browser goes to the journal. */
    static IClientViewProxy of(IFormView view) {
        return new IClientViewProxy() {
        };
    }
}
