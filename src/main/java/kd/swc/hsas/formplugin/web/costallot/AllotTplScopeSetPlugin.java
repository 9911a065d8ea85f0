/*
 * Drives a dialog that edits which companies a cost allocation template applies to, keeping an
 * entry grid in step with stored scope records. On bind, the template id from the show parameters
 * selects the template. Control states are then set from the 'applyScopeOp' and
 * 'showTplSelectFlag' params, and existing scope rows are loaded; picking another template in the
 * field reloads rows the same way. Rows are added through a company list picker whose close
 * callback checks each pick, and are removed or toggled in memory under per-row rules. Storage
 * changes only on save, which diffs the grid against stored scopes. The model's data-changed flag
 * gates closing and refreshing behind a confirm box whose callback id names the pending action.
 */
package kd.swc.hsas.formplugin.web.costallot;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsas.business.costallot.AllotScopeHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * All fields are string constants; per-dialog state lives only in the data model and in the form's
 * custom parameters, which several methods read and rewrite.
 */
public class AllotTplScopeSetPlugin extends AbstractFormPlugin {

    /**
     * 操作成功的提示语 _operateSuccessTip
     */
    private static final String OPERATE_SUCCESS_TIP = "_operateSuccessTip";

    /**
     * 操作名称 _operateName
     */
    private static final String OPERATE_NAME = "_operateName";

    /**
     * 提示语 _message
     */
    private static final String MESSAGE = "_message";

    /**
     * 分录字段：是否历史数据
     */
    private static final String IS_HISTORY = "ishistory";

    /**
     * 修改按钮
     */
    private static final String BAR_MODIFY = "bar_modify";

    /**
     * 修改操作
     */
    private static final String DONOTHING_MODIFY = "donothing_modify";

    /**
     * 保存操作标识
     */
    private static final String DONOTHING_SAVE = "donothing_save";

    /**
     * 添加适用公司操作
     */
    private static final String DONOTHING_ADDADMIN = "donothing_addadmin";

    /**
     * 关闭确认回调标识
     */
    private static final String CALLBACK_CLOSE = "confirm_callback_close";

    /**
     * 分配模板选择字段
     */
    private static final String SELECTED_ALLOT_TPL = "allottplselect";

    /**
     * 控件分配模板id
     */
    private static final String ALLOT_TPL_ID = "allottpl.id";

    /**
     * 分录行字段公司的id
     */
    private static final String ADMIN_ORG_ID = "adminorg.id";

    /**
     * 是否启用分录字段
     */
    private static final String ENTRY_ISENABLE = "isenable";

    /**
     * 分录
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * hbss_adminorg
     */
    private static final String HBSS_ADMINORG = "hbss_adminorg";

    /**
     * 移除操作标识
     */
    private static final String OP_DELETEENTRY = "deleteentry";

    /**
     * 禁用操作标识
     */
    private static final String OP_DISABLE = "donothing_disable";

    /**
     * 启用操作标识
     */
    private static final String OP_ENABLE = "donothing_enable";

    /**
     * 禁用标识
     */
    private static final String KEY_DISABLE = "disable";

    /**
     * 启用标识
     */
    private static final String KEY_ENABLE = "enable";

    /**
     * 刷新按钮
     */
    private static final String DONOTHING_REFRESH = "donothing_refresh";

    /**
     * The template id arrives as the 'allotTplId' custom parameter. When it is absent,
     * setControlValue only unlocks the selector and loadEntryData returns without adding rows.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object allotTplId = this.getView().getFormShowParameter().getCustomParam("allotTplId");
        // Filled without change events: the template's propertyChanged would load the rows a second time.
        this.getModel().beginInit();
        setControlValue(allotTplId);
        this.getModel().endInit();
        // Runs after endInit because setEntryValue opens its own init block around the batch
        // insert.
        loadEntryData(allotTplId);
        // Cleared after loading so that rows just read from storage do not count as unsaved edits
        // when beforeClosed checks the flag.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes this plugin to item clicks on the 'adv_save' and 'toolbarap' bars.
        addItemClickListeners("adv_save");
        addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Any unsaved edit cancels the close and asks first; the form is closed later by
        // confirmCallBack, and only if the user picks the exit button.
        boolean dataChanged = this.getModel().getDataChanged();
        if (dataChanged) {
            e.setCancel(true);
            dataChangedTip(CALLBACK_CLOSE);
        }
    }

    // 提示是否保存
    private void dataChangedTip(String operateName) {
        // Cancel is relabelled to return to editing and Yes to exit or continue refreshing. The
        // operation name doubles as the callback id, so confirmCallBack can tell a close prompt
        // (CALLBACK_CLOSE) from a refresh prompt (donothing_refresh).
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
            ResManager.loadKDString("返回编辑", "AllotTplScopeSetPlugin_31", "swc-hsas-formplugin", new Object[0]));

        String confirmOperate = ResManager.loadKDString("直接退出", "AllotTplScopeSetPlugin_32", "swc-hsas-formplugin", new Object[0]);
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "AllotTplScopeSetPlugin_0",
            "swc-hsas-formplugin", new Object[0]);
        if ("donothing_refresh".equals(operateName)) {
            confirmOperate = ResManager.loadKDString("继续刷新", "AllotTplScopeSetPlugin_33", "swc-hsas-formplugin", new Object[0]);
            msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接刷新？\r\n若不保存，将丢失这些更改。", "AllotTplScopeSetPlugin_34",
                "swc-hsas-formplugin", new Object[0]);
        }
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), confirmOperate);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        // The model's change description is passed as the detail text of the confirm box.
        String changeDesc = this.getModel().getChangeDesc();
        this.getView().showConfirm(msg, changeDesc, options, ConfirmTypes.Default,
            new ConfirmCallBackListener(operateName), btnNameMaps);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only the Yes result acts; Cancel on either prompt leaves the form and its edits as they
        // are.
        if (SWCStringUtils.equals(callBackId, CALLBACK_CLOSE)
            && event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            // 直接退出
            this.getModel().setDataChanged(false);
            // The flag was cleared just before this, otherwise beforeClosed would see unsaved data
            // again, cancel this close and raise the prompt once more.
            this.getView().invokeOperation("close");
        } else if (SWCStringUtils.equals(callBackId, DONOTHING_REFRESH)
            && event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            // 刷新分录
            this.refreshEntry();
        }
    }

    /**
     * 按分配模板加载适用公司分录
     *
     * @param allotTplId
     *            根据分配模板id查询所在公司
     */
    private void loadEntryData(Object allotTplId) {

        // Null means no template was passed, so the grid stays empty until one is picked in the
        // selector.
        if (allotTplId == null) {
            return;
        }
        // 查询适用公司
        List<Long> adminOrgIdList = AllotScopeHelper.getAdminOrgIdList(allotTplId);
        // The ids go through setEntryValue, which keeps only companies in the current user's
        // permitted set, so a stored scope outside that set is not shown.
        setEntryValue(adminOrgIdList.toArray());
    }

