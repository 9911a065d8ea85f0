// Stand-in for the host platform's form view plug-in proxy: runs an event on each plug-in of a view.
package kd.bos.form.plugin;

import java.util.function.Consumer;

public class FormViewPluginProxy {
    private final kd.bos.mvc.base.BaseView view;

    public FormViewPluginProxy(kd.bos.mvc.base.BaseView view) {
        this.view = view;
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        view.fire(event);
    }
}
