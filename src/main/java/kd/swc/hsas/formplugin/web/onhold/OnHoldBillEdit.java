/*
 * Drives an edit form for an on-hold payroll bill. The user picks persons from a list form, then
 * for each person picks calculation results and salary files to hold back. Each person's pending
 * details live in a page-scoped app cache ("personinfo_appcache") as one JSON object per page id,
 * with one node per person id plus the shared keys "currentPersonId", "currentRowIndex",
 * "delOnholdIdList" and "personIdRefPhoneNo". Clicking a person row rebuilds both detail entries
 * from that node, and field edits and row deletions write back into it, so the cache rather than
 * the model holds every person's edits. Save and submit pass the selected person ids (or all of
 * them) to OnHoldBillHelper, and page release drops the cache.
 */
package kd.swc.hsas.formplugin.web.onhold;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 停缓发档案单据编辑页面
 */
public class OnHoldBillEdit extends SWCDataBaseEdit implements RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Resource project key passed to every ResManager.loadKDString call in this class, so each
     * localized message is looked up under this project.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    /**
     * Key of the empty-state panel, which setMainContent shows while the person entry has no rows.
     */
    private static final String FLEX_CONTENTPANELFLEX = "contentpanelflex";

    /**
     * Key of the main content panel, which setMainContent shows once at least one person row
     * exists, hiding the empty-state panel at the same moment.
     */
    private static final String FLEX_CONTENTPANEL = "contentpanel";

    /**
     * Used only to log cached date strings that fail to parse while the detail entries are
     * rebuilt.
     */
    private static final Log LOGGER = LogFactory.getLog(OnHoldBillEdit.class);

    /**
     * Renames this form's tab in the hosting main view and then picks which panel is visible, so
     * the first display already matches the person count.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置页签标题
        if (getView().getMainView() != null && getView().getFormShowParameter().getAppId() != null) {
            // The app view is looked up by joining the app id with the main view's page id; the
            // guard above skips the rename when either part is missing, because the key could not
            // be built.
            IFormView appView = SessionManager.getCurrent().getViewNoPlugin(getView().getFormShowParameter().getAppId()
                + getView().getMainView().getPageId());
            Tab tab = appView.getControl("_submaintab_");
            // The tab is found by this form's own page id, so only this form's tab gets the
            // localized "add on-hold" title.
            tab.updateTabName(getView().getPageId(),
                ResManager.loadKDString("新增停缓发", "OnHoldBillEdit_11", SWC_HSAS_FORMPLUGIN, new Object[0]));
            // The tab change is made on a different view, so it is pushed to that view explicitly.
            getView().sendFormAction(appView);
        }
        // Runs on every bind, so a bill opened with no persons starts on the empty-state panel.
        setMainContent();
    }

    private void setMainContent() {
        // With no person rows the empty-state panel is shown and both detail entries are cleared,
        // since their rows only make sense for a selected person. Called after binding, after
        // adding persons and after deleting persons.
        if (getEntrySize("personentry") < 1) {
            getView().setVisible(Boolean.FALSE, new String[] {FLEX_CONTENTPANEL});
            getView().setVisible(Boolean.TRUE, new String[] {FLEX_CONTENTPANELFLEX});
            // 无人员时清空明细分录
            AbstractFormDataModel model = (AbstractFormDataModel)getModel();
            model.deleteEntryData("caltableentry");
            model.deleteEntryData("salaryentry");
            Image statusImg = this.getControl("nodata");
            // The empty-state picture is set every time the panel becomes visible.
            statusImg.setUrl("/images/pc/emotion/emotional_empty_220_220.png");
        } else {
            getView().setVisible(Boolean.TRUE, new String[] {FLEX_CONTENTPANEL});
            getView().setVisible(Boolean.FALSE, new String[] {FLEX_CONTENTPANELFLEX});
        }
    }

    /**
     * Guards the three operations that need at least one person row: delete person, save and
     * submit. With an empty person entry each shows its own tip and is cancelled, so
     * afterDoOperation never runs them on an empty bill.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "donothing_delperson":
                if (!validateIsExistPersonData()) {
                    String tipNotification =
                        ResManager.loadKDString("暂未添加停缓发人员，无法进行删除操作。", "OnHoldBillEdit_0", SWC_HSAS_FORMPLUGIN, new Object[0]);
                    // 设置浮层提示
                    getView().showTipNotification(tipNotification);
                    args.setCancel(true);
                    return;
                }

                // Delete is not cancelled here, but nothing is removed yet: the confirm dialog
                // opened by confirmDelPerson carries the same id, and confirmCallBack does the
                // deletion only on Yes.
                confirmDelPerson();
                break;
            case "donothing_save":
                if (!validateIsExistPersonData()) {
                    String tipNotification =
                        ResManager.loadKDString("暂未添加停缓发人员，无法进行保存操作。", "OnHoldBillEdit_1", SWC_HSAS_FORMPLUGIN, new Object[0]);
                    // 设置浮层提示
                    getView().showTipNotification(tipNotification);
                    args.setCancel(true);
                    return;
                }
                break;
            case "donothing_formsubmit":
                if (!validateIsExistPersonData()) {
                    String tipNotification = ResManager.loadKDString("暂未添加停缓发人员，无法进行提交并生效操作。", "OnHoldBillEdit_2",
                        SWC_HSAS_FORMPLUGIN, new Object[0]);
                    // 设置浮层提示
                    getView().showTipNotification(tipNotification);
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除明细单据时候，同时更新停缓发预览缓存
     *
     * @param module
     * @param delEntryIndexArr
     */
    private void delEntryUpdateCacheData(String module, int[] delEntryIndexArr) {
        // Module names starting with "caltable" select the calculation-result keys; any other
        // name, such as "salary", selects the salary-file keys. Each person node keeps, per detail
        // kind, a detail list, a parallel id list, and an on-hold id inside each detail item.
        String listName = "";
        String idListName = "";
        String onHoldIdName = "";
        if (module.startsWith("caltable")) {
            listName = "caltableList";
            idListName = "caltableIdList";
            onHoldIdName = "caltableOnHoldId";
        } else {
            listName = "salaryfileList";
            idListName = "salaryfileIdList";
            onHoldIdName = "salaryfileOnHoldId";
        }
        // Requires this page's object to be in the cache already; entryRowClick writes it whenever
        // a person row is clicked.
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        Long personId = getCurrentPersonId();
        String personIdStr = String.valueOf(personId);
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personIdStr);
        if (personJsonInfo == null) {
            personJsonInfo = new JSONObject();
        }
        // A person with no node or no list gets empty ones, so the write-back below still produces
        // well-formed nodes.
        JSONArray personInfoAppcheArr = personJsonInfo.getJSONArray(listName);
        if (personInfoAppcheArr == null) {
            personInfoAppcheArr = new JSONArray();
        }
        // 记录需要删除的id
        JSONArray toDeleOnHoldIdAppcheArr = onholdInfoAppcheJSONObject.getJSONArray("delOnholdIdList");
        // "delOnholdIdList" sits at page level and is shared by both detail kinds, so it
        // accumulates on-hold ids across every deletion made in this page.
        if (toDeleOnHoldIdAppcheArr == null) {
            toDeleOnHoldIdAppcheArr = new JSONArray();
        }
        JSONArray idListAppcheArr = personJsonInfo.getJSONArray(idListName);
        // The index array is walked from its last element to its first: removing the highest
        // position first keeps the lower positions valid. Example: positions [1, 3] in a list of
        // five remove 3 and then 1; removing 1 first would shift the old position 3 down to 2.
        // This relies on the array being in ascending order.
        int entityLen = delEntryIndexArr.length;
        int index = entityLen - 1;
        for (int i = 0; i < entityLen; i++) {
            JSONObject onHoldJson = personInfoAppcheArr.getJSONObject(delEntryIndexArr[index]);
            String onHoldId = onHoldJson.getString(onHoldIdName);
            // Only detail items that already carry an on-hold id are recorded for deletion; items
            // added in this page have none.
            if (onHoldId != null) {
                toDeleOnHoldIdAppcheArr.add(onHoldId);
            }
            // The detail list and its parallel id list lose the same position, so they stay
            // aligned with each other and with the grid rows.
            personInfoAppcheArr.remove(delEntryIndexArr[index]);
            idListAppcheArr.remove(delEntryIndexArr[index]);
            index--;
        }
        personJsonInfo.put(listName, personInfoAppcheArr);
        personJsonInfo.put(idListName, idListAppcheArr);
        onholdInfoAppcheJSONObject.put("delOnholdIdList", toDeleOnHoldIdAppcheArr);
        onholdInfoAppcheJSONObject.put(personIdStr, personJsonInfo);
        // The modified page object is stored again under the page id so later reads see the
        // removals.
        appCache.put(pageId, onholdInfoAppcheJSONObject);
    }

    /**
     * 删除人员前确认
     *
     */
    private void confirmDelPerson() {
        // Counts the selected person rows; with none selected it shows a tip and opens no dialog.
        int[] selectedRows = getEntryIndexArrByEntryName("personentry");
        int selectedSize = selectedRows.length;
        if (selectedSize < 1) {
            getView().showTipNotification(
                ResManager.loadKDString("请先选择需要删除的计薪人员", "OnHoldBillEdit_3", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        // The message carries the selected count, for example 3 rows give a prompt naming 3
        // records, and the callback id is the one confirmCallBack switches on.
        getView().showConfirm(
            String.format(
                ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除吗？", "OnHoldBillEdit_4", SWC_HSAS_FORMPLUGIN,
                    new Object[0]),
                selectedSize),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_delperson", this));
    }

    /**
     * Reacts to operations that passed beforeDoOperation: it opens the matching list forms or
     * hands save and submit to OnHoldBillHelper.confirmOperate, with true for save and false for
     * submit, along with the person ids to act on.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "donothing_addperson":
                openPersonListF7();
                break;
            case "donothing_save":
                OnHoldBillHelper.confirmOperate(getModel(), getView(), true, getSelectedPersonIdList());
                // The model is marked unchanged after the hand-off, because this operation key
                // does not go through the form's own save.
                getModel().setDataChanged(false);
                break;
            case "donothing_calnewentry":
                // Detail list forms are filtered by the current person, taken from the cache or
                // else the first selected person row.
                openCaltableListF7(getCurrentPersonId());
                break;
            case "donothing_salaryfilenewentry":
                openSalaryfileListF7(getCurrentPersonId());
                break;
            case "donothing_formsubmit":
                // Submit uses the selected person ids, or every person when nothing is selected.
                List<String> selectedPersonIdList = getSelectedPersonIdList();
                OnHoldBillHelper.confirmOperate(getModel(), getView(), false, selectedPersonIdList);
                // After submit, the edit state of the current person's detail rows is refreshed
                // through OnHoldBillHelper.updateEditStatus.
                OnHoldBillHelper.updateEditStatus(getModel(), this.getView(), getCurrentPersonId());
                getModel().setDataChanged(false);
                break;
            case "caltable_deleteentry":
                // Detail deletions are handled here rather than in beforeDoOperation, so blocked
                // rows can be reported per row after the operation.
                delCaltableEntryRow();
                break;
            case "salaryfile_deleteentry":
                delSalaryEntryRow();
                break;
            default:
                break;
        }
    }

    /**
     * 获取勾选的人员信息列表
     *
     * @return
     */
    private List<String> getSelectedPersonIdList() {
        // With no selection, or a null selection, it falls back to every person row, so save and
        // submit act on the whole bill when nothing is ticked.
        int[] selectedRows = getEntryIndexArrByEntryName("personentry");
        int selectedRowsSize = selectedRows == null ? 0 : selectedRows.length;
        List<String> personIdList = new ArrayList<>(selectedRowsSize);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("personentry");
        // Selected indexes are used as positions in the person entry collection, so grid rows and
        // collection order must match.
        if (selectedRows != null && selectedRowsSize != 0) {
            for (int i = 0; i < selectedRowsSize; i++) {
                DynamicObject personObj = entryEntity.get(selectedRows[i]);
                personIdList.add(personObj.getString("personinfo"));
            }
        } else {
            for (DynamicObject personObj : entryEntity) {
                personIdList.add(personObj.getString("personinfo"));
            }
        }
        return personIdList;
    }

    /**
     * 删除核算信息
     *
     */
    private void delCaltableEntryRow() {
        // Deletion runs in three steps: filter the selection down to deletable positions, remove
        // those positions from the cache, then delete the grid rows. The cache goes first because
        // both use the same positions.
        int[] selectedRows = getEntryIndexArrByEntryName("caltableentry");
        int selectedRowSize = selectedRows.length;
        if (selectedRowSize == 0) {
            getView().showTipNotification(
                ResManager.loadKDString("请选中一行再进行操作", "OnHoldDetailEdit_0", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        // Rows that cannot be deleted add one message each here instead of stopping the whole
        // deletion.
        List<String> errorMsgList = new ArrayList<>(selectedRowSize);
        int[] delIndexArr = getDelCaltableIndexArr(selectedRows, errorMsgList);
        this.delEntryUpdateCacheData("caltable", delIndexArr);
        this.getModel().deleteEntryRows("caltableentry", delIndexArr);
        // 显示详细结果
        OnHoldDetailHelper.showDetailResultMsg(selectedRowSize, errorMsgList, "caltable_deleteentry",
            this.getView());
    }

    /**
     * 删除档案信息
     *
     */
    private void delSalaryEntryRow() {
        // Same three steps as for calculation results, applied to the salary-file entry.
        int[] selectedRows = getEntryIndexArrByEntryName("salaryentry");
        int selectedRowSize = selectedRows.length;
        if (selectedRowSize == 0) {
            getView().showTipNotification(
                ResManager.loadKDString("请选中一行再进行操作", "OnHoldDetailEdit_0", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        List<String> errorMsgList = new ArrayList<>(selectedRowSize);
        int[] delIndexArr = getDelSalaryIndexArr(selectedRows, errorMsgList);
        // "salary" does not start with "caltable", so delEntryUpdateCacheData uses the salary-file
        // keys.
        this.delEntryUpdateCacheData("salary", delIndexArr);
        this.getModel().deleteEntryRows("salaryentry", delIndexArr);
        // 显示详细结果
        OnHoldDetailHelper.showDetailResultMsg(selectedRowSize, errorMsgList, "salaryfile_deleteentry",
            this.getView());
    }

    /**
     * 获取需要删除的薪资核算结果索引列表
     *
     * @param selectedRows
     * @param errorMsgList
     * @return
     */
    private int[] getDelCaltableIndexArr(int[] selectedRows, List<String> errorMsgList) {
        // Reads the current person's cached calculation-result list. Selected grid indexes are
        // used directly as list positions, so the cached list must be in the same order as the
        // caltableentry rows.
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        JSONObject personInfo = onholdInfoAppcheJSONObject.getJSONObject(String.valueOf(getCurrentPersonId()));
        JSONArray caltableList = personInfo.getJSONArray("caltableList");

        int selectedOnHoldListSize = selectedRows.length;
        List<LinkedHashMap> selectedOnHoldList = new ArrayList<>(selectedOnHoldListSize);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("caltableentry");
        List<String> caltableIdList = new ArrayList<>(selectedOnHoldListSize);
        // For each selected row, the cached item and its "caltable" id are collected, so the
        // stored on-hold records for all of them are fetched in one query.
        for (int selectedRow : selectedRows) {
            selectedOnHoldList.add((LinkedHashMap)caltableList.get(selectedRow));
            caltableIdList.add((String)((LinkedHashMap)caltableList.get(selectedRow)).get("caltable"));
        }
        // 获取已停缓发的核算结果
        Map<String, DynamicObject> onHoldCaltableMap = OnHoldBillHelper.queryOnholdedCaltableMap(caltableIdList);

        List<Integer> delIndexList = new ArrayList<>(selectedOnHoldListSize);
        int index = 0;
        // Deleted calculation-result ids go into the page-cache list that openCaltableListF7
        // subtracts from its exclusions, so a result deleted here can be picked again in the same
        // page.
        List<Object> caltableDeledIdList = getCaltableDeledIdListFromCache();
        for (LinkedHashMap onHold : selectedOnHoldList) {
            String caltableStatus = (String)onHold.get("caltableStatus");
            DynamicObject caltableOnHoldDb = onHoldCaltableMap.get(onHold.get("caltable"));
            // 表中已存在该停缓发记录时以表中状态为准，否则校验缓存状态值
            if (!SWCObjectUtils.isEmpty(caltableOnHoldDb)) {
                caltableStatus = caltableOnHoldDb.getString("status");
            }
            // The status must be an integer string. A code above STATUS_RELEASE's code blocks
            // deletion; that code and anything below it allow it.
            Integer caltableStatusInt = Integer.valueOf(caltableStatus);
            if (caltableStatusInt.intValue() > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                // The error names the cached salary-file number, the calculation task number and
                // the description of the blocking status.
                String salaryfileNumber = (String)onHold.get("caltableSalaryfileNumber");
                String caltaskNumber = (String)onHold.get("caltableCaltaskNumber");
                String onHoldStatusDec = OnHoldStatusEnum.getDesc(caltableStatusInt);
                errorMsgList.add(String.format(
                    ResManager.loadKDString("档案编号：%s，核算任务编号：%s已%s，无法删除停缓发。", "OnHoldDetailEdit_1",
                        SWC_HSAS_FORMPLUGIN, new Object[0]),
                    salaryfileNumber, caltaskNumber, onHoldStatusDec));
            } else {
                // index advances in step with the loop, so the grid row read here is the one whose
                // cached item is being checked.
                final DynamicObject caltableObj = entryEntity.get(selectedRows[index]);
                String caltableId = caltableObj.getString("caltableinfo.id");
                caltableDeledIdList.add(caltableId);
                // seq is 1-based and deleteEntryRows takes 0-based positions; a row with seq 4
                // becomes position 3.
                delIndexList.add(caltableObj.getInt("seq") - 1);
            }
            index++;
        }
        // The list is put back into the page cache, since a list newly created by
        // getCaltableDeledIdListFromCache is not stored on its own.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("caltableDeledIdList", caltableDeledIdList);
        // Blocked rows add no position, so the array may be shorter than the selection, or empty.
        int[] delIndexArr = OnHoldDetailHelper.integerListToArray(delIndexList);
        return delIndexArr;
    }

    /**
     * 获取需要删除的薪资档案索引列表
     *
     * @param selectedRows
     * @param errorMsgList
     * @return
     */
    private int[] getDelSalaryIndexArr(int[] selectedRows, List<String> errorMsgList) {
        // Works like the calculation-result version on the "salaryfileList" array, which this
        // method keeps in a variable named caltableList, but only the cached status decides; no
        // stored records are queried.
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        JSONObject personInfo = onholdInfoAppcheJSONObject.getJSONObject(String.valueOf(getCurrentPersonId()));
        JSONArray caltableList = personInfo.getJSONArray("salaryfileList");

        int selectedOnHoldListSize = selectedRows.length;
        List<LinkedHashMap> selectedOnHoldList = new ArrayList<>(selectedOnHoldListSize);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("salaryentry");
        for (int selectedRow : selectedRows) {
            selectedOnHoldList.add((LinkedHashMap)caltableList.get(selectedRow));
        }
        List<Integer> delIndexList = new ArrayList<>(selectedOnHoldListSize);
        int index = 0;
        for (LinkedHashMap onHold : selectedOnHoldList) {
            String salaryStatus = (String)onHold.get("salaryfileStatus");
            // An item with no status is deletable at once, and its position comes from its cached
            // "salaryIndex" minus one rather than from the grid row's seq; index still advances so
            // later rows stay aligned.
            if (SWCStringUtils.isEmpty(salaryStatus)) {
                Integer delIndex = ((Integer)onHold.get("salaryIndex")) - 1;
                delIndexList.add(delIndex);
                index++;
                continue;
            }
            Integer salaryStatusInt = Integer.valueOf(salaryStatus);
            // Same rule as calculation results: a code above the release code blocks the row and
            // adds a message naming the salary-file number and the status.
            if (salaryStatusInt.intValue() > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                String salaryNumber = (String)onHold.get("salaryNumber");
                String onHoldStatusDec = OnHoldStatusEnum.getDesc(salaryStatusInt);
                errorMsgList.add(String.format(ResManager.loadKDString("档案编号(%s)：已%s，无法删除停缓发。", "OnHoldDetailEdit_2",
                    SWC_HSAS_FORMPLUGIN, new Object[0]), salaryNumber, onHoldStatusDec));
            } else {
                // Deletable rows take their position from the grid row's 1-based seq minus one.
                delIndexList.add(entryEntity.get(selectedRows[index]).getInt("seq") - 1);
            }
            index++;
        }
        // LIST转数组
        int[] delIndexArr = OnHoldDetailHelper.integerListToArray(delIndexList);
        return delIndexArr;
    }

    /**
     * 校验是否存在停缓发人员信息列表
     *
     * @return
     */
    private boolean validateIsExistPersonData() {
        // 没有任何信息
        if (this.getEntrySize("personentry") < 1) {
            // getEntrySize counts a missing entry as zero rows, so a null collection also means
            // there are no persons.
            return false;
        }
        return true;
    }

    /**
     * Each field change first applies the edit-state rules and then copies the model's new value
     * into the page cache, which entryRowClick reads back when the user switches persons.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        setEditStatus(fieldKey);
        updateCacheData(fieldKey, this.getModel().getValue(fieldKey));
    }

    /**
     * 设置编辑状态
     *
     * @param fieldKey
     */
    private void setEditStatus(String fieldKey) {
        // The row is the first selected row of the entry named by the field's prefix, or row 0
        // when nothing is selected.
        int entryIndex = getEntryIndexByField(fieldKey);
        switch (fieldKey) {
            case "salaryonholdstatus":
                Boolean salaryonholdstatus = (Boolean)this.getModel().getValue(fieldKey);
                // Toggling salary on-hold clears the start date and reason, then enables the range
                // and reason cells on that row only while the switch is on.
                this.getModel().setValue("salaryonholdrange_startdate", null);
                this.getModel().setValue("salaryonholdreason", null);
                this.getView().setEnable(salaryonholdstatus, entryIndex,
                    new String[] {"salaryonholdrange", "salaryonholdreason"});
                break;
            case "caltableonholdstatus":
                Boolean caltableonholdstatus = (Boolean)this.getModel().getValue(fieldKey);
                // Toggling calculation on-hold clears its reason and enables the reason cell only
                // while the switch is on.
                this.getModel().setValue("caltableonholdreason", null);
                this.getView().setEnable(caltableonholdstatus, entryIndex, new String[] {"caltableonholdreason"});
                break;
            default:
                break;
        }
    }

    /**
     * 更新缓存数据
     *
     * @param fieldKey
     * @param value
     */
    private void updateCacheData(String fieldKey, Object value) {
        // Dispatch follows the field-name prefix: "salary" fields go to the salary-file list,
        // "caltable" fields to the calculation list, and anything else, such as releasedate,
        // remark or attachment, is stored directly on the person node. New detail fields must
        // follow this prefix rule to reach the right list.
        if (fieldKey.startsWith("salary")) {
            updateCacheData(fieldKey, value, "salaryentry", "salaryfileList");
        } else if (fieldKey.startsWith("caltable")) {
            updateCacheData(fieldKey, value, "caltableentry", "caltableList");
        } else {
            updatePublicFieldCacheData(fieldKey, value);
        }
    }

    /**
     * 更新字段缓存值
     *
     * @param fieldKey
     * @param value
     * @param entryName
     * @param listName
     */
    private void updateCacheData(String fieldKey, Object value, String entryName, String listName) {
        // 获取分录序号
        EntryGrid entryGrid = this.getView().getControl(entryName);
        // The cache position is the first selected grid row, or 0 when none is selected, which
        // again requires the cached list to be in grid-row order.
        int[] entryGridSelectRows = entryGrid.getSelectRows();
        int entryIndex = entryGridSelectRows.length > 0 ? entryGridSelectRows[0] : 0;

        // 获取预览缓存数据
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        Long personId = getCurrentPersonId();
        String personIdStr = String.valueOf(personId);
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personIdStr);
        // When the person has no node or the list is empty, nothing is cached and the change
        // exists only in the model.
        if (personJsonInfo != null) {
            JSONArray personInfoAppcheArr = personJsonInfo.getJSONArray(listName);
            if (personInfoAppcheArr != null && !personInfoAppcheArr.isEmpty()) {

                LinkedHashMap personInfoAppcheJSONObject = (LinkedHashMap)personInfoAppcheArr.get(entryIndex);
                // Values are converted before caching: base data is stored as its "id" string,
                // BigDecimal as plain text (1E+2 becomes "100"), and dates as "yyyy-MM-dd" text;
                // anything else is stored as is.
                if (value instanceof DynamicObject) {
                    DynamicObject valueObj = (DynamicObject)value;
                    personInfoAppcheJSONObject.put(fieldKey, valueObj.getString("id"));
                } else if (value instanceof BigDecimal) {
                    personInfoAppcheJSONObject.put(fieldKey, ((BigDecimal)value).toPlainString());
                } else if (fieldKey.equals("salaryonholdrange_enddate")) {
                    personInfoAppcheJSONObject.put("salaryonholdrange_startdate", SWCDateTimeUtils
                        .format((Date)this.getModel().getValue("salaryonholdrange_startdate"), "yyyy-MM-dd"));
                    personInfoAppcheJSONObject.put(fieldKey, SWCDateTimeUtils.format((Date)value, "yyyy-MM-dd"));
                } else if (value instanceof Date) {
                    personInfoAppcheJSONObject.put(fieldKey, SWCDateTimeUtils.format((Date)value, "yyyy-MM-dd"));
                } else {
                    personInfoAppcheJSONObject.put(fieldKey, value);
                }
                // The item is set back at its position and the chain of puts ends in the cache, so
                // the edit survives the next read.
                personInfoAppcheArr.set(entryIndex, personInfoAppcheJSONObject);
                personJsonInfo.put(listName, personInfoAppcheArr);
                onholdInfoAppcheJSONObject.put(personIdStr, personJsonInfo);
                appCache.put(pageId, onholdInfoAppcheJSONObject);
            }
        }
    }

    /**
     * 更新标准字段缓存值
     *
     * @param fieldKey
     * @param value
     */
    private void updatePublicFieldCacheData(String fieldKey, Object value) {
        // 缓存更新公共字段
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        // Requires the current person's node to exist, since values are put straight onto it.
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        Long personId = getCurrentPersonId();
        String personIdStr = String.valueOf(personId);
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personIdStr);
        // The attachment field's value is a collection: it is stored serialized under
        // "attachmentCollection", and its ids are stored under the field key.
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection attachmentCollection = (DynamicObjectCollection)value;
            // 将附件集合对象转成json字符串
            personJsonInfo.put("attachmentCollection", OnHoldBillHelper.serialize(attachmentCollection));
            // The array has one slot per attachment, filled from "fbasedataid_id" in collection
            // order; two attachments with ids 11 and 12 give [11, 12], which setPublicFieldVal
            // reads back for "attachment".
            Long[] attachmentIdArr = new Long[attachmentCollection.size()];
            int index = 0;
            for (DynamicObject obj : attachmentCollection) {
                Long attachmentId = obj.getLong("fbasedataid_id");
                attachmentIdArr[index++] = attachmentId;
            }
            // 保存临时附件
            AttachmentFieldServiceHelper.saveTempAttachments(this.getView().getPageId());
            personJsonInfo.put(fieldKey, attachmentIdArr);
        } else {
            // Other public fields, such as releasedate and remark, are cached as the model
            // returned them, without the date formatting used for detail fields.
            personJsonInfo.put(fieldKey, value);
        }
        onholdInfoAppcheJSONObject.put(personIdStr, personJsonInfo);
        appCache.put(pageId, onholdInfoAppcheJSONObject);
    }

    /**
     * 打开核算任务列表
     *
     * @param personId
     */
    private void openCaltableListF7(Long personId) {
        // Opens the calculation-result list in multi-select mode for one person, excluding results
        // that are on hold or already in this bill, and results being paid or already paid.
        ListShowParameter showParam = ShowFormHelper.createShowListForm("hsas_onholdcaltablef7", true);
        // 查询条件：计薪人员为指定；未被停缓发过
        QFilter qFilter = new QFilter("person.id", "=", personId);

        // 排除：已停缓发的薪资核算结果，包括已停缓发未提交的
        List<Object> caltableOnHoldedIdList = OnHoldBillHelper.queryOnHoldCaltableIdListByPersonId(personId);
        // Exclusions combine the ids the helper returns for this person with the ids already
        // cached in this bill for the person, minus the ids deleted in this page.
        JSONArray caltableIdList = getBaseDataIdList("caltableIdList");
        if (caltableIdList != null && !caltableIdList.isEmpty()) {
            caltableOnHoldedIdList.addAll(caltableIdList);
        }
        // Subtraction runs after the union, so a deleted id is offered again even when the helper
        // also returned it. Example: helper [A, B], cached [C], deleted [B] give exclusions [A,
        // C].
        caltableOnHoldedIdList.removeAll(getCaltableDeledIdListFromCache());

        qFilter.and("id", "not in", caltableOnHoldedIdList);
        // 排除支付中、已支付的核算结果
        qFilter.and("paystate", "not in", new String[] {PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});

        showParam.getListFilterParameter().setFilter(qFilter);
        // The callback id equals the list form id, which is what closedCallBack switches on.
        showParam.setCloseCallBack(new CloseCallBack(this, "hsas_onholdcaltablef7"));
        this.getView().showForm(showParam);
    }

    /**
     * Returns the page-cache list of calculation-result ids deleted in this page, or a new empty
     * list. A new list is not stored, so callers that change it must put it back, as
     * getDelCaltableIndexArr and updateCaltableCacheAndEntry do.
     */
    private List<Object> getCaltableDeledIdListFromCache() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        @SuppressWarnings("unchecked")
        List<Object> caltableDeledIdList = (List<Object>)pageCache.get("caltableDeledIdList", List.class);
        if (caltableDeledIdList == null) {
            caltableDeledIdList = new ArrayList<>(10);
        }
        return caltableDeledIdList;
    }

    /**
     * 打开档案列表
     *
     * @param personId
     */
    private void openSalaryfileListF7(Long personId) {
        // Multi-select salary-file list limited to this person's files that are enabled ("1") and
        // in status "C". Files already added to the bill are not filtered out here.
        ListShowParameter showParam = ShowFormHelper.createShowListForm("hsas_onholdsalaryfilef7", true);
        // 查询条件：已启用、已审核
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter auditFilter = new QFilter("status", "=", "C");
        // 计薪人员为指定
        QFilter qFilter = new QFilter("person.id", "=", personId);
        qFilter.and(auditFilter);
        qFilter.and(enableFilter);
        showParam.getListFilterParameter().setFilter(qFilter);
        showParam.setCloseCallBack(new CloseCallBack(this, "hsas_onholdsalaryfilef7"));
        this.getView().showForm(showParam);
    }

    /**
     * 打开人员列表F7（多选）
     *
     */
    private void openPersonListF7() {
        // Multi-select person list limited to enabled ("1") records in status "C"; reached both
        // from the add-person operation and from the "addpersonlable" click.
        ListShowParameter showParam = ShowFormHelper.createShowListForm("hsas_person", true);
        // 查询条件：已启用、已审核
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("status", "=", "C");
        showParam.getListFilterParameter().setFilter(qFilter);
        showParam.setCloseCallBack(new CloseCallBack(this, "hsas_person"));
        this.getView().showForm(showParam);
    }

    /**
     * Each case matches a callback id set when its list form was opened. Person additions then
     * refresh panel visibility, and detail additions refresh the edit state of the current
     * person's rows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "hsas_person":
                addPerson(closedCallBackEvent);
                setMainContent();
                break;
            case "hsas_onholdcaltablef7":
                updateCaltableCacheAndEntry(closedCallBackEvent);
                OnHoldBillHelper.updateEditStatus(getModel(), this.getView(), getCurrentPersonId());
                break;
            case "hsas_onholdsalaryfilef7":
                updateSalaryCacheAndEntry(closedCallBackEvent);
                OnHoldBillHelper.updateEditStatus(getModel(), this.getView(), getCurrentPersonId());
                break;
            default:
                break;
        }
    }

    /**
     * 添加明细行
     *
     * @param caltableArr
     */
    private void addCaltableUpdateEntry(DynamicObject[] caltableArr) {
        // Appends calculation-result rows for the current person. A null or empty array returns
        // before init mode is entered, so beginInit and endInit stay paired.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        if (caltableArr == null || caltableArr.length < 1) {
            return;
        }
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        // The addField order defines the column order, so each addRow array below must give its
        // nine values in exactly this order.
        setter.addField("caltableinfo");
        setter.addField("caltableonholdstatus");
        setter.addField("calpayoutitem");
        setter.addField("caltableamount");
        setter.addField("empgroup");
        setter.addField("payrolldate");
        setter.addField("caltablestartdate");
        setter.addField("caltableenddate");
        setter.addField("calcount");

        int caltableSize = caltableArr.length;
        Map<String, String> caltableIdRedcalrulevIdMap = new HashMap<>(caltableSize);
        Set<Long> calTaskIdList = new HashSet<>(caltableSize);
        // A first pass maps each result id to its calculation rule version id and gathers the task
        // ids, so the lookups below run once for the whole batch instead of once per row.
        for (DynamicObject caltableObj : caltableArr) {
            String caltableId = caltableObj.getString("id");
            String calrulevId = caltableObj.getString("caltask.calrulev.id");
            caltableIdRedcalrulevIdMap.put(caltableId, calrulevId);
            Long caltaskId = caltableObj.getLong("caltask.id");
            calTaskIdList.add(caltaskId);
        }

        // 获取分组名称
        // 根据核算方案id查询核算方案显示配置表;分组代表分组映射
        Map<String, DynamicObject> displayInfoMap = OnHoldDetailHelper.getDisplayInfoMap(calTaskIdList);
        // 对caltableIdRedcalrulevIdMap进行解析
        Map<String, String> calruleNetSalaryIdMap = OnHoldBillHelper.queryCalruleNetSalaryIdMap(caltableIdRedcalrulevIdMap.values());
        // Precision info covers the salary items reached through the rule-to-net-salary map, for
        // use when the amount text is built.
        Map<String, DynamicObject> salaryItemDataPrecisionInfoMap =
            OnHoldDetailHelper.getSalaryItemDataPrecisionInfoMap(OnHoldDetailHelper.getSalaryIdSet(calruleNetSalaryIdMap));
        // The user id is passed into each amount computation.
        String userId = RequestContext.get().getUserId();

        for (DynamicObject caltableObj : caltableArr) {
            String caltableId = caltableObj.getString("id");
            // The net salary item is reached in two hops: result id to rule version id, then rule
            // version id to item id. Results whose rule has no mapping get a null item.
            String netSalaryId = calruleNetSalaryIdMap.get(caltableIdRedcalrulevIdMap.get(caltableId));
            Map<String, String> actualSalaryInfoMap = OnHoldBillHelper.getNetSalaryId(caltableIdRedcalrulevIdMap, calruleNetSalaryIdMap, caltableObj);

            // 计薪日期
            Date payrollDate = caltableObj.getDate("caltask.payrolldate");
            // 开始日期
            Date startDate = caltableObj.getDate("caltask.STARTDATE");
            // 结束日期
            Date endDate = caltableObj.getDate("caltask.ENDDATE");
            // 核算次数
            int calCount = caltableObj.getInt("caltask.calcount");
            // The employee group comes from the result's salary file, not from the task.
            String empgroup = caltableObj.getString("salaryfile.empgroup.id");

            // 获取金额
            String caltableAmount =
                OnHoldDetailHelper.getCaltableAmount(actualSalaryInfoMap, salaryItemDataPrecisionInfoMap, displayInfoMap, caltableObj, userId, netSalaryId);

            // New rows start with on-hold status TRUE and the net salary item in the payout item
            // column.
            setter.addRow(new Object[] {Long.valueOf(caltableId), Boolean.TRUE, netSalaryId, caltableAmount, empgroup, payrollDate, startDate,
                endDate, calCount});
        }
        // Rows are added to the entry, and the grid is refreshed before init mode ends.
        model.batchCreateNewEntryRow("caltableentry", setter);
        this.getView().updateView("caltableentry");
        model.endInit();
    }

    /**
     * 添加明细行
     *
     * @param salaryfileArr
     */
    private void addSalaryUpdateEntry(DynamicObject[] salaryfileArr) {
        // Appends salary-file rows for the current person with five columns in addField order; new
        // rows start with on-hold status FALSE. An empty or null array adds nothing.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        if (salaryfileArr == null || salaryfileArr.length < 1) {
            return;
        }
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("salaryfileinfo");
        setter.addField("salaryonholdstatus");
        setter.addField("salaryonholdreason");
        setter.addField("bsed");
        setter.addField("bsled");
        for (DynamicObject salaryfile : salaryfileArr) {
            Long salaryfileId = salaryfile.getLong("id");
            Date bsed = salaryfile.getDate("bsed");
            Date bsled = salaryfile.getDate("bsled");
            setter.addRow(new Object[] {salaryfileId, Boolean.FALSE, BigDecimal.ZERO, bsed, bsled});
        }
        model.batchCreateNewEntryRow("salaryentry", setter);
        this.getView().updateView("salaryentry");
        model.endInit();
    }

    /**
     * 更新核算缓存和明细行
     *
     */
    private void updateCaltableCacheAndEntry(ClosedCallBackEvent closedCallBackEvent) {
        // Nothing happens when the list form was closed without a selection.
        ListSelectedRowCollection selectedCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // 如果返回数据空，则不进行后续操作
        if (selectedCollection == null || selectedCollection.isEmpty()) {
            return;
        }
        // 获取ID，到后台查询数据
        Object[] primaryKeyValues = selectedCollection.getPrimaryKeyValues();
        // Picked ids are taken off the deleted list as strings, matching the string ids
        // getDelCaltableIndexArr stores, so a re-picked result is no longer treated as deleted and
        // openCaltableListF7 excludes it again.
        List<String> pkIds = OnHoldDetailHelper.changeToList(primaryKeyValues);
        // 更新删除记录缓存值
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        List<Object> caltableDeledIdList = getCaltableDeledIdListFromCache();
        caltableDeledIdList.removeAll(pkIds);
        pageCache.put("caltableDeledIdList", caltableDeledIdList);
        // 数据查询返回
        DynamicObject[] caltableArr = OnHoldBillHelper.queryCaltableArrByIds(primaryKeyValues);
        // Results are cached under the current person and then the same array feeds the new grid
        // rows, keeping both in the same order.
        Long personId = getCurrentPersonId();
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        // A missing page object is created here, so adding detail rows works even before any
        // person row has been clicked.
        if (onholdInfoAppcheJSONObject == null) {
            onholdInfoAppcheJSONObject = new JSONObject();
        }
        OnHoldBillHelper.saveCaltableData(String.valueOf(personId), onholdInfoAppcheJSONObject, Arrays.asList(caltableArr));
        appCache.put(pageId, onholdInfoAppcheJSONObject);
        addCaltableUpdateEntry(caltableArr);
    }

    /**
     * 更新档案缓存和明细行
     *
     */
    private void updateSalaryCacheAndEntry(ClosedCallBackEvent closedCallBackEvent) {
        // Nothing happens when the list form was closed without a selection.
        ListSelectedRowCollection selectedCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // 如果返回数据空，则不进行后续操作
        if (selectedCollection == null || selectedCollection.isEmpty()) {
            return;
        }
        // 获取ID，到后台查询数据
        Object[] primaryKeyValues = selectedCollection.getPrimaryKeyValues();
        // 数据查询返回
        DynamicObject[] salaryfileArr = OnHoldBillHelper.querySalaryArrByIds(primaryKeyValues);
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        if (onholdInfoAppcheJSONObject == null) {
            onholdInfoAppcheJSONObject = new JSONObject();
        }
        // Salary files are cached under the current person before the same array feeds the new
        // grid rows.
        String personId = String.valueOf(getCurrentPersonId());
        OnHoldBillHelper.saveSalaryDataToCache(onholdInfoAppcheJSONObject, personId, Arrays.asList(salaryfileArr));
        appCache.put(pageId, onholdInfoAppcheJSONObject);
        addSalaryUpdateEntry(salaryfileArr);
    }

    private void addPerson(ClosedCallBackEvent closedCallBackEvent) {
        // Nothing happens when the list form was closed without a selection.
        ListSelectedRowCollection selectedCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // 如果返回数据空，则不进行后续操作
        if (selectedCollection == null || selectedCollection.isEmpty()) {
            return;
        }
        // 获取ID，到后台查询数据
        Object[] primaryKeyValues = selectedCollection.getPrimaryKeyValues();
        // Picked persons come back keyed by person id string; a null map ends the flow.
        Map<String, DynamicObject> personObjMap = OnHoldBillHelper.queryPersonListByIds(primaryKeyValues);
        if (personObjMap == null) {
            return;
        }
        // 查询人员的个人发薪档案
        Map<String, List<DynamicObject>> personRefSalaryListMap = OnHoldBillHelper.queryPersonRefSalaryListAssembleData(personObjMap.keySet());
        // 没有个人发薪档案的人员
        if (personRefSalaryListMap.isEmpty()) {
            // When none of the picked persons has a salary file, one error is shown and nobody is
            // added.
            getView().showErrorNotification(ResManager.loadKDString("所选计薪人员无个人发薪档案，请先添加个人发薪档案后再进行停缓发。", "OnHoldBillEdit_6",
                SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        // 数据查询返回
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        // A missing page object is created here, because adding persons can be the first write for
        // this page.
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        if (onholdInfoAppcheJSONObject == null) {
            onholdInfoAppcheJSONObject = new JSONObject();
        }
        // 校验该条记录是否已存在(如果存在，则移除出map集合，用来更新分录行)
        Map<String, Object> resultMap = validateAndSetPersonEntry(personObjMap, personRefSalaryListMap, onholdInfoAppcheJSONObject);

        // 保存人员核算缓存信息
        if (personObjMap != null && !personObjMap.isEmpty()) {
            // By now personObjMap holds only accepted persons, since validateAndSetPersonEntry
            // removed duplicates and persons without salary files through its iterator;
            // calculation and salary caches are built for them alone.
            OnHoldBillHelper.saveCaltableCache(personObjMap.keySet().toArray(), onholdInfoAppcheJSONObject);
            OnHoldBillHelper.saveSalaryCache(personObjMap.keySet().toArray(), onholdInfoAppcheJSONObject, personRefSalaryListMap);
        }
        appCache.put(pageId, onholdInfoAppcheJSONObject);
        // Selection is restored only after the cache write, because a simulated row click reads
        // the cache.
        setDefaultSelectedRow(onholdInfoAppcheJSONObject);

        Integer successCount = (Integer)resultMap.get("successCount");
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, List<String>> errorMsgMap = (LinkedHashMap<String, List<String>>)resultMap.get("errorMsgMap");
        // With no rejected persons there is no message at all.
        if (errorMsgMap.isEmpty()) {
            return;
        }
        Map<String, List<String>> sortedMap = OnHoldBillHelper.getKeySortedMap(errorMsgMap);

        List<String> errorMsgList = OnHoldBillHelper.mergeMapValues(sortedMap);

        // total counts every picked person, including rejected ones. A single pick shows its one
        // error directly; otherwise a result form shows counts, for example 5 picked and 3
        // accepted give 5, 3 and 2, followed by the merged error lines.
        int total = primaryKeyValues.length;
        if (total == 1) {
            getView().showErrorNotification(errorMsgList.get(0));
        } else {
            int fail = total - successCount;
            String message = String.format(ResManager.loadKDString("共选择%s条记录，%s条成功，%s条失败。", "OnHoldBillEdit_8", SWC_HSAS_FORMPLUGIN, new Object[0]),
                total, successCount, fail);
            FormShowParameter parameters = SWCShowFormServiceHelper
                .getOperationResultParameter(ResManager.loadKDString("添加人员", "OnHoldBillEdit_9", SWC_HSAS_FORMPLUGIN, new Object[0]), message, errorMsgList);
            getView().showForm(parameters);
        }
    }


    /**
     * Splits picked persons into rejected and accepted, adds one person row per accepted person
     * and returns "errorMsgMap" and "successCount" for addPerson. It changes personObjMap, which
     * addPerson relies on.
     */
    private Map<String, Object> validateAndSetPersonEntry(Map<String, DynamicObject> personObjMap, Map<String, List<DynamicObject>> personRefSalaryListMap,
        JSONObject onholdInfoAppcheJSONObject) {
        Map<String, Object> resultMap = new HashMap<>(16);
        // Ids already in the person entry are read once to detect persons added twice.
        List<String> personIdList = getPersonIdList();
        Iterator<Map.Entry<String, DynamicObject>> iterator = personObjMap.entrySet().iterator();
        Map<String, List<String>> errorMsgMap = new LinkedHashMap<>(16);
        Map<String, String> personInfo = new LinkedHashMap<>(personObjMap.size());
        // 人员与手机号的对应关系
        Map<String, String> personIdRefphoneNo = new HashMap<>(16);
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject> entry = iterator.next();
            String personId = entry.getKey();
            DynamicObject person = entry.getValue();
            String personName = person.getString("name");
            String empNumber = person.getString("empnumber");
            // 判断是否存在
            if (personIdList.contains(personId)) {
                // Duplicates are filed under type "2" and persons without salary files under type
                // "1". Removal goes through the iterator because removing from the map itself
                // while iterating throws ConcurrentModificationException.
                iterator.remove();
                List<String> errorMsgList = getErrorListByType(errorMsgMap, "2");
                errorMsgList.add(
                    String.format(ResManager.loadKDString("%s（%s）已存在，请勿重复添加。", "OnHoldBillEdit_5", SWC_HSAS_FORMPLUGIN, new Object[0]),
                        personName, empNumber));
                continue;
            }
            // 人员薪资档案列表为空
            if (personRefSalaryListMap.get(personId) == null) {
                iterator.remove();
                List<String> errorMsgList = getErrorListByType(errorMsgMap, "1");
                errorMsgList.add(String.format(ResManager.loadKDString("%s（%s），无个人发薪档案。", "OnHoldBillEdit_10", SWC_HSAS_FORMPLUGIN, new Object[0]),
                    personName, empNumber));
                continue;
            }
            StringBuilder valStr = new StringBuilder();
            // The display text is name, space and employee number; name "A" with number "1001"
            // gives "A 1001".
            personInfo.put(personId, valStr.append(personName).append(' ').append(empNumber).toString());
            String phoneNo = person.getString("personalinfo.phone");
            personIdRefphoneNo.put(personId, phoneNo);
        }

        // This put replaces whatever the key held before, so the phone map covers only the persons
        // accepted in this call.
        onholdInfoAppcheJSONObject.put("personIdRefPhoneNo", personIdRefphoneNo);
        // 存在有效人员时才设置分录值
        if (!personInfo.isEmpty()) {
            // Rows are created only when someone was accepted, in the order the accepted persons
            // were met.
            setPersonInfoEntryValue(personInfo);
        }
        resultMap.put("errorMsgMap", errorMsgMap);
        // successCount is the number of accepted persons, which addPerson subtracts from the
        // picked total to get failures.
        resultMap.put("successCount", personInfo.size());
        return resultMap;
    }

    /**
     * Returns the list for one error type and creates and registers it on first use, so each type
     * keeps one list in first-seen order.
     */
    private List<String> getErrorListByType(final Map<String, List<String>> errorMsgMap, String type) {
        List<String> errorMsgList = errorMsgMap.get(type);
        if (errorMsgList == null) {
            errorMsgList = new ArrayList<>(10);
            errorMsgMap.put(type, errorMsgList);
        }
        return errorMsgList;
    }

    /**
     * Does nothing when the person entry is empty.
     */
    private void setDefaultSelectedRow(JSONObject onholdInfoAppcheJSONObject) {
        EntryGrid personGrid = this.getControl("personentry");
        if (this.getEntrySize("personentry") > 0) {
            Long personId = getCurrentPersonId();
            if (personId == null) {
                // 直接调用点击回调方法
                entryRowClick(0);
                personGrid.selectRows(0);
            } else {
                // 设置选中行
                Integer currentRow = onholdInfoAppcheJSONObject.getInteger("currentRowIndex");
                // Otherwise the row recorded by the last click is highlighted again, without
                // reloading the details.
                personGrid.selectRows(currentRow);
            }
        }
    }

    /**
     * Returns the named array from the current person's node, or null when it is absent;
     * openCaltableListF7 uses it for "caltableIdList".
     */
    private JSONArray getBaseDataIdList(String listName) {
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        Long personId = getCurrentPersonId();
        String personIdStr = String.valueOf(personId);
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personIdStr);
        JSONArray baseDataIdList = personJsonInfo.getJSONArray(listName);
        return baseDataIdList;
    }

    /**
     * Each case acts only when the user answered Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        switch (e.getCallBackId()) {
            case "donothing_delperson":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    delePersonEntry();
                    // Panels are refreshed after deletion, so removing the last person shows the
                    // empty state and clears both detail entries.
                    setMainContent();
                }
                break;
            case "save_confirm_callback":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // Confirmed save passes the selected person ids, or all when none are
                    // selected, to the helper.
                    OnHoldBillHelper.saveOnHoldInfo(getView(), getSelectedPersonIdList());
                }
                break;
            case "submit_confirm_callback":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    OnHoldBillHelper.submitOnHoldInfo(getView(), getSelectedPersonIdList());
                    // After a confirmed submit the edit state of the current person's rows is
                    // refreshed.
                    OnHoldBillHelper.updateEditStatus(getModel(), this.getView(), getCurrentPersonId());
                }
                break;
            default:
                break;
        }
    }

    private void delePersonEntry() {
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        if (onholdInfoAppcheJSONObject != null) {
            // Person ids are read from the selection before any rows are deleted, because deleting
            // rows changes what the selection indexes point at.
            List<String> personIdList = getSelectedPersonList();
            for (String personId : personIdList) {
                onholdInfoAppcheJSONObject.remove(personId);
            }
            // The current person is cleared so getCurrentPersonId falls back to the grid, and the
            // click on row 0 below records a new one.
            onholdInfoAppcheJSONObject.remove("currentPersonId");
            appCache.put(pageId, onholdInfoAppcheJSONObject);
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are deleted by the selected indexes, the same selection the cache removal used.
        model.deleteEntryRows("personentry", this.getEntryIndexArrByEntryName("personentry"));
        this.getView().updateView("personentry");
        EntryGrid personGrid = this.getControl("personentry");
        // 设置选中第一行
        if (this.getEntrySize("personentry") > 0) {
            // 直接调用点击回调方法
            entryRowClick(0);
            // When persons remain, row 0 is loaded through a simulated click and then highlighted.
            personGrid.selectRows(0);
        }
    }

    /**
     * Adds one person row per map entry with two columns, display text then id, in the addField
     * order.
     */
    private void setPersonInfoEntryValue(Map<String, String> personInfo) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("personname");
        setter.addField("personinfo");
        for (Map.Entry<String, String> entry : personInfo.entrySet()) {
            setter.addRow(new Object[] {entry.getValue(), entry.getKey()});
        }
        model.batchCreateNewEntryRow("personentry", setter);
        this.getView().updateView("personentry");
        model.endInit();
    }

    /**
     * Acts only when exactly one person row is selected, so the detail entries always belong to a
     * single person.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int[] selectRows = getEntryIndexArrByEntryName("personentry");
        if (selectRows.length != 1) {
            return;
        }
        int rowIndex = evt.getRow();
        entryRowClick(rowIndex);
    }

    private void entryRowClick(int rowIndex) {
        DynamicObject entity = this.getModel().getEntryRowEntity("personentry", rowIndex);
        // No row at that index means nothing to load.
        if (entity == null) {
            return;
        }
        Long personId = entity.getLong("personinfo");
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        // The current person id and row index are written before the details load, because
        // getCurrentPersonId, used by setPublicFieldVal, updateEditStatus and every later cache
        // update, reads them. Requires this page's object to exist in the cache.
        onholdInfoAppcheJSONObject.put("currentPersonId", personId);
        onholdInfoAppcheJSONObject.put("currentRowIndex", rowIndex);
        appCache.put(pageId, onholdInfoAppcheJSONObject);
        JSONObject personInfoAppche = onholdInfoAppcheJSONObject.getJSONObject(String.valueOf(personId));
        // 设置预览信息
        OnHoldBillHelper.showOnholdPreviewPage(personId, this.getView());
        // 设置核算明细行
        setCalTableInfoEntryValue(personId, personInfoAppche);
        // 设置档案明细行
        setSalaryInfoEntryValue(personId, personInfoAppche);
        // 设置公用字段信息
        setPublicFieldVal(onholdInfoAppcheJSONObject);

        // Edit state is applied after both detail entries are rebuilt, since it works on their
        // rows.
        OnHoldBillHelper.updateEditStatus(getModel(), this.getView(), getCurrentPersonId());
    }

    /**
     * 获取缓存中当前人员主键信息
     *
     * @return
     */
    private Long getCurrentPersonId() {
        // Resolves the current person in order: the cached "currentPersonId", then the first
        // selected person row, then null.
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        if (onholdInfoAppcheJSONObject != null) {
            Long personId = onholdInfoAppcheJSONObject.getLong("currentPersonId");
            if (personId != null) {
                return personId;
            }
        }

        // The grid fallback covers the moment after delePersonEntry clears the cached id.
        int[] entryGridSelectRows = getEntryIndexArrByEntryName("personentry");
        if (entryGridSelectRows.length > 0) {
            DynamicObject entity = this.getModel().getEntryRowEntity("personentry", entryGridSelectRows[0]);
            Long personId = entity.getLong("personinfo");
            return personId;
        }
        return null;
    }

    /**
     * 设置核算信息分录值
     *
     * @param personId
     */
    private void setCalTableInfoEntryValue(Long personId, JSONObject personInfoAppche) {
        // The entry is cleared first, so a person with no cached node or an empty list shows no
        // calculation rows.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("caltableentry");
        if (personInfoAppche == null) {
            return;
        }
        // Init mode starts here, so the early return below must call endInit itself.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        // Ten columns; each addRow array below must follow this order.
        setter.addField("caltableinfo");
        setter.addField("caltableonholdstatus");
        setter.addField("calpayoutitem");
        setter.addField("caltableamount");
        setter.addField("caltableonholdreason");
        setter.addField("empgroup");
        setter.addField("payrolldate");
        setter.addField("caltablestartdate");
        setter.addField("caltableenddate");
        setter.addField("calcount");

        JSONArray caltableListAppche = personInfoAppche.getJSONArray("caltableList");
        if (caltableListAppche == null || caltableListAppche.isEmpty()) {
            model.endInit();
            return;
        }
        Map<String, DynamicObject> displayInfoMap = null;
        Map<String, DynamicObject> salaryItemDataPrecisionInfoMap = null;
        // A first pass gathers task ids and payout item ids for two batch lookups. Items without a
        // "payoutitem" key are skipped here, but they still get rows in the second pass.
        if (caltableListAppche instanceof JSONArray) {
            int caltableSize = caltableListAppche.size();
            Set<Long> calTaskIdList = new HashSet<>(caltableSize);
            Set<Long> salaryItemIdList = new HashSet<>(caltableSize);
            JSONArray caltableInfo = (JSONArray)caltableListAppche;
            for (Object obj : caltableInfo) {
                if (obj instanceof LinkedHashMap) {
                    LinkedHashMap caltableJson = (LinkedHashMap)obj;
                    String calpayoutItem = (String)caltableJson.get("payoutitem");
                    if (calpayoutItem == null) {
                        continue;
                    }
                    String caltaskId = (String)caltableJson.get("caltask");
                    calTaskIdList.add(Long.valueOf(caltaskId));
                    // An empty payout item adds no precision lookup, while its task id is still
                    // gathered.
                    if (!SWCStringUtils.isEmpty(calpayoutItem)) {
                        salaryItemIdList.add(Long.valueOf(calpayoutItem));
                    }
                }
            }
            // 根据核算方案id查询核算方案显示配置表;分组代表分组映射
            displayInfoMap = OnHoldDetailHelper.getDisplayInfoMap(calTaskIdList);
            // 薪资项目数据精度
            salaryItemDataPrecisionInfoMap = OnHoldDetailHelper.getSalaryItemDataPrecisionInfoMap(salaryItemIdList);
        }
        if (caltableListAppche instanceof JSONArray) {
            // The second pass builds one row per cached item from the cached strings and the batch
            // lookups.
            String userId = RequestContext.get().getUserId();
            JSONArray caltableInfo = (JSONArray)caltableListAppche;
            for (Object obj : caltableInfo) {
                if (obj instanceof LinkedHashMap) {
                    LinkedHashMap caltableJson = (LinkedHashMap)obj;
                    String caltableId = (String)caltableJson.get("caltable");
                    Boolean caltableonholdstatus = (Boolean)caltableJson.get("caltableonholdstatus");
                    String calpayoutitem = (String)caltableJson.get("payoutitem");
                    String caltablePayrollDate = (String)caltableJson.get("caltablePayrollDate");
                    String caltableStartdate = (String)caltableJson.get("caltableStartdate");
                    String caltableEnddate = (String)caltableJson.get("caltableEnddate");
                    Integer caltableCalCount = (Integer)caltableJson.get("caltableCalCount");
                    String caltableonholdreason = (String)caltableJson.get("caltableonholdreason");
                    String caltableEmpgroup = (String)caltableJson.get("caltableEmpgroup");
                    Date payRollDate = null;
                    Date startDate = null;
                    Date endDate = null;
                    // The three dates are parsed in one try block: a failure is logged and leaves
                    // that date and the ones after it null; a bad payroll date also leaves start
                    // and end null.
                    try {
                        payRollDate = SWCDateTimeUtils.parseDate(caltablePayrollDate);
                        startDate = SWCDateTimeUtils.parseDate(caltableStartdate);
                        endDate = SWCDateTimeUtils.parseDate(caltableEnddate);
                    } catch (ParseException e) {
                        LOGGER.error("日期转换出错：" + e.getMessage());
                    }

                    // The amount is rebuilt from the cached item with the display and precision
                    // maps from the first pass.
                    String caltableAmount = OnHoldDetailHelper.getCaltableAmount(displayInfoMap, salaryItemDataPrecisionInfoMap, caltableJson, userId);
                    setter.addRow(new Object[] {Long.valueOf(caltableId), caltableonholdstatus, calpayoutitem, caltableAmount, caltableonholdreason,
                        caltableEmpgroup, payRollDate, startDate, endDate, caltableCalCount});

                }
            }
        }
        // Rows are added and the grid refreshed before init mode ends.
        model.batchCreateNewEntryRow("caltableentry", setter);
        this.getView().updateView("caltableentry");
        model.endInit();
    }

    /**
     * 设置个人发薪档案信息分录值
     *
     * @param personId
     */
    private void setSalaryInfoEntryValue(Long personId, JSONObject personInfoAppche) {
        // Cleared first, so a person with no cached node or an empty list shows no salary-file
        // rows.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("salaryentry");
        if (personInfoAppche == null) {
            return;
        }
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        // Seven columns; the addRow array below must follow this order.
        setter.addField("salaryfileinfo");
        setter.addField("salaryonholdstatus");
        setter.addField("bsed");
        setter.addField("bsled");
        setter.addField("salaryonholdrange_startdate");
        setter.addField("salaryonholdrange_enddate");
        setter.addField("salaryonholdreason");

        JSONArray salaryfileListAppche = personInfoAppche.getJSONArray("salaryfileList");
        if (salaryfileListAppche == null || salaryfileListAppche.isEmpty()) {
            // Init mode already started, so this early return closes it.
            model.endInit();
            return;
        }
        if (salaryfileListAppche instanceof JSONArray) {
            JSONArray salaryfileInfo = (JSONArray)salaryfileListAppche;
            for (Object obj : salaryfileInfo) {
                if (obj instanceof LinkedHashMap) {
                    LinkedHashMap salaryfileInfoJson = (LinkedHashMap)obj;
                    String salaryfileId = (String)salaryfileInfoJson.get("salaryfile");
                    Boolean caltableOnHoldStatus = (Boolean)salaryfileInfoJson.get("salaryonholdstatus");
                    Date startDate = null;
                    Date endDate = null;
                    Date salaryBred = null;
                    Date salaryBrled = null;
                    // Four dates are parsed in one try block in this order; a failure leaves that
                    // date and the ones after it null, and the row is still added.
                    try {
                        salaryBred = SWCDateTimeUtils.parseDate((String)salaryfileInfoJson.get("salaryBred"), "yyyy-MM-dd");
                        salaryBrled = SWCDateTimeUtils.parseDate((String)salaryfileInfoJson.get("salaryBrled"), "yyyy-MM-dd");
                        startDate = SWCDateTimeUtils.parseDate((String)salaryfileInfoJson.get("salaryonholdrange_startdate"), "yyyy-MM-dd");
                        endDate = SWCDateTimeUtils.parseDate((String)salaryfileInfoJson.get("salaryonholdrange_enddate"), "yyyy-MM-dd");
                    } catch (Exception e) {
                        LOGGER.error("日期转换失败：" + e.getMessage());
                    }
                    String salaryOnHoldReason = (String)salaryfileInfoJson.get("salaryonholdreason");
                    setter.addRow(new Object[] {salaryfileId, caltableOnHoldStatus, salaryBred, salaryBrled, startDate, endDate, salaryOnHoldReason});
                }
            }
        }
        model.batchCreateNewEntryRow("salaryentry", setter);
        this.getView().updateView("salaryentry");
        model.endInit();
    }

    /**
     * 设置公用字段值
     *
     * @param onholdInfoAppcheJSONObject
     */
    private void setPublicFieldVal(JSONObject onholdInfoAppcheJSONObject) {
        // The person is resolved through getCurrentPersonId, which entryRowClick has just updated.
        // Without a cached node the fields keep whatever the model held.
        Long personId = getCurrentPersonId();
        String personIdStr = String.valueOf(personId);
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personIdStr);
        if (personJsonInfo != null) {
            this.getModel().setValue("releasedate", personJsonInfo.get("releasedate"));
            this.getModel().setValue("remark", personJsonInfo.get("remark"));
            // Attachment ids come back as a list and are turned into an array before being set on
            // the field.
            List<Long> attchmentArr = (List<Long>)personJsonInfo.get("attachment");
            this.getModel().setValue("attachment", attchmentArr == null ? null : attchmentArr.toArray());
            // Each field is refreshed so the view shows the values just loaded.
            this.getView().updateView("releasedate");
            this.getView().updateView("remark");
            this.getView().updateView("attachment");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Wires this class as listener: row clicks on the person grid, hyperlinks on both detail
        // grids, clicks on the add-person label, and F7 opening on both reason fields.
        super.registerListener(e);
        EntryGrid personEntry = this.getControl("personentry");
        personEntry.addRowClickListener(this);

        EntryGrid caltableEntry = this.getControl("caltableentry");
        caltableEntry.addHyperClickListener(this);

        EntryGrid salaryfileEntry = this.getControl("salaryentry");
        salaryfileEntry.addHyperClickListener(this);

        this.addClickListeners(new String[] {"addpersonlable"});

        BasedataEdit salaryfileControl = this.getView().getControl("salaryonholdreason");
        BasedataEdit caltableControl = this.getView().getControl("caltableonholdreason");
        salaryfileControl.addBeforeF7SelectListener(this);
        caltableControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        // The add-person label opens the same person list as the add-person operation.
        if ("addpersonlable".equals(controlKey)) {
            openPersonListF7();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Entries keyed by this page id are removed on release: the app-cache object and the
        // page-cache list of deleted calculation results.
        super.pageRelease(e);
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        appCache.remove(pageId);

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.remove("caltableDeledIdList");
    }

    /**
     * 根据标识获取分录行索引数组
     * 
     * @param entryName
     * @return
     */
    private int[] getEntryIndexArrByEntryName(String entryName) {
        // Returns the grid's selected row indexes; every selection lookup in this class goes
        // through here.
        EntryGrid entryGrid = this.getView().getControl(entryName);
        int[] entryGridSelectRows = entryGrid.getSelectRows();
        return entryGridSelectRows;
    }

    /**
     * 根据字段获取当前分录行索引
     * 
     * @param field
     * @return
     */
    private int getEntryIndexByField(String field) {
        // Fields starting with "salary" map to the salary-file entry and all others to the
        // calculation entry.
        String entryName = "caltableentry";
        if (field.startsWith("salary")) {
            entryName = "salaryentry";
        }
        int[] salaryGridSelectRows = this.getEntryIndexArrByEntryName(entryName);
        // With no selection it returns 0; with rows 2 and 5 selected it returns 2.
        int entryIndex = salaryGridSelectRows.length > 0 ? salaryGridSelectRows[0] : 0;
        return entryIndex;
    }

    /**
     * Collects the id of every person row regardless of selection; used for the duplicate check
     * when adding persons.
     */
    private List<String> getPersonIdList() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("personentry");
        List<String> personIdList = new ArrayList<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            personIdList.add(dynamicObject.getString("personinfo"));
        }
        return personIdList;
    }

    /**
     * 获取entry大小，所有的操作都需要用此函数获取大小，避免出现分录为空的情况
     *
     * @param entryName
     * @return
     */
    private int getEntrySize(String entryName) {
        // A null entry collection counts as zero rows.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        return entryEntity == null ? 0 : entryEntity.size();
    }

    /**
     * Unlike getSelectedPersonIdList, there is no fallback to all rows: with no selection it
     * returns an empty list.
     */
    private List<String> getSelectedPersonList() {
        int[] selectedRows = getEntryIndexArrByEntryName("personentry");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("personentry");
        int selectRowsLen = selectedRows.length;
        List<String> personIdList = new ArrayList<>(selectRowsLen);
        for (int i = 0; i < selectRowsLen; i++) {
            DynamicObject personObj = entryEntity.get(selectedRows[i]);
            personIdList.add(personObj.getString("personinfo"));
        }
        return personIdList;
    }

    /**
     * 获取当前选中行数据对象
     * 
     * @return
     */
    private DynamicObject getCurrentSelectedRowObject(String entryName) {
        // Uses the first selected row, so a row must be selected when this is called.
        int[] entryGridSelectRows = getEntryIndexArrByEntryName(entryName);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        return entryEntity.get(entryGridSelectRows[0]);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        EntryGrid entry = (EntryGrid)args.getSource();
        String entryName = entry.getEntryKey();
        // The row object comes from the selected row of the grid that raised the click.
        DynamicObject currentRowObject = getCurrentSelectedRowObject(entryName);
        switch (fieldName) {
            case "caltablesalaryfileno":
                // The salary-file number on a calculation row opens the salary file linked to that
                // result.
                Long caltableSalaryFileId = currentRowObject.getLong("caltableinfo.salaryfile.id");
                SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(caltableSalaryFileId, this.getView());
                break;
            case "caltaskno":
                Long calTaskId = currentRowObject.getLong("caltableinfo.caltask.id");
                // The task number opens the calculation-result list form for that task.
                FormShowParameter calTaskShowParameter = CalPayrollTaskHelper.getCalTableListForm(calTaskId);
                this.getView().showForm(calTaskShowParameter);
                break;
            case "salaryfileno":
                // The salary-file number on a salary row opens that file.
                Long salaryFileId = currentRowObject.getLong("salaryfileinfo.id");
                SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(salaryFileId, this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Limits the reason list to the organization of the current row's calculation result or
        // salary file, taken from the first selected row of the matching entry.
        String propertyName = e.getProperty().getName();
        int entryIndex = this.getEntryIndexByField(propertyName);
        DynamicObjectCollection dynamicObjectCollection;
        switch (propertyName) {
            case "caltableonholdreason":
                dynamicObjectCollection = getModel().getEntryEntity("caltableentry");
                Long caltableOrgId = ((DynamicObject)dynamicObjectCollection.get(entryIndex)).getLong("caltableinfo.org.id");
                setOnHoldFilter(e, caltableOrgId);
                break;
            case "salaryonholdreason":
                dynamicObjectCollection = getModel().getEntryEntity("salaryentry");
                Long salaryfileOrgId = ((DynamicObject)dynamicObjectCollection.get(entryIndex)).getLong("salaryfileinfo.org.id");
                setOnHoldFilter(e, salaryfileOrgId);
                break;
            default:
                break;
        }

    }

    private void setOnHoldFilter(BeforeF7SelectEvent e, Long orgId) {
        // The base data service builds the "hsbs_onholdcause" filter for the organization, and it
        // replaces any filter already set on the list form.
        IBaseDataService baseDataService = this.getModel().getService(IBaseDataService.class);
        ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
        QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_onholdcause", orgId);
        param.getListFilterParameter().setFilter(qFilter);
    }
}
