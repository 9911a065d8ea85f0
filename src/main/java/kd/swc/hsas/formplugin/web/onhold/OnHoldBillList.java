/*
 * Drives the list page of on-hold pay records: it installs its own list data provider and sends
 * hyperlink clicks on the person, calculation-task and salary-file columns to the matching forms.
 * Toolbar clicks pass a per-item permission check before the platform runs the operation. Release
 * and stop-pay run twice: beforeDoOperation cancels the first run after handing the selected ids
 * to a helper, and confirmCallBack starts the operation again with a marker variable when the Yes
 * button closes the box. After an operation, results appear as notifications or a result form, and
 * the list refreshes when records succeeded. Attachment upload goes through beforeUpload and
 * afterUpload, download through an operation limited to one row, and filter handlers narrow
 * company and employee-group choices.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;

/**
 * List plugin for on-hold records that also registers itself as the upload listener of the toolbar
 * container in registerListener.
 */
public class OnHoldBillList extends SWCAdminOrgPermList implements UploadListener {
    /**
     * Field names of the hyperlink columns that billListHyperLinkClick matches on.
     */
    private static final String SALARYFILE_NUMBER = "salaryfile_number";
    private static final String CALTASK_NUMBER = "caltask_number";
    private static final String PERSON_EMPNUMBER = "person_empnumber";
    /**
     * Resource project passed to every loadKDString call; together with SIMPLE_NAME + '_' + n it
     * forms the resource key, e.g. "OnHoldBillList_3" for the deleted-record message.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    private static final String SIMPLE_NAME = OnHoldBillList.class.getSimpleName();
    /**
     * Toolbar operation keys; the same strings are matched as operation keys in beforeDoOperation
     * and afterDoOperation, and as callback ids in confirmCallBack.
     */
    private static final String BTN_DONOTHING_SUBMIT = "donothing_submit";
    private static final String BTN_DONOTHING_SKIPTOMSGCFG = "donothing_skiptomsgcfg";
    private static final String BTN_DONOTHING_RELEASE = "donothing_release";
    private static final String BTN_DONOTHING_RESENDMSG = "donothing_resendmsg";
    private static final String BTN_DONOTHING_STOPPAY = "donothing_stoppay";
    private static final String BTN_DONOTHING_DOWNLOAD = "donothing_download";
    private static final String BTN_DONOTHING_UNDO = "donothing_undo";
    /**
     * Item clicks are registered on "toolbar", while the upload listener is attached to the
     * control "toolbarap".
     */
    private static final String KEY_TOOLBAR = "toolbar";

    /**
     * Maps a toolbar operation key to the permission item id that checkPerm passes to hasPerm;
     * every key that beforeItemClick checks has an entry here.
     */
    private static final HashMap<String, String> BTNTOFIDMAP;

    static {
        BTNTOFIDMAP = new HashMap<>(9);
        BTNTOFIDMAP.put("new", "47156aff000000ac");// 新增
        BTNTOFIDMAP.put("donothing_submit", "0A3CBG6XWQC5");// 提交
        BTNTOFIDMAP.put("donothing_release", "0ZCQINOEA/CJ");// 解薪
        BTNTOFIDMAP.put("donothing_upload", "0ZCQQZQINKF8");// 上传附件
        BTNTOFIDMAP.put("donothing_download", "4730fc9f000007ae");// 下载附件
        BTNTOFIDMAP.put("delete", "4715e1f1000000ac");// 删除
        BTNTOFIDMAP.put("exportlistbyselectfields", "4730fc9f000004ae");// 引出
        BTNTOFIDMAP.put(BTN_DONOTHING_STOPPAY, "0ZCQNHVFZW0E");// 终止发放
        BTNTOFIDMAP.put(BTN_DONOTHING_UNDO, "80513207000000ac");// 撤销
    }

