/*
 * Shows one stored on-hold record for a person and lets the user edit it, add or remove rows, and
 * save or submit it. The form has two grids: calculation-table rows ("caltableentry") and
 * salary-file rows ("salaryentry"). On open it checks the function permission, loads the record
 * named by the "onHoldId" custom parameter into one grid, and fills the shared date, remark and
 * attachment fields; the page then stays read-only until the modify operation. Toolbar operations
 * and popup-list callbacks add or delete rows and recompute which cells and buttons are enabled;
 * save and submit pass both grids and the shared fields to OnHoldDetailService. Deleted on-hold
 * ids are kept in an app cache keyed by page id, and deleted calc table ids in the page cache;
 * both are cleared when the page closes or is released.
 */
package kd.swc.hsas.formplugin.web.onhold;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsas.business.onhold.service.OnHoldDetailService;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCCurrencyType;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 停缓发单据详情
 */
public class OnHoldDetailEdit extends  SWCDataBaseEdit implements HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Callback id used for the unsaved-changes prompt raised in beforeClosed; confirmCallBack
     * matches on it to close the page without saving.
     */
    private static final String CALLBACK_CLOSE = "confirm_callback_close";

    /**
     * Runs before the form is built. It turns on timer-elapsed listening for the form. If the user
     * lacks the function permission for this form id, it cancels the open and shows a localized
     * message instead.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        showParameter.setListentimerElapsed(true);
        // The form id from the show parameter is the only input that varies here; the app id and
        // permission item id passed below are fixed.
        if (!checkFunctionPermission(showParameter.getFormId())) {
            e.setCancel(true);
            String msg =
                String.format(ResManager.loadKDString("无\"停缓发详情\"查看操作权限，请联系管理员。", "OnHoldDetailEdit_19",
                        "swc-hsas-formplugin", new Object[0]));
            e.setCancelMessage(msg);
        }
    }

    /**
     * 判断是否具有该功能点的操作权限
     * @param formId formId
     * @return boolean
     */
    private boolean checkFunctionPermission(String formId) {
        // The request context holds the user id as a string, so it is parsed into a long here; a
        // non-numeric value would throw NumberFormatException.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The permission helper gives its answer for this user, the fixed app and item ids, and
        // the form id, and that answer is returned unchanged.
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", formId, "47150e89000000ac");
        return permFlag;
    }

    /**
     * After binding, fills the grids and shared fields, then clears the changed flag.
     * setPublicFieldVal writes through setValue, so without this reset the freshly loaded page
     * would count as edited, and beforeClosed would ask for confirmation straight away.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 显示内容
        showContent();

        // 重置单据数据变更标志，而又不提示被认为是数据更改
        this.getModel().setDataChanged(false);
    }

    /**
     * Closing is stopped only while the model reports changes. In that case a confirm box is shown
     * whose Cancel button reads "back to editing" and whose Yes button reads "exit directly"; the
     * reply comes back through confirmCallBack under CALLBACK_CLOSE.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 判断数据是否被更改
        boolean dataChanged = this.getModel().getDataChanged();
        if (dataChanged) {
            // Cancelling keeps the page open. The close is invoked again from confirmCallBack only
            // after the user picks Yes, and the changed flag is cleared first.
            e.setCancel(true);
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回编辑", "OnHoldDetailEdit_15", "swc-hsas-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("直接退出", "OnHoldDetailEdit_16", "swc-hsas-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n"
                    + "若不保存，将丢失这些更改。", "OnHoldDetailEdit_17", "swc-hsas-formplugin", new Object[0]);
            // The model's own summary of what changed is shown as the detail text under the
            // confirm message.
            String changeDesc = this.getModel().getChangeDesc();
            this.getView().showConfirm(msg, changeDesc, options, ConfirmTypes.Default,
                new ConfirmCallBackListener(CALLBACK_CLOSE), btnNameMaps);
        }
    }

    /**
     * Reads the person and record ids from the show parameters, shows the person preview, and
     * loads the record. The record fills only one grid: the calc table grid when it has a calc
     * table id, otherwise the salary file grid.
     */
    private void showContent() {
        Object personIdObj = this.getView().getFormShowParameter().getCustomParam("personId");
        Object onHoldId = this.getView().getFormShowParameter().getCustomParam("onHoldId");
        // The custom parameter must be a Long or null; any other boxed type makes this cast throw
        // ClassCastException.
        Long personId = (Long)personIdObj;
        // 设置提示
        OnHoldBillHelper.showOnholdPreviewPage(personId, this.getView());
        // A null result means the record is gone. Then only an error notification is shown, and
        // the grids, shared fields and buttons keep their bound state.
        DynamicObject onHold = OnHoldBillHelper.queryOnHoldById(onHoldId);
        if (onHold != null) {
            String caltableid = onHold.getString("caltableid");
            // The branch is chosen by whether caltableid is empty. For example, a record with
            // caltableid "123" fills caltableentry, while a record with an empty caltableid fills
            // salaryentry.
            if (!SWCStringUtils.isEmpty(caltableid)) {
                // 核算名单ID非空，显示核算任务停缓发详情
                setCalTableInfoEntryValue(onHold);
            } else {
                // 核算名单ID为空，表明为档案停缓发，显示档案停缓发详情
                setSalaryInfoEntryValue(onHold);
            }
            // 设置公共字段值
            setPublicFieldVal(onHold);
            // 设置单据中可见按钮
            this.getView().setVisible(false, "save", "caltablenewentry", "caltabledeleteentry", "salaryfilenewentry",
                    "salaryfiledeleteentry");
            // The page opens read-only: save and the row add/delete buttons are hidden, and the
            // shared fields and both delete buttons are disabled. doModifyOperate undoes this, and
            // updateEditStatus then decides each delete button's state.
            this.getView().setEnable(false, "releasedate", "remark", "attachment", "caltabledeleteentry","salaryfiledeleteentry");
            // 根据状态进行是否可见按钮
            int onHoldStatus = onHold.getInt("status");
            // Any status whose code is greater than the release status code hides modify and
            // submit, so such a record cannot be edited from this page.
            if (onHoldStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                this.getView().setVisible(false, "onholdmodify", "submit");
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了", "OnHoldDetailEdit_18",
                    "swc-hsas-formplugin",new Object[0]));
        }
    }

    /**
     * Every property change is forwarded to setEditStatus, which reacts only to the two on-hold
     * checkboxes and ignores all other fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 字段控制模块
        String fieldKey = e.getProperty().getName();
        this.setEditStatus(fieldKey);
    }

    /**
     * Routes toolbar operations by operate key. The person id from the show parameter is used only
     * by the two popup-list openers. The delete cases recompute edit status after removing rows,
     * so the row locks and the delete button match the rows that remain.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        Object personIdObj = this.getView().getFormShowParameter().getCustomParam("personId");
        Long personId = (Long)personIdObj;
        // A switch on a String throws NullPointerException for a null key. Keys that are not
        // listed fall to default and do nothing.
        switch (operateKey) {
            // 工具条保存
            case "donothing_save":
                confirmOperate(true);
                break;
            // 工具条提交
            case "donothing_formsubmit":
                confirmOperate(false);
                break;
            // 修改
            case "donothing_modify":
                doModifyOperate();
                break;
            // 核算任务新增行
            case "donothing_calnewentry":
                openCaltableListF7(personId);
                break;
            // 停发档案新增行
            case "donothing_salaryfilenewentry":
                openSalaryfileListF7(personId);
                break;
            // 核算任务删除行
            case "caltable_deleteentry":
                delCaltableEntryRow();
                // Recomputed after the delete so that, if no deletable calc table row is left, the
                // calc table delete button is disabled.
                updateEditStatus("caltable");
                break;
            // 档案删除行
            case "salaryfile_deleteentry":
                delSalaryEntryRow();
                updateEditStatus("salary");
                break;
            default:
                    break;
        }
    }

    /**
     * 核算任务行删除
     */
    private void delCaltableEntryRow() {
        // Takes the grid's selected row indexes. With no selection it shows a tip and stops.
        // getDelIndexArr splits the selection into deletable row indexes and error messages, only
        // the deletable rows are removed, and the helper then reports the outcome.
        EntryGrid entryGrid = this.getControl("caltableentry");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作", "OnHoldDetailEdit_0",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        List<String> errorMsgList = new ArrayList<>(selectedRows.length);
        // errorMsgList is filled inside getDelIndexArr, which also updates both caches before any
        // row is deleted.
        int[] delIndexArr = getDelIndexArr(selectedRows, errorMsgList);
        getModel().deleteEntryRows("caltableentry", delIndexArr);
        // 删除后展示结果信息
        int totalCount = selectedRows.length;
        OnHoldDetailHelper.showDetailResultMsg(totalCount, errorMsgList, "caltable_deleteentry", this.getView());
    }

    /**
     * 获取核算任务删除的行数
     * @param selectedRows 选择行数
     * @param errorMsgList 删除错误消息列表
     */
    private int[] getDelIndexArr(int[] selectedRows, List<String> errorMsgList) {
        // Decides which selected calc table rows may be deleted. Stored on-hold states are looked
        // up in one batch for the selected calc table ids. Each allowed row contributes its index,
        // adds its calc table id to the page-cache deleted list, and, when it has a real on-hold
        // id, adds that id to the page's app-cache array. Both caches are written back before the
        // indexes are returned.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("caltableentry");
        List<DynamicObject> selectedOnHoldList = new ArrayList<>(selectedRows.length);
        List<String> caltableIdList = new ArrayList<>(selectedRows.length);
        for (int selectedRow : selectedRows) {
            // Selected row indexes address the entry collection directly, so the row objects and
            // their calc table ids are collected in selection order.
            selectedOnHoldList.add(entryEntity.get(selectedRow));
            caltableIdList.add(((DynamicObject)entryEntity.get(selectedRow))
                    .getString("caltableinfo.id"));
        }
        int selectedOnHoldListSize = selectedOnHoldList.size();
        List<Integer> delIndexList = new ArrayList<>(selectedOnHoldListSize);
        // This app cache is shared under one name; keying by the page id keeps each page's array
        // of deleted on-hold ids separate. delSalaryEntryRow and clearCacheInfo use the same name
        // and key.
        ISWCAppCache appCache = SWCAppCache.get("delonholdId_appcache");
        String pageId = this.getView().getPageId();
        JSONArray delOnHoldIdArr = (JSONArray)appCache.get(pageId, JSONArray.class);
        if (delOnHoldIdArr == null) {
            delOnHoldIdArr = new JSONArray();
        }
        // Returns, per calc table id, the on-hold record held in storage. Calc table ids with no
        // stored record are absent, and those rows keep the status held in the grid.
        Map<String, DynamicObject> onHoldCaltableMap = OnHoldBillHelper.queryOnholdedCaltableMap(caltableIdList);
        // 从缓存获取已删除的核算名单ID
        List<Object> caltableDeledIdList = getCaltableDeledIdListFromCache();
        for (DynamicObject onHold : selectedOnHoldList) {
            // 获取核算任务停缓发状态
            int caltableStatus = onHold.getInt("caltablestatus");
            String caltableId = onHold.getString("caltableinfo.id");
            DynamicObject caltableOnHoldDb = onHoldCaltableMap.get(caltableId);
            // When a stored record exists, its status replaces the grid value, so a row whose
            // status changed in storage since loading is judged by the stored status.
            if (!SWCObjectUtils.isEmpty(caltableOnHoldDb)) {
                caltableStatus = caltableOnHoldDb.getInt("status");
            }
            // Rows whose status code is greater than the release code are refused. The message
            // gives the salary file number, the calc task number and the status description.
            if (caltableStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                String salaryfileNumber = onHold.getString("caltableinfo.salaryfilev.number");
                String caltaskNumber = onHold.getString("caltableinfo.caltask.number");
                String onHoldStatusDec = OnHoldStatusEnum.getDesc(caltableStatus);
                // 不可删除的数据，记录删除失败信息
                errorMsgList.add(String.format(ResManager.loadKDString("档案编号：%s，核算任务编号：%s已%s，无法删除停缓发。", "OnHoldDetailEdit_1",
                                "swc-hsas-formplugin", new Object[0]),
                        salaryfileNumber, caltaskNumber, onHoldStatusDec));
            } else {
                // 添加entry删除行索引
                Integer delIndex = onHold.getInt("seq") - 1;
                // seq is 1-based while grid indexes are 0-based, so a row with seq 3 is deleted at
                // index 2.
                delIndexList.add(delIndex);
                // 待删除的停发明细ID
                String onHoldId = onHold.getString("caltableonhold");
                // 被删除的数据放进去，再次查询时候还要查出来，保证list始终包含该数据
                caltableDeledIdList.add(caltableId);
                // Ids equal to "0" are not added to the array. Rows added from the calc table list
                // do not set caltableonhold, so only rows that came from a stored record
                // contribute ids here.
                if (!SWCStringUtils.equals("0", onHoldId)) {
                    delOnHoldIdArr.add(onHoldId);
                }
            }
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The deleted calc table ids are stored so openCaltableListF7 lets those rows be picked
        // again; addCaltableUpdateEntry removes ids again once they are added back.
        pageCache.put("caltableDeledIdList", caltableDeledIdList);
        appCache.put(pageId, delOnHoldIdArr);
        // The indexes are converted in the order the rows were selected, and that array is what
        // deleteEntryRows receives.
        int[] delIndexArr = OnHoldDetailHelper.integerListToArray(delIndexList);
        return delIndexArr;
    }

    /**
     * 从缓存中获取被删行的caltableId
     */
    private List<Object> getCaltableDeledIdListFromCache() {
        // Returns the page-cache list of deleted calc table ids, or a new empty list when none is
        // cached. Callers that change the list write it back with put; changing the returned list
        // alone does not update the cache.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        List<Object> caltableDeledIdList = (List<Object>)pageCache.get("caltableDeledIdList", List.class);
        if (caltableDeledIdList == null) {
            caltableDeledIdList = new ArrayList<>(10);
        }
        return caltableDeledIdList;
    }

    /**
     * 档案行删除
     */
    private void delSalaryEntryRow() {
        // Same flow as the calc table delete, with the rule inverted: rows whose salaryfilestatus
        // is on hold, to pay or stop pay are refused, and every other row is deleted. There is no
        // stored-status lookup here, and only the app-cache id array is updated, not the
        // page-cache list.
        EntryGrid entryGrid = this.getControl("salaryentry");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作", "OnHoldDetailEdit_0",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("salaryentry");
        List<DynamicObject> selectedOnHoldList = new ArrayList<>(selectedRows.length);
        for (int selectedRow : selectedRows) {
            selectedOnHoldList.add(entryEntity.get(selectedRow));
        }
        int selectedOnHoldListSize = selectedOnHoldList.size();
        List<String> errorMsgList = new ArrayList<>(selectedOnHoldListSize);
        List<Integer> delIndexList = new ArrayList<>(selectedOnHoldListSize);
        // Uses the same app cache and page-id key as getDelIndexArr, so ids deleted from either
        // grid end up in one array for this page.
        ISWCAppCache appCache = SWCAppCache.get("delonholdId_appcache");
        String pageId = this.getView().getPageId();
        JSONArray delOnHoldIdArr = (JSONArray)appCache.get(pageId, JSONArray.class);
        if (delOnHoldIdArr == null) {
            delOnHoldIdArr = new JSONArray(10);
        }
        // The local name says caltable, but the value is the salary file row's own status taken
        // from the grid.
        for (DynamicObject onHold : selectedOnHoldList) {
            int caltableStatus = onHold.getInt("salaryfilestatus");
            // 档案停缓发不等于停缓发时的删除操作
            if (caltableStatus != OnHoldStatusEnum.STATUS_ONHOLD.getCode()
                    && caltableStatus != OnHoldStatusEnum.STATUS_TOPAY.getCode()
                    && caltableStatus != OnHoldStatusEnum.STATUS_STOPPAY.getCode()) {
                // Same 1-based to 0-based mapping as the calc table rows: seq 1 is index 0.
                Integer delIndex = onHold.getInt("seq") - 1;
                delIndexList.add(delIndex);
                String onHoldId = onHold.getString("salaryfileonhold");
                if (!SWCStringUtils.equals("0", onHoldId)) {
                    delOnHoldIdArr.add(onHoldId);
                }
            } else {
                String salaryfileNumber = onHold.getString("salaryfileinfo.number");
                String onHoldStatusDec = OnHoldStatusEnum.getDesc(caltableStatus);
                errorMsgList.add(String.format(ResManager.loadKDString("档案编号：%s已%s，无法删除停缓发。",
                        "OnHoldDetailEdit_2",
                        "swc-hsas-formplugin", new Object[0]), salaryfileNumber, onHoldStatusDec));
            }
        }
        // The id array is cached before the rows are removed.
        appCache.put(pageId, delOnHoldIdArr);
        int[] delIndexArr = OnHoldDetailHelper.integerListToArray(delIndexList);
        // Only the permitted indexes are removed. If every selected row was refused, the array is
        // empty and no row is deleted.
        getModel().deleteEntryRows("salaryentry", delIndexArr);
        int totalCount = selectedRows.length;
        OnHoldDetailHelper.showDetailResultMsg(totalCount, errorMsgList, "salaryfile_deleteentry", this.getView());
    }

    /**
     * 保存或生效前校验是否存在未停缓发的数据
     * @param isSave isSave
     */
    private void confirmOperate(boolean isSave) {
        // Merges both grids into one collection so the helper can build a single pre-save notice.
        // A non-empty notice leads to a confirm box whose callback id depends on save versus
        // submit, and confirmCallBack then finishes the action. An empty notice runs the save or
        // submit at once.
        DynamicObjectCollection caltableEntity = getModel().getEntryEntity("caltableentry");
        DynamicObjectCollection salaryEntity = getModel().getEntryEntity("salaryentry");
        // This merged collection is used only for the notice check; save and submit read the two
        // grids again through getCurrentEntityOnHoldInfoMap.
        DynamicObjectCollection onHoldInfo = new DynamicObjectCollection();
        onHoldInfo.addAll(caltableEntity);
        onHoldInfo.addAll(salaryEntity);
        // 获取保存前提示信息
        String tipsBeforeSave = OnHoldDetailHelper.getTipMsgBeforeSave(onHoldInfo);
        // The helper's return value decides the path: any non-empty text means some rows are not
        // on hold, and the user must confirm.
        if (!SWCStringUtils.isEmpty(tipsBeforeSave)) {
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("取消", "OnHoldDetailEdit_10", "swc-hsas-formplugin",
                            new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确认", "OnHoldDetailEdit_11", "swc-hsas-formplugin",
                            new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String save = ResManager.loadKDString("保存", "OnHoldDetailEdit_12", "swc-hsas-formplugin",
                    new Object[0]);
            String effect = ResManager.loadKDString("生效", "OnHoldDetailEdit_13", "swc-hsas-formplugin",
                    new Object[0]);
            String msg =
                    String.format(ResManager.loadKDString("您正在进行批量%s操作，操作中存在未停缓发的核算任务/发薪档案，确认是否继续？",
                            "OnHoldDetailEdit_14",
                            "swc-hsas-formplugin", new Object[0]), isSave ? save : effect);
            // The same message template names either the save or the effect action, and the
            // matching callback id ("save_confirm_callback" or "submit_confirm_callback") routes
            // the Yes reply.
            this.getView().showConfirm(msg, tipsBeforeSave, options, ConfirmTypes.Default,
                    isSave ? new ConfirmCallBackListener("save_confirm_callback")
                            : new ConfirmCallBackListener("submit_confirm_callback"),
                    btnNameMaps);
        } else {
            if (isSave) {
                this.saveOnHoldInfo();
            } else {
                this.submitOnHoldInfo();
            }
        }
    }

    /**
     * 保存信息
     */
    private void saveOnHoldInfo() {
        // 停缓发档案，停缓发核算任务和停缓发信息model
        Map<String, DynamicObjectCollection> currentEntityOnHoldInfoMap = this.getCurrentEntityOnHoldInfoMap();
        // 获取公共字段值map
        Map<String, Object> publicFieldValMap = getPublicFieldVal();
        // 保存信息
        OnHoldDetailService onHoldDetailService = new OnHoldDetailService(this.getView().getPageId());
        // The service is built with this page's id and receives both grids, keyed "salaryfileList"
        // and "caltableList", plus the shared field map. Its result map is handed to the helper
        // under the save key to show the outcome.
        Map<String, Object> resultMap = onHoldDetailService.saveOnHold(currentEntityOnHoldInfoMap, publicFieldValMap);
        // 展示信息
        OnHoldDetailHelper.showDetailResultMsg(resultMap, "donothing_save", this.getView());
        // 刷新页面
        this.getView().updateView("caltableentry");
        // After saving, both grids are redrawn and their edit status recomputed. The changed flag
        // is then cleared so closing right after a save does not prompt.
        this.getView().updateView("salaryentry");
        updateEditStatus("caltable");
        updateEditStatus("salary");
        // 重置单据数据变更标志
        this.getModel().setDataChanged(false);
    }

    /**
     * 提交停发信息
     */
    private void submitOnHoldInfo() {
        // 获取停发信息
        Map<String, DynamicObjectCollection> currentEntityOnHoldInfoMap = this.getCurrentEntityOnHoldInfoMap();
        // 获取公共字段值map
        Map<String, Object> publicFieldValMap = getPublicFieldVal();
        // 提交停发
        OnHoldDetailService onHoldDetailService = new OnHoldDetailService(this.getView().getPageId());
        // Follows the same steps as saveOnHoldInfo, except that the service's submit method is
        // called and the result is reported under the form-submit key.
        Map<String, Object> resultMap = onHoldDetailService.submitOnHold(currentEntityOnHoldInfoMap, publicFieldValMap);
        // 展示信息
        OnHoldDetailHelper.showDetailResultMsg(resultMap, "donothing_formsubmit", this.getView());
        // 刷新页面
        this.getView().updateView("caltableentry");
        this.getView().updateView("salaryentry");
        updateEditStatus("caltable");
        updateEditStatus("salary");
        // 重置单据数据变更标志
        this.getModel().setDataChanged(false);
    }

    /**
     * Acts only on the Yes reply for each known callback id; any other reply, or any unknown id,
     * does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = (String)event.getCallBackId();
        switch (callBackId) {
            // 停缓发保存回调
            case ("save_confirm_callback") :
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    saveOnHoldInfo();
                }
                break;
            // 停缓发提交回调
            case ("submit_confirm_callback") :
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    submitOnHoldInfo();
                }
                break;
            // 数据变更，当出现保存警告弹框时的回调
            case (CALLBACK_CLOSE) :
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    // The changed flag is cleared before the close is invoked; otherwise
                    // beforeClosed would cancel the close again and reopen the same prompt.
                    this.getModel().setDataChanged(false);
                    clearCacheInfo();
                    this.getView().invokeOperation("close");
                }
                break;
                default:
                    break;
        }
    }

    /**
     * The action ids are the popup list form ids passed to CloseCallBack in the two openers. The
     * picked rows are appended, then that grid's edit status is recomputed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // f7弹出框回调
        switch (actionId) {
            // 核算任务F7回调
            case ("hsas_onholdcaltablef7") :
                // Appends the picked calc tables. The following recompute enables the checkbox and
                // reason on new rows whose status is not one of the three locked statuses.
                addCaltableUpdateEntry(closedCallBackEvent);
                updateEditStatus("caltable");
                break;
            // 档案F7回调
            case ("hsas_onholdsalaryfilef7") :
                addSalaryUpdateEntry(closedCallBackEvent);
                updateEditStatus("salary");
                break;
                default:
                    break;
        }
    }

    /**
     * 修改按钮
     */
    private void doModifyOperate() {
        // Switches the page into edit mode: the modify button is hidden, save and the row
        // add/delete buttons are shown, and the shared fields are enabled.
        this.getView().setVisible(false, "onholdmodify");
        // 设置单据中按钮可见: save，caltablenewentry，caltabledeleteentry
        this.getView().setVisible(true, "save", "caltablenewentry", "caltabledeleteentry", "salaryfilenewentry",
                "salaryfiledeleteentry");
        // The delete buttons are not enabled here. updateEditStatus enables each one only when its
        // grid has at least one row outside the on hold, to pay and stop pay statuses.
        this.getView().setEnable(true, "releasedate", "remark", "attachment");
        // 刷新核算任务及档案条目的可编辑状态
        updateEditStatus("caltable");
        updateEditStatus("salary");
    }

    /**
     * 核算任务停缓发
     * @param closedCallBackEvent closedCallBackEvent
     */
    private void addCaltableUpdateEntry(ClosedCallBackEvent closedCallBackEvent) {
        // The popup list returns its selected rows. Null or empty data returns without any change.
        ListSelectedRowCollection selectedCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if (selectedCollection == null || selectedCollection.isEmpty()) {
            return;
        }
        Object[] primaryKeyValues = selectedCollection.getPrimaryKeyValues();
        // 更新缓存中被删除的数据Id
        List<String> pkIds = OnHoldDetailHelper.changeToList(primaryKeyValues);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        List<Object> caltableDeledIdList = getCaltableDeledIdListFromCache();
        // Ids picked again are dropped from the deleted list, so they are excluded from the next
        // popup list again once they are back in the grid.
        caltableDeledIdList.removeAll(pkIds);
        pageCache.put("caltableDeledIdList", caltableDeledIdList);
        DynamicObject[] caltableArr = OnHoldBillHelper.queryCaltableArrByIds(primaryKeyValues);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // The cache has already been updated by this point, even when the query finds no calc
        // tables and the method returns without adding rows.
        if (caltableArr == null || caltableArr.length < 1) {
            return;
        }
        // The new rows are created, and the grid redrawn, between beginInit and endInit.
        model.beginInit();
        // 批量创建实体
        TableValueSetter setter = new TableValueSetter();
        setter.addField("caltableinfo");
        setter.addField("caltableonholdstatus");
        setter.addField("empgroup");
        setter.addField("caltaskstartdate");
        setter.addField("caltaskenddate");
        setter.addField("caltablephoneno");
        setter.addField("calpayoutitem");
        setter.addField("caltableamount");
        setter.addField("caltablecalamount");
        setter.addField("caltableoriamount");
        setter.addField("caltablecalcurrency");
        setter.addField("caltableoricurrency");
        setter.addField("payrolldate");
        setter.addField("calcount");
        // The phone number comes from the show parameters, and the same value is put on every new
        // row.
        Object phoneNo = this.getView().getFormShowParameter().getCustomParam("phoneNo");
        // 获取核算任务所需的公共信息
        int caltableSize = caltableArr.length;
        // 存储核算名单ID和核算规则Id
        Map<String, String> caltableIdRedcalrulevIdMap = new HashMap<>(caltableSize);
        // Calc table id maps to calc rule version id. Task ids are kept in a set so a task shared
        // by several calc tables is looked up only once for display settings.
        Set<Long> calTaskIdList = new HashSet<>(caltableSize);
        for (DynamicObject caltableObj : caltableArr) {
            String caltableId = caltableObj.getString("id");
            String calrulevId = caltableObj.getString("caltask.calrulev.id");
            caltableIdRedcalrulevIdMap.put(caltableId, calrulevId);
            Long caltaskId = caltableObj.getLong("caltask.id");
            calTaskIdList.add(caltaskId);
        }
        // 获取核算规则与实发薪酬项映射
        Map<String, String> calruleNetSalaryIdMap = OnHoldBillHelper.queryCalruleNetSalaryIdMap(caltableIdRedcalrulevIdMap.values());
        Map<String, DynamicObject> displayInfoMap = OnHoldDetailHelper.getDisplayInfoMap(calTaskIdList);
        Map<String, DynamicObject> salaryItemDataPrecisionInfoMap = OnHoldDetailHelper
                .getSalaryItemDataPrecisionInfoMap(OnHoldDetailHelper.getSalaryIdSet(calruleNetSalaryIdMap));
        String userId = RequestContext.get().getUserId();
        for (DynamicObject caltable : caltableArr) {
            String caltableId = caltable.getString("id");
            Date startDate = caltable.getDate("caltask.STARTDATE");
            Date endDate = caltable.getDate("caltask.ENDDATE");
            Date payrollDate = caltable.getDate("caltask.payrolldate");
            String calCount = caltable.getString("caltask.calcount");
            String empgroup = caltable.getString("salaryfile.empgroup.id");
            // Two lookups: calc table id to rule version id, then rule version id to net-salary
            // item id. A miss at either step leaves netSalaryId null.
            String netSalaryId = calruleNetSalaryIdMap.get(caltableIdRedcalrulevIdMap.get(caltableId));
            Map<String, String> actualSalaryInfoMap = OnHoldBillHelper
                    .getNetSalaryId(caltableIdRedcalrulevIdMap, calruleNetSalaryIdMap, caltable);
            String calAmountStr = actualSalaryInfoMap.get("calAmount");
            BigDecimal calAmount = BigDecimal.ZERO;
            BigDecimal oriAmount = BigDecimal.ZERO;
            String calCurrency = "";
            String oriCurrency = "";
            // When the helper gives no calc amount, both amounts stay zero and both currencies
            // stay empty strings.
            if (!SWCStringUtils.isEmpty(calAmountStr)) {
                calAmount = new BigDecimal(calAmountStr);
                oriAmount = new BigDecimal(actualSalaryInfoMap.get("oriAmount"));
                calCurrency = actualSalaryInfoMap.get("calcurrency");
                oriCurrency = actualSalaryInfoMap.get("oriCurrency");
            }
            // The display text comes from the helper using the item precision, the task's display
            // settings, the current user and the net-salary item.
            String caltableAmount = OnHoldDetailHelper.getCaltableAmount(actualSalaryInfoMap, salaryItemDataPrecisionInfoMap, displayInfoMap, caltable, userId, netSalaryId);
            // Values must follow the addField order above (14 fields). The second value, true,
            // ticks caltableonholdstatus on every new calc table row, and netSalaryId fills
            // calpayoutitem.
            setter.addRow(
                    Long.valueOf(caltableId), true, empgroup, startDate, endDate, phoneNo,
                    netSalaryId, caltableAmount, calAmount, oriAmount, calCurrency, oriCurrency,
                    payrollDate, calCount);
        }
        // Rows are appended after the existing ones in array order, and the grid is then redrawn.
        model.batchCreateNewEntryRow("caltableentry", setter);
        // 刷新界面
        this.getView().updateView("caltableentry");
        model.endInit();
    }

    /**
     * 档案停发
     * @param closedCallBackEvent closedCallBackEvent
     */
    private void addSalaryUpdateEntry(ClosedCallBackEvent closedCallBackEvent) {
        // Appends the picked salary files as new rows with the on-hold checkbox unticked. Unlike
        // the calc table path, there is no deleted-id bookkeeping here.
        ListSelectedRowCollection selectedCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if (selectedCollection == null || selectedCollection.isEmpty()) {
            return;
        }
        Object[] primaryKeyValues = selectedCollection.getPrimaryKeyValues();
        DynamicObject[] salaryfileArr = OnHoldBillHelper.querySalaryArrByIds(primaryKeyValues);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        if (salaryfileArr == null || salaryfileArr.length < 1) {
            return;
        }
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("salaryfileinfo");
        setter.addField("salaryonholdstatus");
        setter.addField("salaryfilephoneno");
        setter.addField("payrollgroup");
        setter.addField("adminorg");
        setter.addField("company");
        setter.addField("department");
        setter.addField("position");
        setter.addField("bsed");
        setter.addField("bsled");
        // 获取phoneNo
        Object phoneNo = this.getView().getFormShowParameter().getCustomParam("phoneNo");
        // The current row count is read before any rows are added, so it is the index of the first
        // new row.
        int salarySize = getEntrySize("salaryentry");
        for (DynamicObject salaryfile : salaryfileArr) {
            Long salaryfileId = salaryfile.getLong("id");
            String payrollgroup = salaryfile.getString("payrollgroup.id");
            String adminorg = salaryfile.getString("adminorg.id");
            String company = salaryfile.getString("empposinfo.company.id");
            String department = salaryfile.getString("empposinfo.adminorg.id");
            String position = salaryfile.getString("empposinfo.position.id");
            Date bsed = salaryfile.getDate("bsed");
            Date bsled = salaryfile.getDate("bsled");
            setter.addRow(salaryfileId, false, phoneNo, payrollgroup, adminorg, company, department, position, bsed,
                    bsled);
            // Each new row is appended after the existing rows, so its index is the current row
            // count plus its position in the batch. With 2 existing rows, the first new row is
            // index 2 and the next is index 3. Range and reason start disabled because every new
            // row is added with salaryonholdstatus set to false.
            this.getView().setEnable(false, salarySize++, "salaryonholdrange", "salaryonholdreason");
        }
        model.batchCreateNewEntryRow("salaryentry", setter);
        this.getView().updateView("salaryentry");
        model.endInit();
    }

    /**
     * 根据操作行更新表单
     * @param module module
     */
    private void updateEditStatus(String module) {
        // Recomputes per-row locks and the delete button for one grid. Any module value other than
        // "salary" is treated as the calc table grid. Rows in the on hold, to pay or stop pay
        // status are locked, and any other row enables the delete button. For example, salary rows
        // with statuses on hold and a fourth status lock row 0, leave row 1 editable, and enable
        // the button.
        if ("salary".equals(module)) {
            DynamicObjectCollection salaryEntity = getModel().getEntryEntity("salaryentry");
            Boolean isSalaryDelEnable = Boolean.FALSE;
            for (int i = 0; i < salaryEntity.size(); i++) {
                DynamicObject salaryObj = (DynamicObject)salaryEntity.get(i);
                // 根据停缓发勾选状态设置该行可编辑与否
                boolean salaryOnholdStatus = salaryObj.getBoolean("salaryonholdstatus");
                // This first pass ties range and reason to the checkbox, but the status check
                // below can override it.
                this.getView().setEnable(salaryOnholdStatus, i, "salaryonholdrange", "salaryonholdreason");
                // 全行删除操作的状态设置
                int salaryfileStatus = salaryObj.getInt("salaryfilestatus");
                // 存在可删除的行时启用删除按钮
                if (salaryfileStatus == OnHoldStatusEnum.STATUS_ONHOLD.getCode()
                        || salaryfileStatus == OnHoldStatusEnum.STATUS_TOPAY.getCode()
                        || salaryfileStatus == OnHoldStatusEnum.STATUS_STOPPAY.getCode()) {
                    // Rows in the three locked statuses have their checkbox, range and reason
                    // disabled, so such stored holds cannot be changed here.
                    this.getView().setEnable(false, i, "salaryonholdstatus", "salaryonholdrange", "salaryonholdreason");
                } else {
                    isSalaryDelEnable = Boolean.TRUE;
                    this.getView().setEnable(true, i, "salaryonholdstatus", "salaryonholdrange", "salaryonholdreason");

                }
                // 未勾选停缓发时，该行停发范围和原因不可编辑
                if (!salaryOnholdStatus) {
                    // Applied last so an unticked row keeps range and reason disabled even when
                    // the status branch just enabled them.
                    this.getView().setEnable(false, i, "salaryonholdrange", "salaryonholdreason");

                }
            }
            // With no salary rows, or only locked rows, the flag stays FALSE and the delete button
            // is disabled.
            this.getView().setEnable(isSalaryDelEnable, "salaryfiledeleteentry");
            // 核算任务
        } else {
            DynamicObjectCollection caltableEntity = getModel().getEntryEntity("caltableentry");
            // In the calc table branch only the reason cell depends on the checkbox, because the
            // calc table grid has no range field.
            Boolean isCaltableDelEnable = Boolean.FALSE;
            for (int i = 0; i < caltableEntity.size(); i++) {
                DynamicObject caltableObj = (DynamicObject)caltableEntity.get(i);
                boolean caltableOnholdStatus = caltableObj.getBoolean("caltableonholdstatus");
                this.getView().setEnable(caltableOnholdStatus, i, "caltableonholdreason");
                // 删除操作
                int caltableStatus = caltableObj.getInt("caltablestatus");
                // Same three locked statuses as the salary branch. For an unlocked row, the
                // checkbox and reason are enabled here, after the checkbox-based setting above.
                if (caltableStatus == OnHoldStatusEnum.STATUS_ONHOLD.getCode()
                        || caltableStatus == OnHoldStatusEnum.STATUS_TOPAY.getCode()
                        || caltableStatus == OnHoldStatusEnum.STATUS_STOPPAY.getCode()) {
                    this.getView().setEnable(Boolean.FALSE, i, "caltableonholdstatus", "caltableonholdreason");
                } else {
                    isCaltableDelEnable = Boolean.TRUE;
                    this.getView().setEnable(Boolean.TRUE, i, "caltableonholdstatus", "caltableonholdreason");
                }
            }
            // With no caltable rows the button is disabled.
            this.getView().setEnable(isCaltableDelEnable, "caltabledeleteentry");
        }
    }

    /**
     * 获取停发档案及核算任务条目
     */
    private Map<String, DynamicObjectCollection> getCurrentEntityOnHoldInfoMap() {
        // Wraps both grids under the keys "salaryfileList" and "caltableList", which are the keys
        // the service methods receive.
        DynamicObjectCollection salaryEntity = getModel().getEntryEntity("salaryentry");
        DynamicObjectCollection caltableEntity = getModel().getEntryEntity("caltableentry");
        Map<String, DynamicObjectCollection> onHoldEntityMap = new HashMap<>(16);
        onHoldEntityMap.put("salaryfileList", salaryEntity);
        onHoldEntityMap.put("caltableList", caltableEntity);
        return onHoldEntityMap;
    }

    /**
     * 获取公共字段值
     */
    private Map<String, Object> getPublicFieldVal() {
        // Person number and name come from the show parameters, while release date, remark and
        // attachments come from the model. save and submit pass this map to the service.
        Map<String, Object> publicFieldValMap = new HashMap<>(16);
        // 获取公共字段值
        Object personNo = this.getView().getFormShowParameter().getCustomParam("personNo");
        Object personName = this.getView().getFormShowParameter().getCustomParam("personName");
        publicFieldValMap.put("personNo", personNo);
        publicFieldValMap.put("personName", personName);
        publicFieldValMap.put("releasedate", (Date)getModel().getValue("releasedate"));
        publicFieldValMap.put("remark", getModel().getValue("remark"));
        publicFieldValMap.put("attachment", (DynamicObjectCollection)getModel().getValue("attachment"));
        return publicFieldValMap;
    }

    // 档案停缓发
    private void setSalaryInfoEntryValue(DynamicObject onHold) {
        // Clears the salary grid and writes one row built from the stored record, with the
        // checkbox ticked and status, dates, cause and organisation fields taken from the record.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("salaryentry");
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("salaryfileinfo");
        setter.addField("salaryonholdstatus");
        setter.addField("salaryfilestatus");
        setter.addField("startdate");
        setter.addField("enddate");
        setter.addField("salaryonholdreason");
        setter.addField("salaryfileonhold");
        setter.addField("salaryfilephoneno");
        setter.addField("payrollgroup");
        setter.addField("adminorg");
        setter.addField("company");
        setter.addField("department");
        setter.addField("position");
        setter.addField("bsed");
        setter.addField("bsled");
        String onHoldId = onHold.getString("id");
        String salaryfileId = onHold.getString("salaryfile.id");
        Date startDate = onHold.getDate("startdate");
        Date endDate = onHold.getDate("enddate");
        String salaryOnholdReason = onHold.getString("cause.id");
        String payrollgroup = onHold.getString("salaryfile.payrollgroup.id");
        // The record's own status fills the row's salaryfilestatus; updateEditStatus and
        // delSalaryEntryRow test this value.
        int salaryfilestatus = onHold.getInt("status");
        String phoneNo = onHold.getString("phoneno");
        String adminorg = onHold.getString("adminorg.id");
        String company = onHold.getString("company.id");
        String department = onHold.getString("department.id");
        String position = onHold.getString("position.id");
        Date bredDate = onHold.getDate("salaryfile.bsed");
        Date brledDate = onHold.getDate("salaryfile.bsled");
        setter.addRow(
                salaryfileId, true, salaryfilestatus, startDate, endDate, salaryOnholdReason,
                onHoldId, phoneNo, payrollgroup, adminorg, company, department,
                position, bredDate, brledDate);
        // 首行停缓发字段不可编辑
        this.getView().setEnable(false, 0, "salaryfilestatus", "salaryonholdstatus", "salaryonholdrange", "salaryonholdreason");
        // Row 0 is the only row created here, and its status, checkbox, range and reason were
        // disabled just above.
        model.batchCreateNewEntryRow("salaryentry", setter);
        this.getView().updateView("salaryentry");
        model.endInit();
    }

    // 核算任务停缓发
    private void setCalTableInfoEntryValue(DynamicObject onHold) {
        // Clears the calc table grid and writes one row built from the stored record, including a
        // display amount formatted from the payout item's precision and the task's display
        // settings.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("caltableentry");
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("caltableinfo");
        setter.addField("caltableonholdstatus");
        setter.addField("caltablephoneno");
        setter.addField("empgroup");
        setter.addField("calpayoutitem");
        setter.addField("caltableamount");
        setter.addField("caltablecalamount");
        setter.addField("caltableoriamount");
        setter.addField("caltablecalcurrency");
        setter.addField("caltableoricurrency");
        setter.addField("caltablestatus");
        setter.addField("caltableonholdreason");
        setter.addField("caltableonhold");
        setter.addField("caltaskstartdate");
        setter.addField("caltaskenddate");
        setter.addField("payrolldate");
        setter.addField("calcount");
        // 停缓发明细ID
        String onHoldId = onHold.getString("id");
        // 核算名单ID
        String caltableId = onHold.getString("caltableid");
        // 核算任务停缓发单项薪酬
        String calpayoutItem = onHold.getString("payoutitem.id");
        // The record's status fills caltablestatus on the row; updateEditStatus and getDelIndexArr
        // later test this value.
        int caltableStatus = onHold.getInt("status");
        Date startDate = onHold.getDate("startdate");
        Date endDate = onHold.getDate("enddate");
        String phoneNo = onHold.getString("phoneno");
        String caltableOnholdReason = onHold.getString("cause.id");
        String caltableCalCount = onHold.getString("caltask.calcount");
        String empgroup = onHold.getString("salaryfile.empgroup.id");
        Date payrollDate = onHold.getDate("caltask.payrolldate");
        BigDecimal calAmount = onHold.getBigDecimal("calamount");
        BigDecimal oriAmount = onHold.getBigDecimal("oriamount");
        String calCurrency = onHold.getString("calcurrency.id");
        String oriCurrency = onHold.getString("oricurrency.id");
        // 界面显示金额
        String caltableAmount = "";
        // 若无停发薪酬项，则显示金额为空
        if (calpayoutItem != null) {
            // Precision is fetched for just this one payout item; Long.valueOf throws
            // NumberFormatException if the id is not numeric.
            Set<Long> salaryItemIdSet = new HashSet<>(1);
            salaryItemIdSet.add(Long.valueOf(calpayoutItem));
            Map<String, DynamicObject> salaryItemDataPrecisionInfoMap = OnHoldDetailHelper
                    .getSalaryItemDataPrecisionInfoMap(salaryItemIdSet);
            DynamicObject scaleObj = salaryItemDataPrecisionInfoMap.get(calpayoutItem);
            if (scaleObj != null) {
                // The amounts are rescaled, and text is produced, only when a precision record is
                // found for the item.
                int scale = scaleObj.getInt("scale");
                // The display text is built only when calAmount is non-null and non-zero.
                if (calAmount != null && calAmount.signum() != 0) {
                    // Both amounts are scaled to the item's scale, so calc and original amounts
                    // show the same number of decimals.
                    calAmount = OnHoldDetailHelper.getScaleFormatValue(calAmount, scale);
                    oriAmount = OnHoldDetailHelper.getScaleFormatValue(oriAmount, scale);
                    DynamicObject displayInfo = OnHoldDetailHelper.getDisplayInfo(onHold.getLong("caltask.id"));
                    // With no display settings for the task, the scaled original amount is shown
                    // with no currency sign.
                    if (displayInfo == null) {
                        caltableAmount = oriAmount.toPlainString();
                    } else {
                        Boolean isShowCurrency = displayInfo.getBoolean("isshowcurrency");
                        int currencyType = displayInfo.getInt("currencytype");
                        // With currency shown, the sign is prefixed to the amount of the chosen
                        // currency type. For example, a calc currency type with sign "$" and
                        // calAmount 12.50 gives "$12.50". Without currency, only the plain amount
                        // of that type is shown.
                        if (isShowCurrency) {
                            String oriCurrencySign = onHold.getString("oricurrency.sign");
                            String calCurrencySign = onHold.getString("calcurrency.sign");
                            // The calc currency type selects the calc amount and its sign; every
                            // other type selects the original amount and its sign.
                            if (currencyType == SWCCurrencyType.CALCURRENCY.getCode()) {
                                caltableAmount = String.join("", calCurrencySign, calAmount.toPlainString());
                            } else {
                                caltableAmount = String.join("", oriCurrencySign, oriAmount.toPlainString());
                            }
                        } else {
                            if (currencyType == SWCCurrencyType.CALCURRENCY.getCode()) {
                                caltableAmount = calAmount.toPlainString();
                            } else {
                                caltableAmount = oriAmount.toPlainString();
                            }
                        }
                    }
                }
            }
        }
        // Values follow the 17 addField calls in order. The on-hold checkbox is set to true, and
        // onHoldId fills caltableonhold, so deletes can record this row's id.
        setter.addRow(
                Long.valueOf(caltableId), true, phoneNo, empgroup, calpayoutItem, caltableAmount, calAmount,
                oriAmount, calCurrency, oriCurrency, caltableStatus, caltableOnholdReason,
                onHoldId, startDate, endDate, payrollDate, caltableCalCount);
        // Row 0 is the single loaded row; its payout item, status, checkbox and reason are shown
        // but cannot be edited.
        this.getView().setEnable(false, 0, "calpayoutitem", "caltableonholdamount", "caltablestatus",
                "caltableonholdstatus", "caltableonholdreason");
        model.batchCreateNewEntryRow("caltableentry", setter);
        this.getView().updateView("caltableentry");
        model.endInit();
    }

    /**
     * 设置公共字段的值
     */
    private void setPublicFieldVal(DynamicObject onHoldInfo) {
        // Copies release date and remark from the record. Attachments are converted to an array of
        // base-data ids, which setValue accepts for the attachment field. Each field is then
        // redrawn.
        this.getModel().setValue("releasedate", onHoldInfo.getDate("releasedate"));
        this.getModel().setValue("remark", onHoldInfo.getString("remark"));
        DynamicObjectCollection objColl = (DynamicObjectCollection)(onHoldInfo.get("attachment"));
        // The array is sized to the attachment count. An empty collection gives an empty array,
        // which clears the field.
        Long[] attIds = new Long[objColl.size()];
        int index = 0;
        for (DynamicObject obj : objColl) {
            attIds[index++] = obj.getLong("fbasedataid_id");
        }
        this.getModel().setValue("attachment", attIds);
        this.getView().updateView("releasedate");
        this.getView().updateView("remark");
        this.getView().updateView("attachment");
    }

    // 核算任务弹窗-hsas_onholdcaltablef7
    private void openCaltableListF7(Long personId) {
        // Opens a multi-select list of calc tables for the person. Calc tables already on hold for
        // the person or already in the grid are excluded, unless deleted in this session, and so
        // are calc tables in a paying or paid pay state.
        ListShowParameter showParam = ShowFormHelper.createShowListForm("hsas_onholdcaltablef7", true);
        // 设置查询条件
        QFilter qFilter = new QFilter("person.id", "=", personId);
        // The helper returns stored on-hold calc table ids for the person, and that list is
        // extended with the ids already in the grid.
        List<Object> caltableOnHoldedIdList = OnHoldBillHelper.queryOnHoldCaltableIdListByPersonId(personId);
        List<Long> caltableIdList = getCurrentCaltableEntryIdList();
        caltableOnHoldedIdList.addAll(caltableIdList);
        // 已删除的核算名单可再次选择
        caltableOnHoldedIdList.removeAll(getCaltableDeledIdListFromCache());
        qFilter.and("id", "not in", caltableOnHoldedIdList);
        // Pay-state exclusion is applied on top of the id exclusion; the list only shows calc
        // tables that match both.
        qFilter.and("paystate", "not in",
                new String[] {PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});
        showParam.getListFilterParameter().setFilter(qFilter);
        showParam.setCloseCallBack(new CloseCallBack(this, "hsas_onholdcaltablef7"));
        this.getView().showForm(showParam);
    }

    // 档案弹窗-hsas_onholdsalaryfilef7
    private void openSalaryfileListF7(Long personId) {
        // Opens a multi-select list of the person's salary files, limited to those with status "C"
        // and enable "1". Files already in the grid are not excluded.
        ListShowParameter showParam = ShowFormHelper.createShowListForm("hsas_onholdsalaryfilef7", true);
        // 设置查询条件
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter auditFilter = new QFilter("status", "=", "C");
        QFilter qFilter = new QFilter("person.id", "=", personId);
        qFilter.and(auditFilter);
        qFilter.and(enableFilter);
        showParam.getListFilterParameter().setFilter(qFilter);
        showParam.setCloseCallBack(new CloseCallBack(this, "hsas_onholdsalaryfilef7"));
        this.getView().showForm(showParam);
    }

    /**
     * 获取当前活页夹条目中，核算任务主键Id，并返回到列表附加搜索条件
     */
    private List<Long> getCurrentCaltableEntryIdList() {
        // Collects the calc table ids (not the salary file ids) of every grid row;
        // openCaltableListF7 uses them to keep those rows out of the popup list.
        List<Long> caltableIdList = new ArrayList<>();
        DynamicObjectCollection caltableEntity = getModel().getEntryEntity("caltableentry");
        for (DynamicObject caltable : caltableEntity) {
            // 获取核算任务ID，非档案ID
            Long caltableId = caltable.getLong("caltableinfo.id");
            caltableIdList.add(caltableId);
        }
        return caltableIdList;
    }

    /**
     * Ticking or unticking an on-hold checkbox clears that row's dependent values and enables or
     * disables them to match the checkbox. The row is the grid's first selected row, or row 0 when
     * nothing is selected.
     */
    private void setEditStatus(String fieldKey) {
        int entryIndex = getEntryIndexByField(fieldKey);
        switch (fieldKey) {
            // 档案停发
            case "salaryonholdstatus" :
                // Reads the checkbox value that was just changed; it is unboxed when passed to
                // setEnable.
                Boolean salaryonholdstatus = (Boolean)this.getModel().getValue(fieldKey);
                // These nested setValue calls raise propertyChanged again for startdate and the
                // reason field. Those keys fall to default in this switch, so the handling does
                // not recurse.
                this.getModel().setValue("startdate", null);
                this.getModel().setValue("salaryonholdreason", null);
                this.getView().setEnable(salaryonholdstatus, entryIndex, "salaryonholdrange", "salaryonholdreason");
                break;
                // 核算任务停缓发
            case "caltableonholdstatus" :
                Boolean caltableonholdstatus = (Boolean)this.getModel().getValue(fieldKey);
                this.getModel().setValue("caltableonholdreason", null);
                this.getView().setEnable(caltableonholdstatus, entryIndex, "caltableonholdreason");
                break;
                default:
                    break;
        }
    }

    /**
     * 根据活页夹名称获取行数
     * @param entryName entryName
     */
    private int getEntrySize(String entryName) {
        // 获取活页夹实体对象集合
        DynamicObjectCollection entryEntry = this.getModel().getEntryEntity(entryName);
        return entryEntry == null ? 0 : entryEntry.size();
    }

    /**
     * 根据操作的字段获取操作的活页夹行数
     * @param field 当前操作字段
     * @return 活页夹行数
     */
    private int getEntryIndexByField(String field) {
        // 判断是哪个活页夹操作
        String entryName = "caltableentry";
        // The field name prefix picks the grid. For example, "salaryonholdreason" maps to
        // salaryentry, while "caltableonholdreason" or any other name maps to caltableentry.
        if (field.startsWith("salary")) {
            entryName = "salaryentry";
        }
        int[] salaryGridSelectRows = this.getEntryIndexArrByEntryName(entryName);
        // With no selected row, index 0 is used, so the first row is the target.
        int entryIndex = salaryGridSelectRows.length > 0 ? salaryGridSelectRows[0] : 0;
        return entryIndex;
    }

    /**
     * 获取操作的活页夹行数
     * @param entryName 索引字段获取 不能为空
     * @return 选中行数组
     */
    private int[] getEntryIndexArrByEntryName(String entryName) {
        // 获取目标活页夹
        EntryGrid salaryGrid = this.getView().getControl(entryName);
        // 获取选中行
        int[] salaryGridSelectRows = salaryGrid.getSelectRows();
        // Returns the control's selected row indexes as they are. hyperLinkClick and
        // beforeF7Select both rely on the first entry.
        return salaryGridSelectRows;
    }

    @Override
    public void registerListener(EventObject e) {
        // Hyperlink clicks on both grids go to hyperLinkClick. The two reason fields get F7
        // listeners so beforeF7Select can limit the listed causes to the row's organisation.
        super.registerListener(e);
        // 监听核算任务、档案条目超链接及停缓发原因F7
        EntryGrid caltableEntry = this.getControl("caltableentry");
        caltableEntry.addHyperClickListener(this);
        EntryGrid salaryfileEntry = this.getControl("salaryentry");
        salaryfileEntry.addHyperClickListener(this);
        // The two reason controls are fetched from the view because F7 listeners are attached per
        // field control.
        BasedataEdit salaryfileControl = this.getView().getControl("salaryonholdreason");
        BasedataEdit caltableControl = this.getView().getControl("caltableonholdreason");
        salaryfileControl.addBeforeF7SelectListener(this);
        caltableControl.addBeforeF7SelectListener(this);
    }

    /**
     * 核算任务，档案条目跳转，字段 caltablesalaryfileno/caltaskno/salaryfileno
     * @param args  HyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        // The row used is the first selected row of the clicked grid, and the link field decides
        // which view opens.
        String fieldName = args.getFieldName();
        EntryGrid entry = (EntryGrid)args.getSource();
        String entryName = entry.getEntryKey();
        DynamicObject currentRowObject = getCurrentSelectedRowObject(entryName);
        switch (fieldName) {
            // 核算名单档案编号
            case ("caltablesalaryfileno") :
                // Opens the salary file referenced by the calc table row.
                Long caltableSalaryFileId = currentRowObject.getLong("caltableinfo.salaryfile.id");
                SWCSalaryFileServiceHelper
                        .assembleSalaryFileDataAndOpenFormView(caltableSalaryFileId, this.getView());
                break;
            // 核算任务编号
            case ("caltaskno") :
                // The task id is taken from the row's calc table, and the helper builds the show
                // parameter for that task's calc table list.
                Long calTaskId = currentRowObject.getLong("caltableinfo.caltask.id");
                FormShowParameter calTaskShowParameter = CalPayrollTaskHelper.getCalTableListForm(calTaskId);
                this.getView().showForm(calTaskShowParameter);
                break;
                // 停发档案编号
            case ("salaryfileno") :
                Long salaryFileId = currentRowObject.getLong("salaryfileinfo.id");
                SWCSalaryFileServiceHelper
                        .assembleSalaryFileDataAndOpenFormView(salaryFileId, this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * 根据单据体名称获取当前活页夹选中行
     * @param entryName 活页夹名称
     * @return 当前选中行的实体
     */
    private DynamicObject getCurrentSelectedRowObject(String entryName) {
        // Reads the first selected index; with no row selected this access throws
        // ArrayIndexOutOfBoundsException.
        int[] entryGridSelectRows = getEntryIndexArrByEntryName(entryName);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        // The selected index is used directly as the position in the entry collection.
        return (DynamicObject)entryEntity.get(entryGridSelectRows[0]);
    }

    @Override
    public void pageRelease(EventObject e) {
        // Clears both caches when the page is released, so the app-cache entry keyed by this page
        // id does not outlive the page.
        super.pageRelease(e);
        clearCacheInfo();
    }

    private void clearCacheInfo() {
        // 去除缓存保存的被删除的信息
        ISWCAppCache appCache = SWCAppCache.get("delonholdId_appcache");
        String pageId = this.getView().getPageId();
        appCache.remove(pageId);
        // 去除缓存保存的被删除数据的caltableId
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.remove("caltableDeledIdList");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Finds the current row of the grid that owns the field and restricts the cause list to
        // that row's organisation: the calc table's organisation for calc table rows, the salary
        // file's for salary rows.
        String propertyName = e.getProperty().getName();
        // The row index comes from the grid's selection, falling back to 0, and not from the event
        // itself.
        int entryIndex = getEntryIndexByField(propertyName);
        switch (propertyName) {
            // 核算任务停缓发原因
            case ("caltableonholdreason") :
                DynamicObjectCollection caltableCol = getModel().getEntryEntity("caltableentry");
                Long caltableOrgId = ((DynamicObject)caltableCol.get(entryIndex))
                        .getLong("caltableinfo.org.id");
                setOnHoldFilter(e, caltableOrgId);
                break;
                // 档案停发原因
            case ("salaryonholdreason") :
                DynamicObjectCollection salaryfileCol = getModel().getEntryEntity("salaryentry");
                Long salaryfileOrgId = ((DynamicObject)salaryfileCol.get(entryIndex))
                        .getLong("salaryfileinfo.org.id");
                setOnHoldFilter(e, salaryfileOrgId);
                break;
                default:
                    break;
        }
    }

    private void setOnHoldFilter(BeforeF7SelectEvent e, Long orgId) {
        // The base data service supplies the filter for the "hsbs_onholdcause" base data for the
        // given organisation.
        IBaseDataService baseDataService = this.getModel().getService(IBaseDataService.class);
        ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
        QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_onholdcause", orgId);
        // setFilter replaces any filter already on the popup list with the organisation filter.
        param.getListFilterParameter().setFilter(qFilter);
    }
}
