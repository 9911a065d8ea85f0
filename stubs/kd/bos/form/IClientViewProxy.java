// Stand-in for the host platform's i client view proxy.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);

    void preInvokeControlMethod(String key, String methodName, Object... args);

    void setEntryProperty(String key, String property, Object value);

    void updateCellFmt(String key, java.util.Map<Integer, java.util.List<String>> fmt);
}