    /**
     * Names of operation variables that mark the confirmed second run; tryGetVariableValue only
     * tests whether the variable is present, so the stored value "true" itself is never read.
     */
    private static final String RELEASE_AFTERCONFIRM = "notfirstrelease";
    private static final String STOPPAY_AFTERCONFIRM = "notfirststoppay";
    /**
     * Callback id that confirmCallBack accepts and deliberately does nothing with.
     */
    private static final String ACTION_DATAREBUILD_LOADING = "datarebuildloading";

    @Override
    public void initialize() {
        // Binds the form to the app "hsas", the same app number used below to look up permitted
        // employee groups.
        this.getView().getFormShowParameter().setAppId("hsas");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every list load goes through OnHoldBillProvider instead of the default provider.
        args.setListDataProvider(new OnHoldBillProvider());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the platform's default hyperlink handling, so only the branches below open
        // anything; clicks on other columns end up doing nothing.
        args.setCancel(true);

        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();

        // 停缓发数据
        Long pkId = (Long) billList.getFocusRowPkId();
        // Reloads the record by the focused row's key because it may have been deleted since the
        // list was loaded.
        DynamicObject onHold = OnHoldBillHelper.queryOnHoldByPkId(pkId);
        // For a vanished record, shows the error and refreshes so the stale row disappears from
        // the list.
        if (onHold == null) {
            this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("数据已不存在，可能被其他人删除了", SIMPLE_NAME + '_' + 3, SWC_HSAS_FORMPLUGIN));
            this.getView().invokeOperation("refresh");
            return;
        }

        String fieldName = args.getFieldName();
        switch (fieldName) {
            // 人员
            case PERSON_EMPNUMBER: {
                openOnHoldDetail(onHold);
                break;
            }
            // 薪资核算表
            case CALTASK_NUMBER: {
                openCaltableList(onHold);
                break;
            }
            // 薪资档案
            case SALARYFILE_NUMBER: {
                // 查找关联的薪资档案id
                Long salaryFileId = onHold.getLong("salaryfile.id");
                // 获取工资档案数据
                SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(salaryFileId, this.getView());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the on-hold detail form in a new main tab, passing person id, on-hold id and phone
     * number as custom parameters; the caption becomes the localized "停缓发" label, " - " and the
     * person's name.
     */
    private void openOnHoldDetail(DynamicObject onHold) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_onholddetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("personId", onHold.getLong("person.id"));
        showParameter.setCustomParam("onHoldId", onHold.getLong("id"));
        showParameter.setCustomParam("phoneNo", onHold.getLong("phoneno"));
        // 标题
        StringBuilder builder = new StringBuilder();
        builder.append(ResManager.loadKDString("停缓发", SIMPLE_NAME + '_' + 5, SWC_HSAS_FORMPLUGIN)).append(" - ")
                .append(onHold.getString("person.name"));
        showParameter.setCaption(builder.toString());
        this.getView().showForm(showParameter);
    }

    /**
     * The helper returns null when no calculation table form can be built for the task, which is
     * reported like a deleted record; otherwise the task id and form parameter go to
     * checkCalTableState together with this plugin instead of being shown directly.
     */
    private void openCaltableList(DynamicObject onHold) {
        Long calTaskId = onHold.getLong("caltask.id");
        // 打开薪资核算表
        FormShowParameter calTaskShowParameter = CalPayrollTaskHelper.getCalTableListForm(calTaskId);
        if (calTaskShowParameter == null) {
            String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了", SIMPLE_NAME + '_' + 3, SWC_HSAS_FORMPLUGIN);
            this.getView().showErrorNotification(errorTips);
            return;
        }
        CalPayrollTaskHelper.checkCalTableState(this, calTaskId, calTaskShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Parent checks run first, so the cases below only add to what the parent list already
        // does.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            // 删除
            case "delete":
                // Passes this page's id to the delete operation as a variable.
                formOperate.getOption().setVariableValue("pageId", this.getView().getPageId());
                break;
            // 解薪
            case BTN_DONOTHING_RELEASE: {
                // First run: the marker variable is absent, so the selected ids go to the
                // confirmation helper and the run is cancelled. The rerun from confirmCallBack
                // carries the variable and passes through; without it every release attempt would
                // be cancelled again.
                RefObject<String> ReleaseAfterConfirm = new RefObject<String>();
                if (!formOperate.getOption().tryGetVariableValue(RELEASE_AFTERCONFIRM, ReleaseAfterConfirm)) {
                    List<String> selectedRowsId = this.getSelectedRowsId();
                    OnHoldBillHelper.confirmRelPerson(this.getView(), selectedRowsId);
                    args.setCancel(true);
                }
                break;
            }
            // 终止发放
            case BTN_DONOTHING_STOPPAY: {
                // Same two-run scheme as release, keyed on the stop-pay marker variable.
                RefObject<String> StopPayAfterConfirm = new RefObject<String>();
                if (!formOperate.getOption().tryGetVariableValue(STOPPAY_AFTERCONFIRM, StopPayAfterConfirm)) {
                    List<String> selectedRowsId = this.getSelectedRowsId();
                    OnHoldBillHelper.confirmStopPerson(this.getView(), selectedRowsId);
                    args.setCancel(true);
                }
                break;
            }
            // Download accepts at most one row: with three rows selected the error shows and the
            // operation is cancelled, so afterDoOperation never calls downloadFile.
            case BTN_DONOTHING_DOWNLOAD: {
                List<String> selectedRowsId = this.getSelectedRowsId();
                if (selectedRowsId.size() > 1) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请选择一条数据进行下载。", SIMPLE_NAME + '_' + 22, SWC_HSAS_FORMPLUGIN));
                    args.setCancel(true);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        switch (e.getCallBackId()) {
            case BTN_DONOTHING_RELEASE:
                // Only a Yes answer reruns the operation; any other answer leaves the cancelled
                // first run as the final state.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(RELEASE_AFTERCONFIRM, "true");
                    // 解薪
                    this.getView().invokeOperation(BTN_DONOTHING_RELEASE, operateOption);
                }
                break;
            case BTN_DONOTHING_STOPPAY:
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(STOPPAY_AFTERCONFIRM, "true");
                    // 终止发放
                    this.getView().invokeOperation(BTN_DONOTHING_STOPPAY, operateOption);
                }
                break;
            // 异步重新生成数据
            case "datarebuildexception":
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    // The custom value carries the task id as text; Long.parseLong throws
                    // NumberFormatException if it is not numeric.
                    String taskId = e.getCustomVaule();
                    CalPayrollTaskHelper.rebuildCalTableOther(Long.parseLong(taskId), this.getView());
                }
                break;
            // 弹出加载框
            case ACTION_DATAREBUILD_LOADING:
                break;
            default:
                break;
        }
    }

