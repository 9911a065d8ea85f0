// Host stand-in: the client side of a view, journalling control methods and reading grid selections from the view's entry grids.
package host;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;

public class ClientProxy implements IClientViewProxy {
    private final BaseView view;

    public ClientProxy(BaseView view) {
        this.view = view;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        Journal.log("client " + key + "." + methodName + " " + Arrays.deepToString(args));
    }

    @Override
    public void preInvokeControlMethod(String key, String methodName, Object... args) {
        invokeControlMethod(key, methodName, args);
    }

    @Override
    public AbstractGrid.GridState getEntryState(String key) {
        EntryGrid grid = view.getControl(key);
        return new AbstractGrid.GridState(grid.getSelectRows());
    }
}
