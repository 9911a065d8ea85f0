// Stand-in for the host platform's IClientViewProxy.
package kd.bos.form;

public interface IClientViewProxy {
    default void invokeControlMethod(String key, String methodName, Object... args) {
    }

    default void preInvokeControlMethod(String key, String methodName, Object... args) {
    }

    default kd.bos.form.control.AbstractGrid.GridState getEntryState(String key) {
        return new kd.bos.form.control.AbstractGrid.GridState(new int[0]);
    }
}
