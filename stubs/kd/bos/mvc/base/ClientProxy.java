// Stand-in for the host platform's client proxy and form controller of a view: client actions go to the journal.
package kd.bos.mvc.base;

import host.Journal;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.IFormController;

public class ClientProxy implements IClientViewProxy, IFormController {
    private final BaseView view;

    public ClientProxy(BaseView view) {
        this.view = view;
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        Journal.log("client " + view.getFormId() + " " + key + "." + property + "=" + value);
    }

    @Override
    public void addAction(String action, Object param) {
        Journal.log("client " + action + " " + param);
    }

    /** The listeners were registered when the view opened; nothing is added twice. */
    @Override
    public void registerListener() {
    }
}
