/*
 * Drives a salary-file list view: it shows or hides toolbar groups by permission and parent form,
 * checks and confirms operations before they run, opens add forms and sub-lists afterwards, and
 * limits employee-group filters. Audit and unable use a two-pass flow. On the first pass
 * beforeDoOperation cancels the operation and shows a dialog, and the dialog callback re-invokes
 * the same operation with a marker variable in its option. On the second pass the marker lets the
 * operation through. Page cache, option variables and callback ids are the only state shared
 * between these steps.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelHelper;
import kd.swc.hsas.common.enums.DataStatusOfAbcEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCHisBaseDataList;

/**
* @ClassName: SalaryFileList
* @Description: 发薪档案列表插件
*/
public class SalaryFileList  extends SWCHisBaseDataList {

    /**
     * Used for the import filter trace in setFilter and for the date parse failure in
     * largeEqualsMaxBrled.
     */
    private static final Log LOGGER = LogFactory.getLog(SalaryFileList.class);

    // 审核操作
    private static final String AUDIT_AFTERCONFIRM = "audit_afterconfirm";
    /**
     * Callback id given to the audit confirm box and matched in confirmCallBack; the marker
     * variable above is what lets the re-invoked audit skip the prompt.
     */
    private static final String AUDIT_CALLBACK = "audit_callbakc";
    /**
     * Marker variable set by closedCallBack once the unable confirm form returns a date; its
     * presence makes beforeUnable let the operation run instead of validating again.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
    // 关闭弹窗
    private static final String CALLBACK_UNABLE = "callback_unable";
    // 失效操作
    private static final String UNABLE = "unable";
    // 进度条check
    private static final String DATA_LIMIT_SHOW_PROCESS = "1000";
    // 个税来源AppID
    public static final String APP_ID_HASH_ITC = "17/+CT1QBPNP";
    /**
     * Entity passed with the app id above to the permission check in beforeBindData; the result is
     * cached under "hastaxfileperm".
     */
    public static final String ITC_TAX_FILE = "itc_taxfile";
    // 新增个税档案callBackId
    public static final String ADD_NEW_TAX = "addnewtax";
    /**
     * Resource project name used for every localized string loaded in this class.
     */
    public static final String SWC_HSAS_FORM_PLUGIN = "swc-hsas-formplugin";