    /**
     * Builds the selected primary keys as strings by concatenation, in the order of the selection
     * collection; a null key would become the text "null".
     */
    private List<String> getSelectedRowsId() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<String> pKIds = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            String primaryKeyValue = row.getPrimaryKeyValue() + "";
            pKIds.add(primaryKeyValue);
        }
        return pKIds;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on the toolbar reach beforeItemClick, and the upload listener routes upload
        // events to beforeUpload and afterUpload.
        this.addItemClickListeners(KEY_TOOLBAR);
        // 上传附件
        Toolbar toolbar = (Toolbar) this.getView().getControl(KEY_TOOLBAR + "ap");
        toolbar.addUploadListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opKey = evt.getOperationKey();
        switch (opKey) {
            case "new": {
                String msg = ResManager.loadKDString("无新增操作权限，请联系管理员。", SIMPLE_NAME + '_' + 6, SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, msg);
                break;
            }
            case BTN_DONOTHING_SUBMIT: {
                String msg = ResManager.loadKDString("无提交并生效操作权限，请联系管理员。", SIMPLE_NAME + '_' + 7, SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, msg);
                break;
            }
            case BTN_DONOTHING_RELEASE: {
                String msg = ResManager.loadKDString("无解薪操作权限，请联系管理员。", SIMPLE_NAME + '_' + 8, SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, msg);
                break;
            }
            case "donothing_upload": {
                String msg = ResManager.loadKDString("无上传附件操作权限，请联系管理员。", SIMPLE_NAME + '_' + 9, SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, msg);
                break;
            }
            case BTN_DONOTHING_DOWNLOAD: {
                String msg = ResManager.loadKDString("无下载附件操作权限，请联系管理员。", SIMPLE_NAME + '_' + 10, SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, msg);
                break;
            }
            case "delete": {
                String msg = ResManager.loadKDString("无删除操作权限，请联系管理员。", SIMPLE_NAME + '_' + 11, SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, msg);
                break;
            }
            case "exportlistbyselectfields": {
                String msg = ResManager.loadKDString("无引出操作权限，请联系管理员。", SIMPLE_NAME + '_' + 12, SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, msg);
                break;
            }
            case BTN_DONOTHING_STOPPAY: {
                String msg = ResManager.loadKDString("无终止发放操作权限，请联系管理员。", SIMPLE_NAME + '_' + 17, SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, msg);
                break;
            }
            case BTN_DONOTHING_UNDO: {
                String msg = ResManager.loadKDString("无撤销操作权限，请联系管理员。", SIMPLE_NAME + '_' + 18, SWC_HSAS_FORMPLUGIN);
                checkPerm(evt, opKey, msg);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads the current user id from the request context as a long and checks it against the
     * "hsas_onholdbill" entity and the item id from BTNTOFIDMAP; without permission it shows the
     * message and cancels the click, otherwise the click proceeds untouched.
     */
    private void checkPerm(BeforeItemClickEvent evt, String opKey, String msg) {
        String permItemId = BTNTOFIDMAP.get(opKey);
        long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X",
                "hsas_onholdbill", permItemId);
        if (!permFlag) {
            this.getView().showErrorNotification(msg);
            evt.setCancel(true);
            return;
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "company.name":
                List<QFilter> filters = args.getQFilters();
                // 不包含档案组织
                QFilter companyFilter = new QFilter("adminorgtype.adminorgtypest.number", "!=", "1040_S");
                // 包含可用管理组织
                QFilter adminFilter = new QFilter("id", "in", getAllTreeOrgIds());
                // 启用 或 禁用都要包含在内
                QFilter statusFilter = new QFilter("enable", "in", new String[]{"1", "0"});
                filters.add(companyFilter);
                filters.add(adminFilter);
                filters.add(statusFilter);
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "company.id":
            case "company.name":
                // 不包含档案组织
                QFilter companyFilter = new QFilter("adminorgtype.adminorgtypest.number", "!=", "1040_S");
                // 包含可用管理组织
                QFilter adminFilter = new QFilter("id", "in", getAllTreeOrgIds());
                // 启用 或 禁用都要包含在内
                QFilter statusFilter = new QFilter("enable", "in", new String[]{"1", "0"});
                filters.add(companyFilter);
                filters.add(adminFilter);
                filters.add(statusFilter);
                break;
            case "salaryfile.empgroup.name":
            case "salaryfile.empgroup.id":
                // 获取有实体权限的人员组
                QFilter empGroupFilter = new QFilter("id", "in",
                        SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        switch (opKey) {
            case BTN_DONOTHING_SUBMIT:
            case BTN_DONOTHING_RELEASE:
            case BTN_DONOTHING_STOPPAY:
            case BTN_DONOTHING_UNDO:
                showOpResult(args, opKey);
                break;
            // 跳转到信息发送配置
            case BTN_DONOTHING_SKIPTOMSGCFG:
                openMsgCfgPage();
                break;
            case BTN_DONOTHING_RESENDMSG:
                showResendResult(args);
                break;
            case BTN_DONOTHING_DOWNLOAD:
                downloadFile();
                break;
            default:
                break;
        }
    }

    /**
     * URLs starting with "http" are downloaded as they are; any other value is encoded and
     * expanded to a full attachment URL first. Each URL starts its own download, and an empty list
     * only shows the no-attachment message.
     */
    private void downloadFile() {
        List<String> selectedRowsId = this.getSelectedRowsId();
        List<String> urlList = OnHoldDetailHelper.getFileUrls(selectedRowsId);
        if (urlList.isEmpty()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无附件信息。", SIMPLE_NAME + '_' + 26, SWC_HSAS_FORMPLUGIN));
            return;
        }
        for (String url : urlList) {
            if (url.startsWith("http")) {
                this.getView().download(url);
                continue;
            }
            url = OnHoldDetailHelper.getEncodedUrl(url);
            this.getView().download(UrlService.getAttachmentFullUrl(url));
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        // 选择的单据id
        List<String> selectedRowsId = this.getSelectedRowsId();
        if (selectedRowsId.isEmpty()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择要执行的数据。", SIMPLE_NAME + '_' + 25, SWC_HSAS_FORMPLUGIN));
            return;
        }
        if (selectedRowsId.size() > 1) {
            return;
        }
        List<Map<String, Object>> attachInfoList = evt.getAttachInfos();
        Map<String, Map<String, Object>> attacheInfoMap = new HashMap<>(attachInfoList.size());
        for (Map<String, Object> attachInfo : attachInfoList) {
            String fileName = (String) attachInfo.get("name");
            attacheInfoMap.put(fileName, attachInfo);
        }
        // 把要上传的文件写入缓存
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("attacheInfoMap", attacheInfoMap);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        List<String> selectedRowsId = this.getSelectedRowsId();
        if (selectedRowsId.isEmpty()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择要执行的数据。", SIMPLE_NAME + '_' + 25, SWC_HSAS_FORMPLUGIN));
            return;
        }
        if (selectedRowsId.size() > 1) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择一条数据进行上传。", SIMPLE_NAME + '_' + 23, SWC_HSAS_FORMPLUGIN));
            return;
        }
        OnHoldDetailHelper.uploadFiles(evt, (IListView) this.getView());
        this.getView().showSuccessNotification(
                ResManager.loadKDString("上传成功", SIMPLE_NAME + '_' + 24, SWC_HSAS_FORMPLUGIN));
    }

    /**
     * Opens the generic list form "bos_list" over the entity "hsbs_onholdmsgcfg" in a new main
     * tab.
     */
    private void openMsgCfgPage() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("hsbs_onholdmsgcfg");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(listShowParameter);
    }

    /**
     * A null result means nothing to report. The platform's own message is switched off and
     * replaced: when all records succeed, a per-operation notice and a refresh follow; otherwise
     * the error texts are gathered, a lone error is shown as a notification, and anything more
     * opens the summary form.
     */
    private void showOpResult(AfterDoOperationEventArgs args, String opKey) {
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        operationResult.setShowMessage(false);

        int total = operationResult.getBillCount();
        int success = operationResult.getSuccessPkIds().size();
        // 全部成功
        if (total == success) {
            switch (opKey) {
                // 提交并生效
                case BTN_DONOTHING_SUBMIT:
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("提交成功", SIMPLE_NAME + '_' + 0, SWC_HSAS_FORMPLUGIN));
                    break;
                case BTN_DONOTHING_RELEASE:
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("解薪成功", SIMPLE_NAME + '_' + 15, SWC_HSAS_FORMPLUGIN));
                    break;
                case BTN_DONOTHING_STOPPAY:
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("终止发放成功", SIMPLE_NAME + '_' + 19, SWC_HSAS_FORMPLUGIN));
                    break;
                case BTN_DONOTHING_UNDO:
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("撤销成功", SIMPLE_NAME + '_' + 20, SWC_HSAS_FORMPLUGIN));
                    break;
                default:
                    break;
            }
            this.getView().invokeOperation("refresh");
            return;
        }

        // 如果是校验失败的，不弹全局消息框，只弹单条校验错误
        List<IOperateInfo> operateInfoList = operationResult.getAllErrorOrValidateInfo();
        List<String> errorMsgList = new ArrayList<>(operateInfoList.size());
        for (IOperateInfo iOperateInfo : operateInfoList) {
            errorMsgList.add(iOperateInfo.getMessage());
        }
        if (errorMsgList.size() == 1) {
            this.getView().showErrorNotification(errorMsgList.get(0));
            return;
        }

        // Example: 5 records with 3 successes give fail = 2; the summary form lists the errors and
        // the list refreshes because some records changed.
        int fail = total - success;
        showOpMessage(total, success, fail, errorMsgList, opKey);
        if (success > 0) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Unlike showOpResult, the single-record failure returns before setShowMessage(false), so for
     * total 1 and success 0 the platform shows its own message and no summary form opens.
     */
    private void showResendResult(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }

        int total = operationResult.getBillCount();
        int success = operationResult.getSuccessPkIds().size();
        // 全部成功
        if (total == success) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("重发消息成功", SIMPLE_NAME + '_' + 13, SWC_HSAS_FORMPLUGIN));
            // 刷新界面
            this.getView().invokeOperation("refresh");
            return;
        }

        // 如果是1条数据校验失败了，不弹全局消息框，只弹单条校验错误
        if (total == 1 && success == 0) {
            return;
        }

        operationResult.setShowMessage(false);

        List<IOperateInfo> operateInfoList = operationResult.getAllErrorOrValidateInfo();
        List<String> errorMsgList = new ArrayList<>(operateInfoList.size());
        for (IOperateInfo iOperateInfo : operateInfoList) {
            errorMsgList.add(iOperateInfo.getMessage());
        }

        int fail = total - success;

        showResendMessage(total, success, fail, errorMsgList);
        if (success > 0) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Builds "共选择%d条记录，%d条成功，%d条失败。" from the counts, e.g. 5, 3, 2, and picks the result form
     * title from the operation key.
     */
    private void showOpMessage(int total, int success, int fail, List<String> errorMsgList, String opKey) {
        String message = String.format(
                ResManager.loadKDString("共选择%d条记录，%d条成功，%d条失败。", SIMPLE_NAME + '_' + 1, SWC_HSAS_FORMPLUGIN), total,
                success, fail);
        FormShowParameter parameters = null;
        switch (opKey) {
            case BTN_DONOTHING_SUBMIT:
                parameters =
                        SWCShowFormServiceHelper.getOperationResultParameter(
                                ResManager.loadKDString("提交并生效", SIMPLE_NAME + '_' + 4, SWC_HSAS_FORMPLUGIN), message,
                                errorMsgList);
                break;
            case BTN_DONOTHING_RELEASE:
                parameters =
                        SWCShowFormServiceHelper.getOperationResultParameter(
                                ResManager.loadKDString("解薪", SIMPLE_NAME + '_' + 16, SWC_HSAS_FORMPLUGIN), message,
                                errorMsgList);
                break;
            case BTN_DONOTHING_STOPPAY:
                parameters =
                        SWCShowFormServiceHelper.getOperationResultParameter(
                                ResManager.loadKDString("终止发放", SIMPLE_NAME + '_' + 21, SWC_HSAS_FORMPLUGIN), message,
                                errorMsgList);
                break;
            case BTN_DONOTHING_UNDO:
                parameters =
                        SWCShowFormServiceHelper.getOperationResultParameter(
                                ResManager.loadKDString("撤销", SIMPLE_NAME + '_' + 26, SWC_HSAS_FORMPLUGIN), message,
                                errorMsgList);
                break;
            default:
                break;
        }
        this.getView().showForm(parameters);
    }

    /**
     * Same count summary as showOpMessage, always titled with the resend label.
     */
    private void showResendMessage(int total, int success, int fail, List<String> errorMsgList) {
        String message = String.format(
                ResManager.loadKDString("共选择%d条记录，%d条成功，%d条失败。", SIMPLE_NAME + '_' + 1, SWC_HSAS_FORMPLUGIN), total,
                success, fail);

        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                ResManager.loadKDString("重发消息", SIMPLE_NAME + '_' + 14, SWC_HSAS_FORMPLUGIN), message, errorMsgList);

        this.getView().showForm(parameters);
    }

}