    /**
     * Reads 'showTplSelectFlag' and 'applyScopeOp' from the show parameters on every call, so
     * callers change its behaviour by updating those params first, as propertyChanged and
     * saveOperater do.
     */
    private void setControlValue(Object allotTplId) {
        // 未指定分配模板时允许选择
        if (SWCObjectUtils.isEmpty(allotTplId)) {
            // With no template the selector is editable and the modify button hidden; the return
            // skips the lookups below, which call methods on the selected template object.
            this.getView().setEnable(Boolean.TRUE, SELECTED_ALLOT_TPL);
            this.getView().setVisible(Boolean.FALSE, BAR_MODIFY);
            return;
        } else {
            // 设置分配模板
            this.getModel().setValue(SELECTED_ALLOT_TPL, allotTplId);
        }

        // 用于判断是否从分配模板页面进入弹出的对话框
        Object showAllotTplSelectFlag = this.getView().getFormShowParameter().getCustomParam("showTplSelectFlag");
        // Only the exact string "true" keeps the selector editable; any other value, or no value,
        // locks it.
        if (!"true".equals(showAllotTplSelectFlag)) {
            // 快捷操作-修改适用范围：锁死分配模板
            this.getView().setEnable(Boolean.FALSE, SELECTED_ALLOT_TPL);
        }

        // 'view' makes the grid and its buttons read-only and hides save; 'modify' shows save; any
        // other value, including none, only hides the modify button.
        Object applyScopeOp =
            this.getView().getFormShowParameter().getCustomParam("applyScopeOp");
        // 查看
        if ("view".equals(applyScopeOp)) {
            // 不可编辑
            this.getView().setEnable(Boolean.FALSE, ENTRY_ENTITY, "adv_add_adminorg", "adv_delete", KEY_DISABLE, KEY_ENABLE);
            // 不显示保存按钮
            this.getView().setVisible(Boolean.FALSE, "save");
            // The modify button appears only when the template already has at least one stored
            // scope; a count of zero hides it.
            int scopeCount = AllotScopeHelper.getScopeCount(allotTplId);
            if (scopeCount > 0) {
                this.getView().setVisible(Boolean.TRUE, BAR_MODIFY);
            } else {
                this.getView().setVisible(Boolean.FALSE, BAR_MODIFY);
            }
        } else if ("modify".equals(applyScopeOp)) {
            this.getView().setVisible(Boolean.TRUE, "save");
        } else {
            this.getView().setVisible(Boolean.FALSE, BAR_MODIFY);
        }

        // Reads back the template just set so its name and its creating org's name can be copied
        // into the 'allottplnumber' and 'adminorgname' fields, which are then refreshed on screen.
        DynamicObject allotTplSelect = (DynamicObject)this.getModel().getValue(SELECTED_ALLOT_TPL);
        this.getModel().setValue("allottplnumber", allotTplSelect.getString("name"));
        this.getModel().setValue("adminorgname", allotTplSelect.getString("createorg.name"));
        this.getView().updateView(SELECTED_ALLOT_TPL);
        this.getView().updateView("allottplnumber");
        this.getView().updateView("adminorgname");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        final String propertyName = e.getProperty().getName();
        // Changing the template first deletes every row, so rows of the old template never mix
        // with the new one's.
        if (SELECTED_ALLOT_TPL.equals(propertyName)) {
            final AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.deleteEntryData(ENTRY_ENTITY);
            Object allotTplSelectObj = this.getModel().getValue(SELECTED_ALLOT_TPL);
            if (allotTplSelectObj != null) {
                // The selected template is read from the model again after the null check; only
                // its id is passed on.
                DynamicObject allotTplSelect = (DynamicObject)this.getModel().getValue(SELECTED_ALLOT_TPL);
                Long allotTplSelectId = allotTplSelect.getLong("id");
                loadEntryData(allotTplSelectId);
                // 记录进入是从快捷按钮弹出的对话框
                this.getView().getFormShowParameter().setCustomParam("showTplSelectFlag", "true");
                setControlValue(allotTplSelectId);
            } else {
                // Clearing the template blanks the two display fields; the rows were already
                // removed by the delete above.
                this.getModel().setValue("allottplnumber", null);
                this.getModel().setValue("adminorgname", null);
            }
        }
    }

    /**
     * 1.判断是否已添加适用公司 2.判断分配模板是否禁用
     *
     * @return
     */
    private boolean checkAllotTplBeforeSave() {

        // An empty grid is refused, so a save can never run with zero rows; removing every row and
        // saving shows this error instead.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (entryEntity == null || entryEntity.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请添加适用公司", "AllotTplScopeSetPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return false;
        }

