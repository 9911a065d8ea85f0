// Stand-in for the host platform's form view: it runs the plug-ins' events in the host's order, keeps
// controls by key, and journals what a user would see.
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import host.Journal;
import host.Operations;
import host.Session;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;

public class BaseView implements IFormView {
    protected final FormShowParameter parameter;
    protected final BaseView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final AbstractFormDataModel model;
    protected final Map<String, Control> controls = new HashMap<>();
    protected final Map<String, String> confirms = new HashMap<>();
    private Object returnData;
    private boolean closed;

    public BaseView(FormShowParameter parameter, BaseView parent) {
        this.parameter = parameter;
        this.parent = parent;
        String entity = parameter.getCustomParam("entity");
        String registered = host.Registry.form(parameter.getFormId()).getString("entity");
        this.model = new AbstractFormDataModel(entity != null ? entity : registered != null ? registered : parameter.getFormId());
        this.model.setView(this);
    }

    /** A view of the kind its show parameter asks for, with the named plug-ins. */
    public static BaseView create(FormShowParameter parameter, BaseView parent, List<String> pluginClasses) {
        BaseView view;
        try {
            String kind = parameter.getClass().getSimpleName().startsWith("List") ? "kd.bos.mvc.list.ListView" : "kd.bos.mvc.form.FormView";
            view = (BaseView) Class.forName(kind).getConstructor(FormShowParameter.class, BaseView.class).newInstance(parameter, parent);
            for (String name : pluginClasses) {
                view.addPlugin((AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot open " + parameter.getFormId() + ": " + e, e);
        }
        return view;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugins.add(plugin);
        plugin.setView(this);
        model.addDataModelChangeListener(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Opens the form: the host's event order, then it takes the next steps. */
    public void open() {
        Journal.log("open " + parameter.getFormId() + " " + parameter.getCustomParams());
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Journal.log("open cancelled: " + pre.getCancelMessage());
            return;
        }
        Session.opened(this);
        loadData();
        fire(p -> p.beforeBindData(new EventObject(bindDataSource())));
        bindData();
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    protected void loadData() {
        Object pk = parameter instanceof kd.bos.bill.BillShowParameter ? ((kd.bos.bill.BillShowParameter) parameter).getPkId() : parameter.getCustomParam("pkId");
        // A form the opener asks for as new (ADDNEW) loads no row, even when a "pkId" custom parameter names one (a copy's source).
        boolean asNew = parameter.isStatusSet() && parameter.getStatus() == OperationStatus.ADDNEW;
        if (pk != null && !asNew && host.Store.byId(model.getDataEntityType().getName(), pk) != null) {
            model.setDataEntity(host.Store.copy(host.Store.byId(model.getDataEntityType().getName(), pk)));
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            kd.bos.entity.datamodel.events.BizDataEventArgs create = new kd.bos.entity.datamodel.events.BizDataEventArgs(this);
            model.usePendingEntityType(true);
            fire(p -> p.createNewData(create));
            if (create.getDataEntity() instanceof kd.bos.dataentity.entity.DynamicObject) {
                model.setDataEntity((kd.bos.dataentity.entity.DynamicObject) create.getDataEntity());
            } else {
                model.usePendingEntityType(false);
            }
            Map<String, Object> values = parameter.getCustomParam("values");
            if (values != null) {
                model.beginInit();
                values.forEach(model::setValue);
                model.endInit();
            }
            // the new data is still being created: values the plug-ins set here raise no change events
            model.beginInit();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
            model.endInit();
        }
        model.setDataChanged(false);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Session.page(pageId);
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    /** A control by key: a plug-in may supply it, else one of the kind the scenario or its name says. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        // a control's kind for this form ("formId.key"; a list template's: its bill form id's), else for any form
        String own = this instanceof kd.bos.list.IListView ? ((kd.bos.list.IListView) this).getBillFormId() + "." + key : key;
        String kindKey = Session.controlKind(getFormId() + "." + key) != null ? getFormId() + "." + key
            : Session.controlKind(own) != null ? own : key;
        if (control == null && "none".equals(Session.controlKind(kindKey))) {
            return null;
        }
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : newControl(kindKey);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private static Control newControl(String key) {
        String kind = Session.controlKind(key);
        // When the scenario names no kind for a key, the control's class is guessed from the key
        // itself (billlistap, a known entity, btn or button, lab or lbl, toolbar or tbar, entry,
        // else a base-data edit), unlike the platform, which builds each form's controls from its
        // metadata.
        if (kind == null) {
            kind = "billlistap".equals(key) ? "kd.bos.list.BillList"
                : host.Refs.entity(key) != null ? "kd.bos.form.field.BasedataEdit"
                : key.startsWith("btn") || key.startsWith("button") ? "Button"
                : key.startsWith("lab") || key.startsWith("lbl") ? "Label"
                : key.contains("toolbar") || key.startsWith("tbar") ? "Toolbar"
                : key.contains("entry") ? "EntryGrid" : "kd.bos.form.field.BasedataEdit";
        }
        try {
            return (Control) Class.forName(kind.contains(".") ? kind : "kd.bos.form.control." + kind).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("control kind " + kind + " of " + key, e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IPageCache.class) {
            return type.cast(getPageCache());
        }
        return type == kd.bos.form.IClientViewProxy.class || type == kd.bos.mvc.form.IFormController.class
            ? type.cast(new host.ClientProxy(() -> this)) : host.Services.of(type, this);
    }

    @Override
    public void showForm(FormShowParameter child) {
        Journal.log("showForm " + child.getFormId() + " " + child.getOpenStyle().getShowType() + " " + child.getCustomParams()
            + (child.getCloseCallBack() == null ? "" : " callback " + child.getCloseCallBack().getActionId()));
        if (child instanceof kd.bos.list.ListShowParameter) {
            Journal.log("  " + child + " order " + ((kd.bos.list.ListShowParameter) child).getListFilterParameter().getOrderBy());
        }
        if (child instanceof kd.bos.list.ListShowParameter && ((kd.bos.list.ListShowParameter) child).isLookUp()) {
            kd.bos.list.ListShowParameter list = (kd.bos.list.ListShowParameter) child;
            java.util.List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
            filters.addAll(list.getCustomQFilters());
            Journal.log("picker " + list.getBillFormId() + " rows " + host.Store.find(host.Registry.listEntity(list.getBillFormId()), filters.toArray(new kd.bos.orm.query.QFilter[0]))
                .stream().map(r -> r.getPkValue()).collect(java.util.stream.Collectors.toList()));
        }
        if (child.getOpenStyle().getShowType() == kd.bos.form.ShowType.InCurrentForm && parent != null) {
            // the new form takes this one's place: it opens under this form's parent, and this form goes
            closed = true;
            Session.closed(this);
            Session.showChild(parent, child);
            return;
        }
        Session.showChild(this, child);
    }

    /**
     * The text only goes to the journal here; the platform sends it to the client, which shows it
     * to the user.
     */
    @Override
    public void showMessage(String message) {
        Journal.log("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        Journal.log("message " + type + ": " + message + (detail == null ? "" : " / " + detail));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener callback) {
        showConfirm(message, detail, options, ConfirmTypes.Default, callback);
    }

    @Override
    public void showErrorNotification(String message) {
        Journal.log("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        Journal.log("tip: " + message);
    }

    /**
     * The delay is ignored here; the platform keeps the notification on screen for that time.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Journal.log("success: " + message);
    }

    /**
     * The delay is ignored here, as in showTipNotification, unlike the platform, which shows the
     * notification for that time.
     */
    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrMessage(String message, String title) {
        Journal.log("error: " + title + " / " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callback) {
        showConfirm(message, null, options, ConfirmTypes.Default, callback);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null);
    }

    /**
     * No box is shown here and nothing waits for it: the confirm is only journaled and remembered
     * by its callback id, and a later call to answer plays the user's click, unlike the platform,
     * where the client shows the box and calls back when it is closed.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callback) {
        String id = callback == null ? null : callback.getCallBackId();
        Journal.log("confirm " + id + ": " + message + (detail == null ? "" : " / " + detail));
        if (id != null) {
            confirms.put(id, message);
            if (callback.getPlugin() instanceof kd.bos.form.control.EntryGrid) {
                gridConfirms.put(id, (kd.bos.form.control.EntryGrid) callback.getPlugin());
            }
        }
    }

    /** Message boxes a grid control asked (its answer goes to the grid). */
    private final Map<String, kd.bos.form.control.EntryGrid> gridConfirms = new HashMap<>();

    /** Confirms an operation asked (by sponsor): the answer runs the operation again. */
    private final Map<String, Consumer<MessageBoxResult>> interactions = new HashMap<>();

    /**
     * The button captions are ignored here; the platform shows them on the box's buttons.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callback, Map<Integer, String> buttons) {
        showConfirm(message, null, options, type, callback);
    }

    /**
     * The button captions are ignored here, as in the shorter form above.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callback, Map<Integer, String> buttons) {
        showConfirm(message, detail, options, type, callback);
    }

    /** The custom values the plug-ins put on their confirms (by callback id): each comes back with the answer. */
    private final Map<String, String> confirmValues = new HashMap<>();

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callback,
        Map<Integer, String> buttons, String customValue) {
        showConfirm(message, detail, options, type, callback);
        if (callback != null) {
            confirmValues.put(callback.getCallBackId(), customValue);
        }
    }

    /** The user's answer to a message box: it carries the custom value the confirm was shown with. */
    public void answer(String callBackId, MessageBoxResult result) {
        Consumer<MessageBoxResult> interaction = interactions.remove(callBackId);
        if (interaction != null) {
            interaction.accept(result);
            return;
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, callBackId, result, confirmValues.remove(callBackId));
        fire(p -> p.confirmCallBack(evt));
        kd.bos.form.control.EntryGrid grid = gridConfirms.remove(callBackId);
        if (grid != null) {
            grid.confirmCallBack(evt);
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Journal.log("operation result: " + result);
    }

    /**
     * Does nothing here; the platform shows a loading mask on the client until hideLoading is
     * called.
     */
    @Override
    public void showLoading(Object text) {
    }

    /**
     * Does nothing here; the platform removes the client's loading mask.
     */
    @Override
    public void hideLoading() {
    }

    /**
     * Only journaled here, so no control is hidden or shown, unlike the platform, which changes
     * the controls on the client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        Journal.log("visible " + String.join(",", keys) + "=" + visible);
    }

    /**
     * Only journaled here, so no control is locked or unlocked, unlike the platform, which changes
     * them on the client.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        Journal.log("enable " + String.join(",", keys) + "=" + enable);
    }

    /**
     * Only journaled here, like the form-wide setEnable; the platform locks or unlocks the cells
     * of that row on the client.
     */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Journal.log("enable " + String.join(",", keys) + "[" + row + "]=" + enable);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        Journal.log("status " + status);
    }

    /** The client shows the form's fields again: the header fields and their values are journaled. */
    @Override
    public void updateView() {
        Map<String, Object> fields = new java.util.LinkedHashMap<>();
        model.getDataEntity().values().forEach((k, v) -> {
            if (!(v instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                fields.put(k, v);
            }
        });
        Journal.log("update " + getFormId() + " " + fields);
    }

    @Override
    public void updateView(String key) {
        Journal.log("update " + key + "=" + model.getValue(key));
    }

    @Override
    public void updateView(String key, int row) {
        Journal.log("update " + key + "[" + row + "]=" + model.getValue(key, row));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** The required fields' check, beforeDoOperation (a cancel stops it), the operation on the store, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        if (Operations.refusesEmpty(this, operateKey)) {
            return null;
        }
        FormOperate operate = new FormOperate(operateKey, getEntityId(), this, option);
        operate.setListSelectedData(selectedRows());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Journal.log("operation " + operateKey + " cancelled");
            return null;
        }
        if (Operations.refuses(this, operateKey, operate.getListSelectedData())) {
            return null;
        }
        OperationResult result = Operations.execute(this, operateKey, operate.getOption(), operate.getListSelectedData());
        Journal.log("operation " + operateKey + ": " + result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        String type = Operations.type(this, operateKey);
        if (type.startsWith("deleteentry") && result != null && result.isSuccess()) {
            deleteSelectedEntryRows(type.startsWith("deleteentry:") ? type.substring("deleteentry:".length()) : null);
        }
        operated(operateKey, result);
        Object pk = model.getDataEntity().getPkValue();
        kd.bos.dataentity.entity.DynamicObject stored = result == null || pk == null ? null : host.Store.byId(getEntityId(), pk);
        if (stored != null && stored.values().toString().equals(model.getDataEntity().values().toString())) {
            // the operation stored the form's data: nothing is left unsaved
            model.setDataChanged(false);
        }
        fire(p -> p.afterDoOperation(after));
        if (result != null && result.getInteractionContext() != null) {
            // the operation asks a confirm first: the user's answer runs it again with the answer
            kd.bos.entity.operate.interaction.InteractionContext ask = result.getInteractionContext();
            Journal.log("confirm " + ask.getSponsor() + ": " + ask.getMessage());
            interactions.put(ask.getSponsor(), answer -> {
                OperateOption replay = option == null ? OperateOption.create() : option.copy();
                kd.bos.entity.operate.interaction.InteractionConfirmResult confirmed = kd.bos.entity.operate.interaction.InteractionConfirmResult
                    .fromJsonString(replay.getVariableValue("interactionconfirmresult", ""));
                confirmed.getResults().put(ask.getSponsor(), answer.name());
                replay.setVariableValue("interactionconfirmresult", confirmed.toJsonString());
                invokeOperation(operateKey, replay);
            });
        }
        if (result != null) {
            // the user sees the errors and the validation's refusals as the plug-ins leave them
            result.getAllErrorOrValidateInfo().forEach(e -> Journal.log("error: " + e.getMessage()));
        }
        if ("close".equals(operateKey) && result.isSuccess()) {
            close();
        } else if ("refresh".equals(operateKey) && result.isSuccess()) {
            refresh();
        }
        return result;
    }

    /**
     * The host's deleteentry (or an operation of type "deleteentry:<entry>", that entry's grid only): the rows selected
     * in an entry grid go, unless a plug-in cancels beforeDeleteRow.
     */
    private void deleteSelectedEntryRows(String entry) {
        if (entry != null) {
            getControl(entry); // the entry's grid, as the operation names it
        }
        for (Map.Entry<String, Control> grid : new ArrayList<>(controls.entrySet())) {
            if ((entry == null || entry.equals(grid.getKey())) && grid.getValue() instanceof kd.bos.form.control.EntryGrid
                && ((kd.bos.form.control.EntryGrid) grid.getValue()).getSelectRows().length > 0) {
                int[] rows = ((kd.bos.form.control.EntryGrid) grid.getValue()).getSelectRows();
                kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs before = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(grid.getKey(), rows);
                fire(p -> p.beforeDeleteRow(before));
                if (!before.isCancel()) {
                    model.deleteEntryRows(grid.getKey(), rows);
                    ((kd.bos.form.control.EntryGrid) grid.getValue()).selectRows(new int[0]); // the selected rows are gone
                }
            }
        }
    }

    protected kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows() {
        return new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        Journal.log("returnDataToParent " + data);
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    /**
     * beforeClosed may cancel; then the parent's plug-ins get closedCallBack with the returned data, and a page a progress
     * ball opened lets the ball go.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        fire(p -> p.pageRelease(new EventObject(this)));
        Session.closed(this);
        Journal.log("close " + getFormId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.closedCallBack(callBack, this, returnData);
        }
        Object ballTaskId = parameter.getCustomParam("sch_taskid");
        if (ballTaskId != null) {
            host.Scheduler.pageClosed(ballTaskId.toString(), getMainView());
        }
    }

    /** A close callback reaches the plug-ins of this page it names (all of them when it names no class). */
    public void closedCallBack(CloseCallBack callBack, Object source, Object returnData) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(source, callBack.getActionId(), returnData);
        fire(p -> {
            if (callBack.getClassName() == null || callBack.getClassName().equals(p.getClass().getName())) {
                p.closedCallBack(evt);
            }
        });
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Does nothing here; the platform sends the given view's pending client actions along with
     * this response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Only journaled here, so no data is read again, unlike the platform, which reloads the form's
     * data and shows it again.
     */
    @Override
    public void refresh() {
        Journal.log("refresh " + getFormId());
    }

    /**
     * Does nothing here; the platform stores the show parameter in the page cache so that later
     * requests see its changes.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    /**
     * Only journaled here; the platform sends the new metadata to the client's control.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Journal.log("metadata " + key + " " + metadata);
    }

    /**
     * Only journaled here; the platform has the client download from the address.
     */
    @Override
    public void download(String url) {
        Journal.log("download " + url);
    }

    /**
     * Only journaled here; the platform has the client open the address.
     */
    @Override
    public void openUrl(String url) {
        Journal.log("openUrl " + url);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callback) {
        showConfirm(message, null, options, type, callback);
    }

    @Override
    public void createControlIndex(java.util.List<Control> runtimeControls) {
        for (Control control : runtimeControls) {
            control.setView(this);
            controls.put(control.getKey(), control);
        }
    }

    /** The source of the bind-data events: the form itself (a list: its list control). */
    protected Object bindDataSource() {
        return this;
    }

    /** Between beforeBindData and afterBindData: a list fetches and packages its rows here. */
    protected void bindData() {
    }

    /** After an operation ran, before afterDoOperation: a list shows its rows again when rows were deleted. */
    protected void operated(String operateKey, OperationResult result) {
    }

    public void load(Object pkId) {
        parameter.setCustomParam("pkId", pkId);
        Journal.log("load " + getFormId() + " pkId=" + pkId);
        loadData();
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }
}
