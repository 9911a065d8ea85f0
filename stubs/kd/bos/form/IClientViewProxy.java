// Stand-in for the host platform's proxy of the client: field properties and actions sent to it.
// Stand-in for the host platform's IClientViewProxy.
package kd.bos.form;

public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);

    void addAction(String action, Object param);
}
