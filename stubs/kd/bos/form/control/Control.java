// Stand-in for the host platform's form control: a key on a view, with its listeners; state changes go to the journal.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import host.Journal;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /** A user's click: before-click listeners may cancel it. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }

    /** A user's click on a toolbar item: before-item-click listeners may cancel it. */
    public void itemClick(String itemKey, String itemOperationKey) {
        // the operation the item runs, from the form's metadata (forms.json "items")
        String bound = view instanceof kd.bos.mvc.base.BaseView ? host.Operations.item((kd.bos.mvc.base.BaseView) view, itemKey) : null;
        String operationKey = itemOperationKey != null ? itemOperationKey : bound;
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        if (bound != null) {
            view.invokeOperation(bound);
        }
    }

    public void setVisible(String key, boolean visible) {
        Journal.log("visible " + key + "=" + visible);
    }

    protected void log(String what) {
        Journal.log(key + ": " + what);
    }

    /** The data model of the view this control sits on. */
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void setVisible(boolean visible) {
        log("visible " + visible);
    }
}