    //------------------------------Public------------------------------------

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The check uses the current user and org, and the boolean is stored as text in the page
        // cache so later requests on this page can read it without repeating the call.
        boolean hasPerm = SWCPermissionServiceHelper.hasPermission(Long.valueOf(RequestContext.get().getUserId()), RequestContext.get().getOrgId(), APP_ID_HASH_ITC, ITC_TAX_FILE, "47156aff000000ac");
        getPageCache().put("hastaxfileperm", String.valueOf(hasPerm));
        // Three cases: any parent other than "hsas_apphome" hides both the tax-file group and the
        // new-main-job button; that parent shows the tax-file group only with permission and
        // outside lookup mode; otherwise only the group is hidden.
        if(!"hsas_apphome".equals(this.getView().getFormShowParameter().getParentFormId())){
            getView().setVisible(false, "taxfilegroup", "newmainjobfile");
        } else if(hasPerm && (!((ListShowParameter) getView().getFormShowParameter()).isLookUp())) {
            getView().setVisible(true, "taxfilegroup");
        } else {
            getView().setVisible(false, "taxfilegroup");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The source is cast to FormOperate to reach the operation key and its option map, which
        // carries the confirm markers and the batch size.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();
        switch (operKey) {
            case UNABLE:
                // beforeUnable cancels the first unable request and opens a date confirm form; the
                // real run is started later from closedCallBack.
                beforeUnable(args);
                break;
            case "audit":
                // Loads status and bsled of the selected rows for the check below.
                DynamicObject[] salaryFileDyobjs = getSelectedSalaryFileDyobjs();
                // The confirm only appears when at least one selected file has status "A" and a
                // bsled before the current moment. Otherwise the audit goes straight through with
                // no prompt.
                if (isHaveLoseEffectFile(salaryFileDyobjs)) {
                    RefObject<String> afterConfirm = new RefObject<>();
                    // On the first pass the marker is absent, so the operation is cancelled and a
                    // Yes/No box is shown; confirmCallBack re-invokes audit with the marker set,
                    // so the second pass skips this block and reaches the batch size step.
                    if (!formOperate.getOption().tryGetVariableValue(AUDIT_AFTERCONFIRM, afterConfirm)){
                        args.setCancel(true); // 阻止服务端传递
                        ConfirmCallBackListener listener = new ConfirmCallBackListener(AUDIT_CALLBACK, this);
                        this.getView().showConfirm(ResManager.loadKDString("档案失效日期不晚于今日的，档案状态将更新为已失效，请确认是否继续？", "SalaryFileList_9", SWC_HSAS_FORM_PLUGIN), MessageBoxOptions.YesNo, listener);
                    }
                }
                break;
            case "donothing_delete":
                // 设置进度条
                getProgressBar(formOperate);
                break;
            case "donothing_newtaxfile":
                //选择多条时报错
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                // Exactly one row is required because openAddNewSingleTaxFile passes a single
                // salaryFileId to the add form.
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SalaryFileTaxAddNewPlugin_13", SWC_HSAS_FORM_PLUGIN));
                    args.setCancel(true);
                    return;
                } else if (selectedRows.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不支持批量创建个税业务档案，请选择一条记录。", "SalaryFileTaxAddNewPlugin_14", SWC_HSAS_FORM_PLUGIN));
                    args.setCancel(true);
                    return;
                } else {
                    Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
                    SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
                    // The record is read again by key; a null result cancels the operation with an
                    // error instead of opening the form.
                    DynamicObject dynamicObject = serviceHelper.queryOne(primaryKeyValue);
                    if (dynamicObject == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("所选发薪档案已失效，请重新选择。", "SalaryFileTaxAddNewPlugin_20", SWC_HSAS_FORM_PLUGIN));
                        args.setCancel(true);
                        return;
                    }
                    // 状态为A、D、E的发薪档案不能新增个税业务档案
                    String status = dynamicObject.getString("status");
                    if("A".equals(status) || "D".equals(status) || "E".equals(status)) {
                        // The status description from the enum is both concatenated into the text
                        // and passed as the format argument.
                        String statusDesc = DataStatusOfAbcEnum.getStatusByCode(status);
                        this.getView().showErrorNotification(ResManager.loadKDString("发薪档案状态为" + statusDesc + "，不允许新增个税业务档案", "SalaryFileTaxAddNewPlugin_21",
                                SWC_HSAS_FORM_PLUGIN, statusDesc));
                        args.setCancel(true);
                        return;
                    }
                }
                // When every check passes the operation continues, and afterDoOperation opens the
                // tax file form.
                break;
            default:
                break;
        }

        // 审核与失效操作使用批量操作进度界面
        if("audit".equals(formOperate.getOperateKey()) || UNABLE.equals(formOperate.getOperateKey())) {
            formOperate.getOption().setVariableValue("batchop_batchsize", String.valueOf(DATA_LIMIT_SHOW_PROCESS));
        }
    }

    /**
     * 发薪档案列表界面引入时按人员组过滤
     * @param e
     */
    public void setFilter(SetFilterEvent e){
        // 查询引入有权限的人员组
        List<Long> empgoupIds = (List<Long>) SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService", "getEmpgroupByAppNumber", new Object[]{"hsas"});
        QFilter qFilter = new QFilter("empgroup", "in", empgoupIds);
        // When the event carries no filter list nothing is added, so the list is not limited by
        // employee group.
        if (e.getQFilters() != null) {
            e.getQFilters().add(qFilter);
        }
        // Logs the filters after the group filter was added, followed by the group ids that were
        // used.
        LOGGER.info("------------发薪档案引入-----------------入参：" + e.getQFilters());
        LOGGER.info("------------发薪档案引入-----------------人员组：" + empgoupIds);
    }

    /**
     * 是否存在失效日期早于当前时间的档案
     * @param salaryFileDyobjs
     * @return
     */
    private boolean isHaveLoseEffectFile(DynamicObject[] salaryFileDyobjs){
        // Returns at the first match; an empty selection gives false, so audit goes ahead without
        // a prompt.
        for (DynamicObject salaryFileDyobj : salaryFileDyobjs) {
            Date bsled = salaryFileDyobj.getDate("bsled");
            // Example: status "A" with bsled in the past gives true; status "A" with a null or
            // future bsled gives false; any other status gives false whatever the date.
            if (SWCStringUtils.equals(salaryFileDyobj.getString("status"), "A")
                    && null != bsled && bsled.before(new Date())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 操作前消息框回调函数
     * @param messageBoxClosedEvent 消息框回调方法参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // Other callback ids are left to the superclass handling above.
        if (SWCStringUtils.equals(AUDIT_CALLBACK, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // A fresh option holding only the marker; invokeOperation runs beforeDoOperation
                // again, which now finds the marker and skips the prompt. Choosing No leaves the
                // audit cancelled.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(AUDIT_AFTERCONFIRM, "true");
                this.getView().invokeOperation("audit", operateOption);
            }
        }
    }

    /**
     * 查询列表选中的发薪档案
     * @return 选中档案的状态和失效日期
     */
    private DynamicObject[] getSelectedSalaryFileDyobjs() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        List<Object> selectedRowIds = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            selectedRowIds.add(selectedRow.getPrimaryKeyValue());
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Only status and bsled are loaded, since isHaveLoseEffectFile reads nothing else.
        QFilter qFilter = new QFilter("id", "in", selectedRowIds.toArray());
        return serviceHelper.query("status, bsled", new QFilter[]{qFilter});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The cast is needed only for setCancelRefresh in the delete branch.
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (args.getOperateKey()){
            // The employment type "A" or "B" is passed to the add form as the "emptype" custom
            // parameter.
            case "donothing_newmainjobfile":
                openAddNewSingleSalaryFile("A");
                break;
            case "donothing_newparttimejob":
                openAddNewSingleSalaryFile("B");
                break;
            case "donothing_newtaxfile":
                openAddNewSingleTaxFile();
                break;
            case "donothing_delete":
                // The success note shows only on a successful result, while the refresh is
                // re-enabled in either case.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "SalaryFileList_11",
                            SWC_HSAS_FORM_PLUGIN));
                }
                ((IEntityOperate) formOperate).setCancelRefresh(false);
                break;
            default:
                break;
        }
    }

    /**
     * 设置批量操作的批次大小
     * @param formOperate 操作
     */
    private void getProgressBar(FormOperate formOperate) {
        // Sets the same "batchop_batchsize" value that beforeDoOperation sets for audit and
        // unable.
        OperateOption option = formOperate.getOption();
        option.setVariableValue("batchop_batchsize", DATA_LIMIT_SHOW_PROCESS);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 打开对应的子页面列表
        switch (itemKey) {
            // Each item key maps to a sub-entity form id with the "hsas_" prefix; unknown keys do
            // nothing.
            case "salarystru":
                openSubPageList("hsas_salarystru");
                break;
            case "regularitem":
                openSubPageList("hsas_regularitem");
                break;
            case "paysetting":
                openSubPageList("hsas_paysetting");
                break;
            case "costallot":
                openSubPageList("hsas_costallot");
                break;
            case "salarystruhis":
                openSubPageList("hsas_salarystruhis");
                break;
            case "regularitemhis":
                openSubPageList("hsas_regularitemhis");
                break;
            case "paysettinghis":
                openSubPageList("hsas_paysettinghis");
                break;
            case "costallothis":
                openSubPageList("hsas_costallothis");
                break;
            default:
                break;
        }
    }

    //------------------------------Private------------------------------------

    private void openAddNewSingleSalaryFile(String empType){
        // Without the create permission a tip is shown and no form opens.
        if(! checkAddFileOpPermission()){
            String noPerm = SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("创建发薪档案",
                    "PersonAddNewPlugin_0", SWC_HSAS_FORM_PLUGIN));
            this.getView().showTipNotification(noPerm);
            return;
        }
        // Opens the add form modally; its "addnew" close callback is handled in closedCallBack,
        // which opens the new file's card when a nonzero id comes back.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_addsalaryfile");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("emptype", empType);
        showParameter.setPermissionItemId("47156aff000000ac");
        showParameter.setCloseCallBack(new CloseCallBack(this, "addnew"));
        // The helper adjusts the form height before it is shown.
        SalaryTaxFileRelHelper.resetHeight(showParameter);
        this.getView().showForm(showParameter);
    }

    private void openAddNewSingleTaxFile() {
        // Same permission check as salary file creation, with a different action name in the tip.
        if(! checkAddFileOpPermission()){
            String noPerm = SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("创建个税业务档案",
                    "PersonAddNewPlugin_0", SWC_HSAS_FORM_PLUGIN));
            this.getView().showTipNotification(noPerm);
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        // Same form id as salary file creation, told apart by the salaryFileId parameter in place
        // of emptype, and by its own caption and callback id.
        showParameter.setFormId("hsas_addsalaryfile");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setPermissionItemId("47156aff000000ac");
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // Precondition: exactly one row is selected, which the donothing_newtaxfile check in
        // beforeDoOperation enforces before afterDoOperation calls this.
        showParameter.setCustomParam("salaryFileId", selectedRows.get(0).getPrimaryKeyValue());
        showParameter.setCloseCallBack(new CloseCallBack(this, ADD_NEW_TAX));
        showParameter.setCaption(ResManager.loadKDString("新增个税业务档案", "SalaryFileTaxAddNewPlugin_28", SWC_HSAS_FORM_PLUGIN));
        this.getView().showForm(showParameter);
    }

    /**
     * 检查是否拥有创建档案权限（hsas_person的权限项"0=KX5+R0P+CS"）
     * @return 是否有权限
     */
    private boolean checkAddFileOpPermission(){
        // The user id is read from the request context as text and parsed to long for the check.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_person", "0=KX5+R0P+CS");
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        // Only the "number" column is handled; in lookup mode the click is not cancelled and keeps
        // its default behavior.
        String colKey = e.getFieldName();
        switch (colKey) {
            case "number":
                ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
                if (! listShowParameter.isLookUp()){
                    openSalaryFileFormView(e);
                }
            default:
                break;
        }
    }

    /**
     * 打开发薪档案卡片视图
     * @param e 栏位超链接参数
     */
    private void openSalaryFileFormView(HyperLinkClickArgs e) {
        // Cancelling first means the default hyperlink handling is already suppressed when the
        // permission check below throws.
        e.setCancel(true); // 用于阻止服务端传递
        checkSalaryFilePerm();
        BillList list = (BillList) e.getHyperLinkClickEvent().getSource();
        // The focused row's key is cast to Long, and the helper builds the card data and opens it
        // in this view.
        Long pkId = (Long) list.getFocusRowPkId();
        SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(pkId, this.getView());
    }

    /**
     * 打开档案卡片时的权限校验
     */
    private void checkSalaryFilePerm() {
        // Throws instead of returning false, so openSalaryFileFormView stops before it reads the
        // focused row.
        if (!checkPermission("47150e89000000ac", "hsas_salaryfile")) {
            // 无权限时：您暂无《X名称》的查看权限。
            String message = SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("档案查看",
                    "SalaryFileList_2", SWC_HSAS_FORM_PLUGIN));
            throw new KDBizException(message);
        }
    }

    /**
     * 指定功能的权限校验
     * @param permItemId 权限点项id
     * @param entityName 实体名称
     * @return 是否有权限
     */
    private boolean checkPermission(String permItemId, String entityName) {
        // Uses the same app id as checkAddFileOpPermission, with the entity and permission item
        // given by the caller.
        return SWCPermissionServiceHelper.hasPerm(Long.parseLong(RequestContext.get().getUserId()), "/UHMBBGZQ65X", entityName, permItemId);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches on the action id given when each CloseCallBack was created.
        switch (closedCallBackEvent.getActionId()) {
            case CALLBACK_UNABLE:
                Object returnData = closedCallBackEvent.getReturnData();
                // Only a Date return starts the unable run; closing the form with any other value
                // leaves the cancelled operation unrun.
                if (returnData instanceof Date) {
                    Date bsled = (Date) returnData;
                    OperateOption op = OperateOption.create();
                    // The marker makes beforeUnable skip validation on the re-invoked operation,
                    // and "newBrled" carries the chosen date formatted as text.
                    op.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                    String brledStr = "";
                    if (null != bsled) {
                        brledStr = SWCDateTimeUtils.formatDate(bsled);
                    }
                    op.setVariableValue("newBrled", brledStr);
                    getView().invokeOperation(UNABLE, op);
                }
                break;
            case "addnew":
                // The return value is cast to Long; null or 0 means no file was created, so no
                // card opens.
                Long pkId = (Long) closedCallBackEvent.getReturnData();
                if( (null != pkId) && (pkId != 0L)) {
                    // 发薪档案新增界面回调打开发薪档案卡片界面
                    SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(pkId, getView(), false);
                }
                break;
            case ADD_NEW_TAX:
                // 新增个税档案界面回调，打开个税档案预览界面
                Object taxFileId = closedCallBackEvent.getReturnData();
                // An empty return means nothing was created; otherwise the id is passed to the
                // preview in its string form.
                if(!SWCObjectUtils.isEmpty(taxFileId)){
                    SalaryTaxFileRelHelper.doShowTaxFilePreview(String.valueOf(closedCallBackEvent.getReturnData()), getView(), false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开子页面列表界面
     * @param formId 界面id
     */
    private void openSubPageList(String formId){
        ListShowParameter showParameter = new ListShowParameter();
        // The sub-entity is the bill form, and "bos_list" is the list form that hosts it.
        showParameter.setBillFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 打开新的主页签
        showParameter.setFormId("bos_list");
        //新的pageid
        String newPageId = formId+ this.getView().getPageId();
        showParameter.setPageId(newPageId);
        this.getView().showForm(showParameter);
    }

    /**
     * 失效前校验选中档案，未确认时弹出失效日期确认窗口
     * @param args 失效操作动作
     */
    private void beforeUnable(BeforeDoOperationEventArgs args) {
        // 尚未确认时取消本次操作，校验后打开失效日期确认窗口
        FormOperate formOperate = (FormOperate) args.getSource();
        RefObject<String> confirm = new RefObject<>();
        if (!formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, confirm)) {
            args.setCancel(true);
            // The selected keys come from the operation itself rather than from the view.
            ListSelectedRowCollection selectedData = formOperate.getListSelectedData();
            int selectedDataSize = selectedData.size();
            String selectFields = "number,status, bsled";
            // Loads number, status and bsled, the fields getErrorDataMessage and its checks read.
            DynamicObjectCollection salaryFileColl = this.queryFileOriginal(selectFields, selectedData.getPrimaryKeyValues());
            List<String> errorDataMessage = getErrorDataMessage(salaryFileColl);
            int failSize = errorDataMessage.size();
            //如果全部都不能失效,就给提示框,具体原因
            if (failSize == selectedDataSize){
                if(errorDataMessage.size() > 1){
                    // 共选择 %s 条记录，%s 条成功，%s 条失败。
                    String message = String.format(ResManager.loadKDString("共选择%s条记录，%s条成功，%s条失败。",
                            "SalaryFileList_15", SWC_HSAS_FORM_PLUGIN), selectedDataSize, 0, failSize);
                    // 未完成
                    FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("未完成", "SalaryFileList_16",
                            SWC_HSAS_FORM_PLUGIN), message, errorDataMessage);
                    getView().showForm(parameters);
                } else {
                    this.getView().showTipNotification(errorDataMessage.get(0));
                }
                return;
            } else {
                // The confirm form asks for the bsled date, and its CALLBACK_UNABLE close is
                // handled in closedCallBack.
                String tipsContent = ResManager.loadKDString("档案的失效日期之后的薪资所属周期，\n将不会再使用该档案进行薪资核算。\n例如：档案失效日期为2019-10-01，\n档案失效日期之后的薪资所属周期为：\n薪资所属周期开始日期>=2019-10-01\n的所有薪资周期。", "SalaryFileList_7", SWC_HSAS_FORM_PLUGIN);
                // 操作确认
                FormShowParameter parameter = SWCShowFormServiceHelper.getBsledConfirmFormShowParameter(ResManager.loadKDString("操作确认", "SalaryFileList_8",
                        SWC_HSAS_FORM_PLUGIN), tipsContent, true, new CloseCallBack(this, CALLBACK_UNABLE));
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * 校验所有选中的档案失效日期
     * @param salaryFileColl 档案集合
     * @return 是否可以失效
     */
    private boolean checkBrled(DynamicObjectCollection salaryFileColl) {
        // A null or empty collection gives true; any file with a null bsled, or a bsled on or
        // after the maximum date, gives false.
        if (null != salaryFileColl && !salaryFileColl.isEmpty()) {
            for (DynamicObject file : salaryFileColl) {
                Date bsled = file.getDate("bsled");
                if (null == bsled || largeEqualsMaxBrled(bsled)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * 大于等于档案失效日期最大值
     * @param bsled 失效日期
     * @return 是大于日期最大值
     */
    private boolean largeEqualsMaxBrled(Date bsled) {
        // The maximum is parsed on every call; if parsing fails the error is logged and the method
        // returns false, so the date counts as below the maximum.
        Date maxBrled = null;
        try {
            maxBrled = SWCDateTimeUtils.parseDate("2199-12-31");
        } catch (ParseException e) {
            LOGGER.error(e);
        }
        // Using !before makes equality count, so a bsled equal to the maximum returns true.
        return null != maxBrled && !bsled.before(maxBrled);
    }

    /**
     * 根据主键查询发薪档案
     * @param selectFields 查询的字段
     * @param primaryKeyValues 需要查询的主键集合
     * @return 发薪档案数据集合
     */
    private DynamicObjectCollection queryFileOriginal(String selectFields, Object[] primaryKeyValues) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter[] filters = {new QFilter("id", "in", primaryKeyValues)};
        // Reads the original collection of the given fields, filtered by id in the given keys.
        return helper.queryOriginalCollection(selectFields, filters);
    }

    /**
     * 检验档案集合中是否没有状态为C的档案
     * @param salaryFileColl 档案集合
     * @return 没有状态为C的档案时返回true
     */
    private boolean checkStatus(DynamicObjectCollection salaryFileColl) {
        // A null or empty collection gives true.
        if (null != salaryFileColl && !salaryFileColl.isEmpty()) {
            for (DynamicObject row : salaryFileColl) {
                if (SWCStringUtils.equals(row.getString("status"), "C")) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * 返回不能失效的提示消息集合
     *
     * @param dynamicObjects
     * @return
     */
    private List<String> getErrorDataMessage(DynamicObjectCollection dynamicObjects) {
        List<String> errorMessageResult = new ArrayList<>();

        // Checks run in order: status C with a null or maximum bsled passes; E fails as discarded;
        // any status other than A or D fails as already maintained, which covers C with a real
        // bsled; A and D fail as invalid or pending. So only status C with an open-ended bsled
        // adds no message.
        for (DynamicObject dynamicObject : dynamicObjects) {

            // 状态为C且失效日期为空或日期最大值的档案可以失效
            if (checkWithStatus(dynamicObject, "C") && checkWithBrled(dynamicObject)) {
                continue;
            }

            // 状态为E：已废弃的档案不能失效
            if (checkWithStatus(dynamicObject, "E")) {
                String errorMessage = dynamicObject.getString("number") + ResManager.loadKDString(": 已废弃的档案不能失效。",
                                                                                                  "SalaryFileList_12", SWC_HSAS_FORM_PLUGIN);
                errorMessageResult.add(errorMessage);
                continue;
            }

            // 状态不是A、D：失效日期已维护
            if (!checkWithStatus(dynamicObject, "A") && !checkWithStatus(dynamicObject, "D")) {
                String errorMessage = dynamicObject.getString("number") +
                                      ResManager.loadKDString(": 您选择的档案失效日期已维护，如果需要修改失效日期，请到档案中修改。",
                                                              "SalaryFileList_14", SWC_HSAS_FORM_PLUGIN);
                errorMessageResult.add(errorMessage);
                continue;
            }

            // 余下状态为A、D的档案
            String errorMessage = dynamicObject.getString("number") +
                                  ResManager.loadKDString(": 您选择的档案已失效或待生效，如果需要修改失效日期，请到档案中修改。",
                                                          "SalaryFileList_13", SWC_HSAS_FORM_PLUGIN);
            // Each message is prefixed with the file number, so the result form can list which
            // files failed.
            errorMessageResult.add(errorMessage);
        }

        // beforeUnable compares this count with the selection size to decide between stopping and
        // confirming.
        return errorMessageResult;
    }

    /**
     * Return true if Dynamic object's status is equal to given status string.
     */
    private boolean checkWithStatus(DynamicObject dynamicObject, String status) {
        return SWCStringUtils.equals(dynamicObject.getString("status"), status);
    }

    /**
     * Return true if Dynamic object's bsled is null or not less than max date.
     */
    private boolean checkWithBrled(DynamicObject dynamicObject) {
        Date bsled = dynamicObject.getDate("bsled");
        // A null bsled counts the same as the maximum date, that is, open-ended.
        return null == bsled || largeEqualsMaxBrled(bsled);
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            // The id and name keys of the company field both get the same exclusion filter on the
            // admin org type number.
            case "empposinfo.company.id":
            case "empposinfo.company.name":
                // 排除行政组织类型为1040_S的组织
                List<QFilter> companyFilters = args.getQfilters();
                QFilter companyFilter = new QFilter("adminorgtype.adminorgtypest.number", "!=", "1040_S");
                companyFilters.add(companyFilter);
                break;
            case "empgroup.id":
            case "empgroup.name":
                List<QFilter> empGroupFilters = args.getQfilters();
                // Same service call as setFilter, made on every F7 open; the filter is on "id"
                // because this F7 lists employee groups, while setFilter filters "empgroup" on the
                // salary file.
                List<Long> empgoupIds = (List<Long>) SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService", "getEmpgroupByAppNumber", new Object[]{ "hsas" });
                QFilter empGroupFilter = new QFilter("id", "in", empgoupIds);
                empGroupFilters.add(empGroupFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "empgroup.name":
                // Only the name column is limited, using the same employee-group ids as the F7
                // filter above.
                List<QFilter> empGroupFilters = args.getQFilters();
                List<Long> empgoupIds = (List<Long>) SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService", "getEmpgroupByAppNumber", new Object[]{ "hsas" });
                QFilter empGroupFilter = new QFilter("id", "in", empgoupIds);
                empGroupFilters.add(empGroupFilter);
                break;
            default:
                break;
        }
    }
}