        DynamicObject allotTplSelect = (DynamicObject)this.getModel().getValue(SELECTED_ALLOT_TPL);
        Long allotTplSelectId = allotTplSelect.getLong("id");
        // 获取该分配模板最新的信息
        DynamicObject allotTplObj = AllotScopeHelper.getAllotTplObjById(allotTplSelectId);
        // The string "0" in the stored template's enable field blocks saving; any other value
        // passes.
        if ("0".equals(allotTplObj.getString("enable"))) {
            String errorMessage = allotTplObj.getString("name")
                + ResManager.loadKDString("：分配模板已禁用，不能进行保存操作", "AllotTplScopeSetPlugin_2",
                    "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorMessage);
            return false;
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate)args.getSource();
        final String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OP_DELETEENTRY:
                // A template must be chosen before row removal is processed by the code below.
                Object allotTplSelect = this.getModel().getValue(SELECTED_ALLOT_TPL);
                if (allotTplSelect == null) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择分配模板", "AllotTplScopeSetPlugin_4",
                            "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                // 校验后自行移除可删除的行，并取消原生移除
                checkAllotTplDataByDelete();
                // The platform's own removal is cancelled; checkAllotTplDataByDelete has already
                // removed the rows its rules allow.
                args.setCancel(true);
                break;
            // With unsaved edits, refresh is cancelled and handed to the confirm prompt, whose Yes
            // answer calls refreshEntry; without edits the rows reload at once.
            case "donothing_refresh":
                boolean dataChanged = this.getModel().getDataChanged();
                if (dataChanged) {
                    dataChangedTip("donothing_refresh");
                    args.setCancel(true);
                } else {
                    // 刷新分录
                    this.refreshEntry();
                }
                break;
            default:
        }
    }

    /**
     * 保存适用公司
     */
    private boolean saveAllotTplData() {

        // False when the grid is empty or the template is disabled; storage is then left
        // untouched.
        boolean checkAllotTplFlag = this.checkAllotTplBeforeSave();
        if (!checkAllotTplFlag) {
            return checkAllotTplFlag;
        }

        DynamicObject allotTplSelect = (DynamicObject)this.getModel().getValue(SELECTED_ALLOT_TPL);
        Long allotTplSelectId = allotTplSelect.getLong("id");

        final SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottplscope");
        // Stored scopes keyed by company id are the baseline for the diff: a stored company whose
        // enable value changed is updated, a company not stored is inserted, and a stored company
        // missing from the grid is deleted.
        Map<Long, DynamicObject> allotTplScopeMap =
            AllotScopeHelper.getAllotTplScopeMapByAllotTplId(allotTplSelectId);
        List<Long> entryIdList = new ArrayList<>();
        DynamicObjectCollection saveCollection = new DynamicObjectCollection();
        DynamicObjectCollection updateCollection = new DynamicObjectCollection();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        //登录用户id
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        for (DynamicObject dynamicObject : entryEntity) {
            // Every row is marked historical before writing, so after the save the delete and
            // enable/disable rules treat all rows as stored.
            dynamicObject.set(IS_HISTORY, Boolean.TRUE);
            Long adminOrgId = dynamicObject.getLong(ADMIN_ORG_ID);
            entryIdList.add(adminOrgId);
            DynamicObject allotTplScope = allotTplScopeMap.get(adminOrgId);
            String entryEnable = dynamicObject.getString(ENTRY_ISENABLE);
            // Example: stored enable "1", row enable "0" gives the stored object "0" and adds it
            // to updateCollection; equal values add nothing.
            if (allotTplScopeMap.containsKey(adminOrgId)) {
                if (!entryEnable.equals(allotTplScope.getString("enable"))) {
                    allotTplScope.set("enable", entryEnable);
                    updateCollection.add(allotTplScope);
                }
            } else {
                // 适用公司新增
                DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
                emptyDynamicObject.set("adminorg", adminOrgId);
                emptyDynamicObject.set("allottpl", allotTplSelectId);
                emptyDynamicObject.set("adminorgfullname", dynamicObject.get("fullname"));
                emptyDynamicObject.set("enable", entryEnable);
                emptyDynamicObject.set("status", "C");
                // 创建人
                emptyDynamicObject.set("creator", currentUserId);
                // 创建时间
                emptyDynamicObject.set("createtime", new Date());
                // 修改人
                emptyDynamicObject.set("modifier", currentUserId);
                // 修改时间
                emptyDynamicObject.set("modifytime", new Date());
                saveCollection.add(emptyDynamicObject);
            }
        }
        // 分录中已移除的公司，删除其适用范围
        List<Long> deleteIdList = new ArrayList<>();
        // Example: stored companies {A, B, C} and grid {A, C, D} give a delete of B and an insert
        // of D. A and C are updated only if their enable values differ.
        if (!allotTplScopeMap.isEmpty()) {
            final Set<Long> allotTplScopeKey = allotTplScopeMap.keySet();
            for (Long adminOrgId : allotTplScopeKey) {
                if (!entryIdList.contains(adminOrgId)) {
                    deleteIdList.add(adminOrgId);
                }
            }
        }
        if (deleteIdList != null && !deleteIdList.isEmpty()) {
            // The filter matches both the company ids and this template's id, so scopes of the
            // same companies under other templates stay.
            QFilter qFilter = new QFilter("adminorg.id", "in", deleteIdList);
            qFilter.and(ALLOT_TPL_ID, "=", allotTplSelectId);
            serviceHelper.deleteByFilter(new QFilter[] {qFilter});
        }
        // 保存、修改
        Object[] reaultScopeObjArr = AllotScopeHelper.saveAndUpdateScope(saveCollection, updateCollection);
        this.setEntryScopeIdAfterSave(reaultScopeObjArr, entryEntity);

        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "AllotTplScopeSetPlugin_3", "swc-hsas-formplugin", new Object[0]));
        return true;
    }

    /**
     * 保存后，按公司将保存的适用范围回写到分录
     * 
     * @param reaultScopeObjArr
     * @param entryEntity
     */
    private void setEntryScopeIdAfterSave(Object[] reaultScopeObjArr, DynamicObjectCollection entryEntity) {
        // A null result leaves every row unchanged.
        if (reaultScopeObjArr != null) {
            // Both sides are keyed by the 'adminorg.id' value read as a string, so scope objects
            // and rows compare in the same text form; if two results share a company id, the later
            // one wins.
            Map<String, DynamicObject> adminOrgScopeRefMap = new HashMap<>(reaultScopeObjArr.length);
            for (Object obj : reaultScopeObjArr) {
                // Non-DynamicObject elements of the result are skipped.
                if (obj instanceof DynamicObject) {
                    DynamicObject scopeObj = (DynamicObject)obj;
                    adminOrgScopeRefMap.put(scopeObj.getString(ADMIN_ORG_ID), scopeObj);
                }
            }
            for (DynamicObject dynamicObject : entryEntity) {
                String adminOrgNumber = dynamicObject.getString(ADMIN_ORG_ID);
                DynamicObject scopeObj = adminOrgScopeRefMap.get(adminOrgNumber);
                // Rows with no returned scope keep whatever reference they already had.
                if (scopeObj != null) {
                    dynamicObject.set("allottplscope", scopeObj);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // Add, save, modify, enable and disable run after their operation completes, unlike
            // row removal and refresh, which are intercepted in beforeDoOperation.
            case DONOTHING_ADDADMIN:
                Object allotTplSelectId = this.getModel().getValue(SELECTED_ALLOT_TPL);
                // No picker is opened without a template, since setEntryValue and the checks later
                // need one.
                if (allotTplSelectId == null) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择分配模板", "AllotTplScopeSetPlugin_4",
                            "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                // 打开公司f7，查询可选公司范围
                this.openAdminOrgF7();
                break;
            case DONOTHING_SAVE:
                // 保存操作
                this.saveOperater();
                break;
            case DONOTHING_MODIFY:
                // 修改操作
                this.getView().setEnable(Boolean.TRUE, ENTRY_ENTITY, "adv_add_adminorg", "adv_delete", KEY_DISABLE, KEY_ENABLE);
                this.getView().setVisible(Boolean.TRUE, "save");
                this.getView().setVisible(Boolean.FALSE, BAR_MODIFY);
                break;
            case OP_DISABLE:
                // 禁用操作
                disableOperation(operateKey);
                break;
            case OP_ENABLE:
                // 启用操作
                enableOperation(operateKey);
                break;
            default:
        }
    }

    private void refreshEntry() {
        DynamicObject allotTplSelect = (DynamicObject)this.getModel().getValue(SELECTED_ALLOT_TPL);
        // Without a template there is nothing to reload.
        if (allotTplSelect == null)
            return;
        Long allotTplSelectId = allotTplSelect.getLong("id");
        final AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Deletes all rows and reloads from storage, discarding unsaved edits; the flag reset
        // afterwards keeps the fresh rows from counting as edits.
        model.deleteEntryData(ENTRY_ENTITY);
        loadEntryData(allotTplSelectId);
        this.getView().updateView(ENTRY_ENTITY);
        this.getModel().setDataChanged(false);
    }

    private void saveOperater() {
        Object allotTplSelect = this.getModel().getValue(SELECTED_ALLOT_TPL);
        if (allotTplSelect == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请选择分配模板", "AllotTplScopeSetPlugin_4",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // A failed check leaves the mode params and the changed flag alone, so the user can fix
        // the rows and save again.
        boolean saveAllotTplFlag = this.saveAllotTplData();
        if (!saveAllotTplFlag) {
            return;
        }
        DynamicObject allotTplSelectDyObj = (DynamicObject)allotTplSelect;
        Object allotTplSelectId = allotTplSelectDyObj.getLong("id");
        // Switching 'applyScopeOp' to 'modify' before setControlValue keeps save visible after
        // this save, whatever mode the dialog opened in.
        this.getView().getFormShowParameter().setCustomParam("applyScopeOp", "modify");
        setControlValue(allotTplSelectId);
        // Cleared last, so closing after a successful save does not prompt.
        this.getModel().setDataChanged(false);
    }

    /**
     * 禁用操作
     * 
     * @param operateKey
     */
    private void disableOperation(String operateKey) {
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        // Selected row indexes from the grid; with none selected only a tip is shown.
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择适用范围", "AllotTplScopeSetPlugin_35",
                "swc-hsas-formplugin", new Object[0]));
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Scope ids of the selected rows only; rows never saved contribute whatever their scope
        // reference holds.
        List<Long> scopeIdList = new ArrayList<>(entryEntity.size());
        for (int rowIndex : selectRows) {
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(rowIndex);
            Long scopePkId = dynamicObject.getLong("allottplscope.id");
            scopeIdList.add(scopePkId);
        }
        // A stored status, when present, overrides the row's own value, so a scope already
        // disabled in storage is refused even if the grid still shows it enabled.
        Map<Long, String> scopeIdStatusRefMap = AllotScopeHelper.getScopeIdStatusRefMap(scopeIdList);
        List<String> errorMsgList = new ArrayList<>();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject targetObj = ((DynamicObject)entryEntity.get(selectRows[i]));
            boolean isHistory = targetObj.getBoolean(IS_HISTORY);
            String adminorgNumber = targetObj.getString("adminorg.number");
            String enable = targetObj.getString(ENTRY_ISENABLE);
            Long scopePkId = targetObj.getLong("allottplscope.id");
            String scopeStatus = scopeIdStatusRefMap.get(scopePkId);
            if (StringUtils.isNotEmpty(scopeStatus)) {
                enable = scopeStatus;
            }
            // Checked in order: status "0" is refused, and a historical row with "2" is refused.
            // Otherwise the row is set to "0" in the grid only, and stored on save. Example: a
            // newly picked row shows "2" with isHistory false, so it becomes "0".
            if ("0".equals(enable)) {
                errorMsgList.add(String.format(
                    ResManager.loadKDString("公司编码 %s：已禁用的数据不允许重复禁用！",
                        "AllotTplScopeSetPlugin_23", "swc-hsas-formplugin", new Object[0]),
                    adminorgNumber));
            } else if (isHistory && "2".equals(enable)) {
                errorMsgList.add(String.format(
                    ResManager.loadKDString("公司编码 %s：待启用的的数据不允许禁用！",
                        "AllotTplScopeSetPlugin_24", "swc-hsas-formplugin", new Object[0]),
                    adminorgNumber));
            } else {
                targetObj.set(ENTRY_ISENABLE, "0");
            }
        }
        // Total counts every selected row; showResultMsg derives successes as total minus the
        // number of error messages.
        int total = selectRows.length;
        // 展示提示信息
        showResultMsg(total, errorMsgList, operateKey);
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 启用操作
     * 
     * @param operateKey
     */
    private void enableOperation(String operateKey) {
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择适用范围", "AllotTplScopeSetPlugin_35",
                "swc-hsas-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Four thirds of the row count is passed to Lists.newArrayListWithExpectedSize as a sizing
        // hint; the list still grows as needed.
        int adminorgIdListSize = entryEntity.size() * 4 / 3;
        List<Long> adminorgIdList = Lists.newArrayListWithExpectedSize(adminorgIdListSize);
        List<Long> scopeIdList = new ArrayList<>(entryEntity.size());
        // Unlike disable, ids from every row are collected, not just the selected ones.
        for (DynamicObject obj : entryEntity) {
            adminorgIdList.add(obj.getLong(ADMIN_ORG_ID));
            Long scopePkId = obj.getLong("allottplscope.id");
            scopeIdList.add(scopePkId);
        }
        Map<Long, String> scopeIdStatusRefMap = AllotScopeHelper.getScopeIdStatusRefMap(scopeIdList);
        // A non-null value for a company in this map blocks enabling with the "already has a cost
        // allocation template" message.
        Map<Long, Object> existedOrgMap = AllotScopeHelper.getExistedOrgMap(adminorgIdList);
        List<String> errorMsgList = new ArrayList<>();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject targetObj = ((DynamicObject)entryEntity.get(selectRows[i]));
            boolean isHistory = targetObj.getBoolean(IS_HISTORY);
            String adminorgNumber = targetObj.getString("adminorg.number");
            String enable = targetObj.getString(ENTRY_ISENABLE);
            Long adminorgId = targetObj.getLong(ADMIN_ORG_ID);
            Long scopePkId = targetObj.getLong("allottplscope.id");
            String scopeStatus = scopeIdStatusRefMap.get(scopePkId);
            if (StringUtils.isNotEmpty(scopeStatus)) {
                enable = scopeStatus;
            }
            // Checked in order: "1" is refused, a company found in existedOrgMap is refused, and a
            // historical row at "0" is refused. Otherwise the row is set to "1". Example: a
            // picked, unsaved row disabled earlier in the grid ("0", not historical) can be
            // enabled again.
            if ("1".equals(enable)) {
                errorMsgList.add(String.format(
                    ResManager.loadKDString("公司编码 %s：已启用的数据不允许重复启用！",
                        "AllotTplScopeSetPlugin_18", "swc-hsas-formplugin", new Object[0]),
                    adminorgNumber));
            } else if (existedOrgMap != null && existedOrgMap.get(adminorgId) != null) {
                errorMsgList.add(String.format(
                    ResManager.loadKDString("公司编码 %s：所选公司已有费用分配模板，不允许启用！",
                        "AllotTplScopeSetPlugin_28", "swc-hsas-formplugin", new Object[0]),
                    adminorgNumber));
            } else if (isHistory && "0".equals(enable)) {
                errorMsgList.add(String.format(
                    ResManager.loadKDString("公司编码 %s：已禁用的数据不允许启用",
                        "AllotTplScopeSetPlugin_19", "swc-hsas-formplugin", new Object[0]),
                    adminorgNumber));
            } else {
                targetObj.set(ENTRY_ISENABLE, "1");
            }
        }
        // Total is the selected row count, as in disableOperation.
        int total = selectRows.length;
        // 展示提示信息
        showResultMsg(total, errorMsgList, operateKey);
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * @Description：展示信息
     * @param total
     *            数据总条数
     * @param errorMsgList
     *            错误提示信息
     * @param operateKey
     *            操作类型
     */
    private void showResultMsg(int total, List<String> errorMsgList, String operateKey) {
        // Three outcomes: no errors shows a success toast with the total, and one selected row
        // with an error shows that error alone. Several rows with errors open a result form
        // listing each message. Example: 5 selected and 2 errors give the summary formatted with
        // 5, 3 and 2.
        Map<String, String> contentByOperateKey = getContentByOperateKey(operateKey);
        // A null error list is treated like an empty one.
        if (errorMsgList != null && !errorMsgList.isEmpty()) {
            // 有提示信息显示
            if (total == 1) {
                // 只有单条数据就把错误提示信息直接显示出来
                this.getView().showErrorNotification(errorMsgList.get(0));
            } else {
                // 有多条数据，只显示日志详情
                int fail = errorMsgList.size();
                int success = total - fail;
                String message = String.format(contentByOperateKey.get(operateKey + MESSAGE), total, success, fail);
                // 日志详情
                FormShowParameter parameters =
                    SWCShowFormServiceHelper.getOperationResultParameter(contentByOperateKey.get(operateKey + OPERATE_NAME), message, errorMsgList);
                this.getView().showForm(parameters);
            }
        } else {
            // 没有提示信息显示仅成功提示
            this.getView().showSuccessNotification(
                String.format(contentByOperateKey.get(operateKey + OPERATE_SUCCESS_TIP), total));
        }
    }

    /**
     * 获取提示内容
     * 
     * @param operateKey
     *            操作标识
     * @return 各个提示内容
     */
    private Map<String, String> getContentByOperateKey(String operateKey) {

        // An unknown operation key still yields all three keys, each mapped to an empty string, so
        // later formatting gives empty text rather than a missing entry.
        Map<String, String> contentMap = new HashMap<>();
        String message = "";
        String operateName = "";
        String operateSuccessTip = "";
        switch (operateKey) {
            case "deleteentry":
                message = ResManager.loadKDString("共选择%d条适用公司，%d条删除成功，%d条删除失败",
                    "AllotTplScopeSetPlugin_6", "swc-hsas-formplugin", new Object[0]);
                operateName = ResManager.loadKDString("删除适用公司",
                    "AllotTplScopeSetPlugin_7", "swc-hsas-formplugin", new Object[0]);
                operateSuccessTip = ResManager.loadKDString("成功删除%d家公司",
                    "AllotTplScopeSetPlugin_9", "swc-hsas-formplugin", new Object[0]);
                break;
            case OP_ENABLE:
                message = ResManager.loadKDString("共选择%d条适用公司，%d条启用成功，%d条启用失败",
                    "AllotTplScopeSetPlugin_21", "swc-hsas-formplugin", new Object[0]);
                operateName = ResManager.loadKDString("启用适用公司",
                    "AllotTplScopeSetPlugin_22", "swc-hsas-formplugin", new Object[0]);
                operateSuccessTip = ResManager.loadKDString("成功启用%d家公司",
                    "AllotTplScopeSetPlugin_20", "swc-hsas-formplugin", new Object[0]);
                break;
            case OP_DISABLE:
                message = ResManager.loadKDString("共选择%d条适用公司，%d条禁用成功，%d条禁用失败",
                    "AllotTplScopeSetPlugin_25", "swc-hsas-formplugin", new Object[0]);
                operateName = ResManager.loadKDString("禁用适用公司",
                    "AllotTplScopeSetPlugin_26", "swc-hsas-formplugin", new Object[0]);
                operateSuccessTip = ResManager.loadKDString("成功禁用%d家公司",
                    "AllotTplScopeSetPlugin_27", "swc-hsas-formplugin", new Object[0]);
                break;
            case "donothing_addadmin":
                message = ResManager.loadKDString("共选择%d条适用公司，%d条添加成功，%d条添加失败",
                    "AllotTplScopeSetPlugin_12", "swc-hsas-formplugin", new Object[0]);
                operateName = ResManager.loadKDString("添加适用公司",
                    "AllotTplScopeSetPlugin_13", "swc-hsas-formplugin", new Object[0]);
                operateSuccessTip = ResManager.loadKDString("成功添加%d家公司",
                    "AllotTplScopeSetPlugin_14", "swc-hsas-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        // Keys are the operation key plus a suffix, matching how showResultMsg reads them back.
        contentMap.put(operateKey + MESSAGE, message);
        contentMap.put(operateKey + OPERATE_NAME, operateName);
        contentMap.put(operateKey + OPERATE_SUCCESS_TIP, operateSuccessTip);
        return contentMap;
    }

    /**
     * 移除操作（1.提示我们存在不能被删除的数据 2.这部分数据不能被删除 若选择的数据中存在不能删除的，不能一起删除） 不能删除的数据 历史+启用、历史+停用
     */
    private void checkAllotTplDataByDelete() {
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ENTITY);
        // Selected row indexes come from the grid's entry state; an empty selection only shows a
        // tip.
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作", "AllotTplScopeSetPlugin_5",
                "swc-hsas-formplugin", new Object[0]));
            return;
        }
        if (entryEntity != null && !entryEntity.isEmpty()) {
            // Company id to row index; if the same company sits on two selected rows, only the
            // later index is kept.
            Map<Long, Integer> adminOrgRowMap = new HashMap<>(selectedRows.length);
            DynamicObjectCollection selectedObjRowCol = new DynamicObjectCollection();
            List<Long> scopeIdList = new ArrayList<>(entryEntity.size());
            for (int rowIndex : selectedRows) {
                DynamicObject dynamicObject = (DynamicObject)entryEntity.get(rowIndex);
                Long adminOrgId = dynamicObject.getLong(ADMIN_ORG_ID);
                adminOrgRowMap.put(adminOrgId, rowIndex);
                selectedObjRowCol.add(dynamicObject);
                Long scopePkId = dynamicObject.getLong("allottplscope.id");
                scopeIdList.add(scopePkId);
            }
            Map<Long, String> scopeIdStatusRefMap = AllotScopeHelper.getScopeIdStatusRefMap(scopeIdList);
            List<String> failList = new ArrayList<>();
            // 获取不被删除的集合
            getFailList(selectedObjRowCol, adminOrgRowMap, failList, scopeIdStatusRefMap);
            // 删除
            deleteEntryRow(adminOrgRowMap);
            // Total is all selected rows; the failure count in the summary comes from failList.
            int total = selectedRows.length;
            // 展示提示信息
            showResultMsg(total, failList, OP_DELETEENTRY);
        }
    }

    /**
     * 移除设置行
     * 
     * @param adminOrgRowMap
     */
    private void deleteEntryRow(Map<Long, Integer> adminOrgRowMap) {
        // Empty when every selected row was refused, so nothing is removed.
        if (adminOrgRowMap.isEmpty()) {
            return;
        }
        final AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        int[] deleteArray = null;
        // Row indexes are taken in the map's iteration order and passed to deleteEntryRows in a
        // single call rather than row by row.
        Collection<Integer> deleteCollection = adminOrgRowMap.values();
        if (!deleteCollection.isEmpty()) {
            deleteArray = new int[deleteCollection.size()];
            Iterator<Integer> iterator = deleteCollection.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                Integer rowIndex = iterator.next();
                deleteArray[index++] = rowIndex;
            }
        }
        if (deleteArray != null) {
            model.deleteEntryRows(ENTRY_ENTITY, deleteArray);
        }
    }

    /**
     * 获取不被删除的集合
     * 
     * @param selectedObjRowCol
     *            用户选中的数据，失败的不删除
     * @param adminOrgRowMap
     *            公司id和索引行
     * @param failList
     *            提示信息
     */
    private void getFailList(DynamicObjectCollection selectedObjRowCol, Map<Long, Integer> adminOrgRowMap,
        List<String> failList, Map<Long, String> scopeIdStatusRefMap) {
        // Only historical rows can be refused. The stored status wins over the row value, and "1"
        // or "0" blocks deletion while "2" or any other value allows it. Non-historical rows are
        // always removed.
        for (DynamicObject dynamicObject : selectedObjRowCol) {
            boolean isHistory = dynamicObject.getBoolean(IS_HISTORY);
            Long scopePkId = dynamicObject.getLong("allottplscope.id");
            String scopeStatus = scopeIdStatusRefMap.get(scopePkId);
            // "历史+启用” 或者“历史+停用”，不能被删除
            if (isHistory) {
                String dyObjEnable = dynamicObject.getString(ENTRY_ISENABLE);
                if (StringUtils.isNotEmpty(scopeStatus)) {
                    dyObjEnable = scopeStatus;
                }
                if ("1".equals(dyObjEnable)) {
                    String orgNumber = dynamicObject.getString("adminorg.number");
                    String failMessage = String.format(
                        ResManager.loadKDString("公司编码为 %s 的适用范围业务状态为已启用不能被删除",
                            "AllotTplScopeSetPlugin_8", "swc-hsas-formplugin", new Object[0]),
                        orgNumber);
                    failList.add(failMessage);
                    // 除去不能删除的行
                    Long adminOrgId = dynamicObject.getLong(ADMIN_ORG_ID);
                    adminOrgRowMap.remove(adminOrgId);
                } else if ("0".equals(dyObjEnable)) {
                    String orgNumber = dynamicObject.getString("adminorg.number");
                    String failMessage = String.format(
                        ResManager.loadKDString("公司编码为 %s 的适用范围业务状态为已禁用不能被删除",
                            "AllotTplScopeSetPlugin_10", "swc-hsas-formplugin", new Object[0]),
                        orgNumber);
                    failList.add(failMessage);
                    // 除去不能删除的行
                    Long adminOrgId = dynamicObject.getLong(ADMIN_ORG_ID);
                    adminOrgRowMap.remove(adminOrgId);
                }
            }
        }
    }

    /**
     * 打开公司F7，排除分录中已有的公司
     */
    private void openAdminOrgF7() {
        // Companies already in the grid are excluded unless their stored scope is disabled, so a
        // disabled company can be picked again.
        List<Long> billIds = this.getEntryAdminOrgIds();
        QFilter filter = null;
        // With no ids, no exclusion filter is built and openF7 adds nothing from the caller.
        if (billIds != null && !billIds.isEmpty()) {
            filter = new QFilter("id", "not in", billIds);
        }

        this.openF7(HBSS_ADMINORG, true, HBSS_ADMINORG, filter);
    }

    private List<Long> getEntryAdminOrgIds() {
        List<Long> billIds = new ArrayList<>();
        DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject dynamicObject : coll) {
            // 适用范围已禁用的公司可再次选择
            DynamicObject scopeDyObj = dynamicObject.getDynamicObject("allottplscope");
            // Rows with no scope reference, such as picked but unsaved ones, are still excluded
            // from the picker.
            if (null != scopeDyObj) {
                String enable = scopeDyObj.getString("enable");
                if ("0".equals(enable)) {
                    continue;
                }
            }
            long adminorgId = dynamicObject.getLong(ADMIN_ORG_ID);
            // The contains check keeps each id once even if a company appears on several rows.
            if (!billIds.contains(adminorgId)) {
                billIds.add(adminorgId);
            }
        }
        return billIds;
    }

    private void openF7(String formId, boolean isMultiSelect, String actionId, QFilter paramFilter) {
        ListShowParameter showParam = ShowFormHelper.createShowListForm(formId, isMultiSelect);
        // Permissions are looked up for the logged-in user.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(userId);
        QFilter qFilter = null;
        // Users without all-org permission see only the companies returned by the permission
        // service call; users with it get no id restriction.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            Set<Long> adminOrgSet = (Set<Long>)SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSPermService",
                "getAdminOrgSetByPermItem", new Object[] {userId, "/UHMBBGZQ65X", "hsas_caltablelist",
                    "47150e89000000ac", Boolean.TRUE});
            qFilter = new QFilter("id", "in", adminOrgSet);
        }
        // Either way only records whose enable field is "1" are listed.
        if (null == qFilter) {
            qFilter = new QFilter("enable", "=", "1");
        } else {
            QFilter statusFilter = new QFilter("enable", "=", "1");
            qFilter.and(statusFilter);
        }

        // 限定行政组织类型
        List<Long> adminOrgTypeIdList = new ArrayList<>();
        adminOrgTypeIdList.add(1010L);
        adminOrgTypeIdList.add(1020L);
        adminOrgTypeIdList.add(1030L);
        // Only the three admin-org type ids listed above are offered.
        qFilter.and("adminorgtype.id", "in", adminOrgTypeIdList);
        // The caller's exclusion filter is ANDed last onto the permission, status and type
        // conditions.
        if (paramFilter != null) {
            qFilter.and(paramFilter);
        }
        showParam.getListFilterParameter().setFilter(qFilter);
        // actionId becomes the close callback id, which closedCallBack compares with
        // HBSS_ADMINORG.
        showParam.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(showParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HBSS_ADMINORG.equals(actionId)) {
            // Return data is the picker's selected rows; null or empty, as when the picker is
            // closed without a choice, does nothing.
            ListSelectedRowCollection selectedCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if ((null != selectedCollection) && (!selectedCollection.isEmpty())) {
                Object[] primaryKeyValues = selectedCollection.getPrimaryKeyValues();
                // checkAdminOrgTplSet splits the picks into addable ids and messages for companies
                // already bound to a template.
                Map<String, Object> checkedMap = checkAdminOrgTplSet(primaryKeyValues);
                List<String> failList = (List<String>)checkedMap.get("failMessageList");
                List<Long> checkedAdminOrgList = (List<Long>)checkedMap.get("checkedAdminOrg");
                // 所选公司均不可添加时，只提示第一条失败信息
                if(primaryKeyValues.length >= 1 && checkedAdminOrgList.size() == 0) {
                	this.getView().showErrorNotification(failList.get(0));
                	return;
                }
                int total = primaryKeyValues.length;
                // Example: 4 picked with 1 bound elsewhere gives a result form reporting 4, 3 and
                // 1; the 3 ids then go to setEntryValue, which can drop more that the user lacks
                // permission for.
                showResultMsg(total, failList, DONOTHING_ADDADMIN);
                Object[] checkedAdminOrg = checkedAdminOrgList.toArray();
                setEntryValue(checkedAdminOrg);
            }
        }
    }

    /**
     * 判断是否绑定了分配模板
     * 
     * @param primaryKeyValues
     * @return
     */
    private Map<String, Object> checkAdminOrgTplSet(Object[] primaryKeyValues) {
        SWCDataServiceHelper adminOrgServiceHelper = new SWCDataServiceHelper(HBSS_ADMINORG);
        // Loads the picked companies so their name and number can appear in failure messages.
        DynamicObject[] adminOrgDyObjs = adminOrgServiceHelper.query(primaryKeyValues);
        List<Long> idList = new ArrayList<>();
        List<String> failMessageList = new ArrayList<>();
        // 已绑定分配模板的公司
        Map<Long, String> adminOrgRefAllotTplNumberMap =
            AllotScopeHelper.getAdminOrgRefAllotTplNumberMap(primaryKeyValues);
        for (DynamicObject dynamicObject : adminOrgDyObjs) {
            long adminOrgId = dynamicObject.getLong("id");
            // 公司已绑定分配模板，添加失败,提示xx公司已备分配模板xx
            String allotTplNumber = adminOrgRefAllotTplNumberMap.get(adminOrgId);
            if (allotTplNumber == null) {
                idList.add(adminOrgId);
            } else {
                String failMessage = String.format(
                    ResManager.loadKDString("%s（%s）已有分配模板（%s），无法再次添加",
                        "AllotTplScopeSetPlugin_29", "swc-hsas-formplugin", new Object[0]),
                    dynamicObject.getString("name"), dynamicObject.getString("number"), allotTplNumber);
                failMessageList.add(failMessage);
            }
        }
        // Keys 'checkedAdminOrg' (List<Long>) and 'failMessageList' (List<String>) are read by
        // closedCallBack with unchecked casts, so the names and types must match there.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("checkedAdminOrg", idList);
        resultMap.put("failMessageList", failMessageList);
        return resultMap;
    }

    /**
     * 按照模板展示适用公司分录
     * 
     * @param adminOrgPrimaryKeys
     */
    private void setEntryValue(Object[] adminOrgPrimaryKeys) {
        // 设置分配模板、适用公司、公司全称、适用范围、状态、创建人、创建时间、是否历史数据
        final AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // The fields added below fix the order of the values in each addRow call.
        final TableValueSetter setter = new TableValueSetter(new String[] {});
        setter.addField("allottpl");
        setter.addField("adminorg");
        setter.addField("fullname");
        setter.addField("allottplscope");
        setter.addField(ENTRY_ISENABLE);
        setter.addField("creator");
        setter.addField("createtime");
        setter.addField(IS_HISTORY);
        //当前登录用户id
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Same permission lookup as in openF7, but here it runs for every user, so only ids in
        // this set survive the filter below.
        Set<Long> adminOrgSet = (Set<Long>)SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSPermService",
            "getAdminOrgSetByPermItem",
            new Object[] {userId, "/UHMBBGZQ65X", "hsas_caltablelist", "47150e89000000ac", Boolean.TRUE});
        // 所选公司中有权限的公司
        List<Long> collectId = adminOrgSet.stream().filter(item -> {
            // Keeps permitted ids that equal one of the given keys; Long.equals matches only Long
            // keys. Example: permitted {1, 2, 3} and keys {2, 4} give [2].
            for (int i = 0; i < adminOrgPrimaryKeys.length; i++) {
                Object adminOrgPrimaryKey = adminOrgPrimaryKeys[i];
                if (item.equals(adminOrgPrimaryKey)) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());

        DynamicObject[] adminOrgDyObjs = AllotScopeHelper.getAdminOrgObjArr(collectId);
        // Init mode suppresses change events while rows are built and inserted.
        model.beginInit();
        List<Long> orgIdList = new ArrayList<>(adminOrgDyObjs.length);
        for (DynamicObject dynamicObject : adminOrgDyObjs) {
            Long orgId = dynamicObject.getLong("id");
            orgIdList.add(orgId);
        }
        // A template must be selected here, since getLong is called on it directly.
        DynamicObject allotTpl = (DynamicObject)this.getModel().getValue(SELECTED_ALLOT_TPL);
        Long allotTplId = allotTpl.getLong("id");
        Map<Long, DynamicObject> orgIdScopeMap = AllotScopeHelper.getOrgIdScopeMap(allotTpl, orgIdList);
        // Rows are built from this full-name map, so a company with no entry gets no row, and row
        // order follows the map's iteration.
        Map<Long, String> orgIdFullNameMap = (Map<Long, String>)SWCMServiceUtils.invokeHRMPService("haos", "IHAOSService",
            "getFullNameByOrgIdList", new Object[] {orgIdList});
        for (Map.Entry<Long, String> entry : orgIdFullNameMap.entrySet()) {
            Long orgId = entry.getKey();
            String fullName = entry.getValue();
            DynamicObject allotTplScope = orgIdScopeMap.get(orgId);
            // No stored scope, or a disabled one, gives a fresh row with scope 0, status "2", the
            // current user and time, not historical. Otherwise the row takes the stored scope's
            // id, status, creator name and time, and is marked historical.
            if (allotTplScope == null || "0".equals(allotTplScope.getString("enable"))) {
                //待启用
                setter.addRow(new Object[] {allotTplId, orgId, fullName, 0, "2",
                    RequestContext.get().getUserName(), new Date(), Boolean.FALSE});

            } else {
                setter.addRow(new Object[] {allotTplId, orgId, fullName, allotTplScope.getLong("id"),
                    allotTplScope.getString("enable"), allotTplScope.getString("creator.name"),
                    allotTplScope.getDate("createtime"), Boolean.TRUE});
            }
        }
        // All rows are created in one batch, then the grid is refreshed before init mode ends.
        model.batchCreateNewEntryRow(ENTRY_ENTITY, setter);
        this.getView().updateView(ENTRY_ENTITY);
        model.endInit();

    }
}
