/*
 * Drives the approval bill template list: it limits rows to effective templates created by the
 * current user and dispatches toolbar operations. Share and cancel-share show confirm dialogs
 * whose callback ids route the answer through confirmCallBack to ApproveSettingHelper, which then
 * reports counts and refreshes the list. Reference and manage-shared open a modal lookup list of
 * shared, effective templates. Its close callback, keyed by that list's form id, opens a copy or a
 * read-only view of the chosen template, or refreshes the list. Enable triggers submit, and a
 * successful submit triggers audit, with their result messages hidden unless the operation option
 * sets showTips.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveSettingHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 审批单模板列表插件
 */
public class CalApproveBillTplList extends AbstractListPlugin {


    @Override
    public void initialize() {
        super.initialize();
        // Setting the filter during initialize means the first load of the list already applies
        // it.
        getEffectData();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListView listView = (ListView) getView();
        String billFormId = listView.getBillFormId();
        // History lists, whose bill form id contains his, keep their enable filter order. Other
        // lists get the enable combo items sorted descending by value, so for example values 0 and
        // 1 become 1 then 0.
        if (!billFormId.contains("his")) {
            FilterColumn filterColumn = args.getFilterColumn("enable");
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            List<ComboItem> comboItems = commonFilterColumn.getComboItems();
            comboItems.sort((c1, c2) -> (c2.getValue().compareTo(c1.getValue())));
        }

    }


    /**
     * 拦截列表操作，分发到对应处理
     *
     * @param args 操作事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        IListView listView = (IListView) getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();

        // None of these branches cancels the operation except beforeCopyDo on a bad selection;
        // dialogs and forms opened here are answered later in confirmCallBack or closedCallBack.
        switch (key) {
            case "shareop":
                shareTips();
                break;
            case "copyop":
                beforeCopyDo(args, selectedRows);
                break;
            case "referenceap":
                setListShowParam("hsas_apvreferencelist");
                break;
            case "cancelsharedap":
                //取消共享前提示确认
                cancelShareTips();
                break;
            case "managesharedap":
                setListShowParam("hsas_apveditsharelist");
                break;
            case "enable":
                // Enable starts a submit, and afterDoOperation chains a successful submit into
                // audit.
                getView().invokeOperation("submit");
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        FormOperate formOperate = (FormOperate) args.getSource();
        // Unless the operation option sets showTips to true, the result message of submit and
        // audit is suppressed; the enable chain invokes both without options, so it runs silently.
        if (StringUtils.equals("submit", key) || StringUtils.equals("audit", key)) {
            boolean idShowTips = Boolean.parseBoolean(formOperate.getOption()
                    .getVariableValue("showTips", String.valueOf(false)));
            if (!idShowTips) {
                OperationResult operationResult = args.getOperationResult();
                // A null result leaves the whole method, which also skips the submit-to-audit step
                // below.
                if (operationResult == null) {
                    return;
                }
                operationResult.setShowMessage(false);
            }

        }

        switch (key) {
            case "submit":
                if (args.getOperationResult().isSuccess()) {
                    // Audit only follows a submit that succeeded, so a failed submit leaves the
                    // template unaudited.
                    getView().invokeOperation("audit");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = (String) messageBoxClosedEvent.getCallBackId();
        IListView listView = (IListView) getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // Primary keys are read as Long, and the same id list feeds both share and cancel-share.
        List<Long> pkIdList = new ArrayList(10);
        for (ListSelectedRow row : selectedRows) {
            Long pkId = (Long) row.getPrimaryKeyValue();
            pkIdList.add(pkId);
        }
        // The callback id is the one given to ConfirmCallBackListener in shareTips or
        // cancelShareTips.
        switch (key) {
            case "shareCheck":
                shareCheckClose(messageBoxClosedEvent, pkIdList);
                break;
            case "cancelShareCheck":
                cancelShareCheckClose(messageBoxClosedEvent, pkIdList);
                break;
            default:
                break;
        }

    }

    /**
     * 关闭
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // A child form that closes without returning data needs no action.
        if (returnData == null) {
            return;
        }
        String actionId = event.getActionId();
        // The action id is the form id passed to CloseCallBack in setListShowParam, so it
        // identifies which lookup list closed.
        switch (actionId) {
            //复制和单据查看
            case "hsas_apvreferencelist":
                referenceCancelListClose(returnData);
                break;
            case "hsas_apveditsharelist":
                // Managing shares can change which templates are shared, so the list is reloaded.
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }


    /**
     * 默认只显示当前用户创建的已生效数据
     */
    private void getEffectData() {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // iseffect=1 hides templates not yet marked effective, and the creator condition restricts
        // rows to the logged-in user.
        QFilter qFilter = new QFilter("iseffect", "=", 1);
        qFilter.and(new QFilter("creator", "=", RequestContext.get().getUserId()));
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }


    /**
     * 复制前校验选中行，通过后打开新增页面复制模板
     *
     * @param args
     * @param selectedRows
     */
    private void beforeCopyDo(BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRows) {
        // Copy needs exactly one row: no selection shows a tip, more than one shows an error, and
        // both cases cancel the operation.
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "CalApproveBillTplTips_7", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。",
                    "CalApproveBillTplTips_34", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
        Long pkId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_approvebilltpl");
        // The source id is passed only as a custom parameter together with the copy marker, while
        // the form's own pkId stays unset, so it opens in ADDNEW status as a new record.
        showParameter.setCustomParam("pkId", pkId);
        showParameter.setCustomParam("copy", "copy");
        //新增
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);

    }


    /**
     * 取消共享处理
     *
     * @param messageBoxClosedEvent
     * @param pkIdList              主键集合
     */
    private void cancelShareCheckClose(MessageBoxClosedEvent messageBoxClosedEvent, List<Long> pkIdList) {
        //点击确定按钮
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // The helper returns the number of selected templates that were not shared. Example: 5
            // selected with 2 not shared gives 5 total, 3 cancelled and 2 not shared, shown in a
            // result form.
            int notShareNum = ApproveSettingHelper.setShareScheme(pkIdList);
            int size = pkIdList.size();
            //有取消共享，反馈取消共享结果
            if (0 < notShareNum) {
                FormShowParameter parameters = ApproveSettingHelper.getOperationResultParameter(String.format(ResManager.loadKDString("共%s份审批单模版，%s份取消共享成功，%s份还未共享，无需取消共享。",
                        "CalApproveBillTplEdit_6", "swc-hsas-formplugin"), size, size - notShareNum, notShareNum));
                this.getView().showForm(parameters);
            } else {
                // When the helper reports zero unshared templates, a plain success notice is shown
                // instead of the result form.
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("取消共享成功",
                        "CalApproveBillTplEdit_4", "swc-hsas-formplugin")));
            }
            // The list is refreshed in both branches so it shows the new share flags.
            this.getView().invokeOperation("refresh");

        }
    }


    /**
     * Applies sharing to the selected templates only when the user answers Yes; any other answer
     * does nothing.
     */
    private void shareCheckClose(MessageBoxClosedEvent messageBoxClosedEvent, List<Long> pkIdList) {

        //点击确定按钮
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // The returned count fills the already-shared slot of the message. Example: 4 selected
            // with 1 already shared gives 4 total, 3 shared and 1 already shared.
            int shareNum = ApproveSettingHelper.setHasShareScheme(pkIdList);
            int total = pkIdList.size();
            //有共享，反馈共享结果
            if (0 < shareNum) {
                FormShowParameter parameters = ApproveSettingHelper.getOperationResultParameter(String.format(ResManager.loadKDString("共%s份审批单模版，%s份共享成功，%s份已共享，无需再次共享。",
                        "CalApproveBillTplEdit_5", "swc-hsas-formplugin"), total, total - shareNum, shareNum));
                this.getView().showForm(parameters);
            } else {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("共享成功",
                        "CalApproveBillTplEdit_3", "swc-hsas-formplugin")));
            }
            this.getView().invokeOperation("refresh");

        }
    }



    /**
     * 关闭处理
     *
     * @param returnData 返回参数
     */
    private void referenceCancelListClose(Map<String, Object> returnData) {
        // savereference means the user chose to copy the picked shared template; any other value,
        // including null, opens it read-only.
        String operation = (String) returnData.get("operation");
        //复制处理
        if ("savereference".equals(operation)) {
            copyApvBillTpl(returnData);

        } else {
            //单据查看
            showApvBillTpl(returnData);
        }
        // The list is reloaded after either branch.
        getView().invokeOperation("refresh");
    }

    /**
     * 复制
     *
     * @param returnData 返回参数
     */
    private void copyApvBillTpl(Map<String, Object> returnData) {
        String name = (String) returnData.get("operaresultName");
        Long id = (Long) returnData.get("operaresultId");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_approvebilltpl");
        // The picked template's id and name go in as custom parameters with the copy marker, the
        // same way beforeCopyDo opens a copy, so the form starts as a new record.
        showParameter.setCustomParam("pkId", id);
        showParameter.setCustomParam("name", name);
        showParameter.setCustomParam("copy", "copy");
        //新增
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 点击查看单据
     *
     * @param returnData 返回参数
     */
    private void showApvBillTpl(Map<String, Object> returnData) {
        String name = (String) returnData.get("operaresultName");
        Long id = (Long) returnData.get("operaresultId");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_approvebilltpl");
        // Unlike the copy path, the id is set as pkId and the status is VIEW, so the existing
        // template opens read-only under its own name.
        showParameter.setPkId(id);
        showParameter.setCaption(name);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }


    /**
     * 设置跳转列表参数
     *
     * @param formId 列表标识
     */
    private void setListShowParam(String formId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId(formId);
        listShowParameter.setBillFormId("hsas_approvebilltplf7");
        // Lookup mode makes the list act as a picker; referencing allows one template, while
        // managing shares allows several.
        listShowParameter.setLookUp(true);
        if ("hsas_apvreferencelist".equals(formId)) {
            listShowParameter.setMultiSelect(false);
            listShowParameter.setCaption(ResManager.loadKDString("引用审批单据共享模板",
                    "CalApproveBillTplEdit_14", "swc-hsas-formplugin"));
        } else {
            listShowParameter.setMultiSelect(true);
            listShowParameter.setCaption(ResManager.loadKDString("管理审批单据共享模板",
                    "CalApproveBillTplEdit_15", "swc-hsas-formplugin"));
        }

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // Only templates that are both shared and effective are offered, whichever list is opened.
        QFilter filter = new QFilter("issharescheme", "=", Boolean.TRUE);
        filter.and(new QFilter("iseffect", "=", 1));
        listFilterParameter.setFilter(filter);
        listShowParameter.setListFilterParameter(listFilterParameter);
        // The form id doubles as the callback action id that closedCallBack switches on.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 引用共享提示
     */
    private void shareTips() {
        // OKCancel plus the shareCheck callback id routes the user's answer through
        // confirmCallBack to shareCheckClose.
        this.getView().showConfirm(ResManager.loadKDString("共享后，其他用户可复制引用最新的模板信息，且不受该模板的变更所影响。确定继续？",
                "CalApproveBillTplTips_10", "swc-hsas-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("shareCheck"));
    }


    /**
     * 共享取消提示
     */
    private void cancelShareTips() {
        // The routing matches shareTips, with cancelShareCheck leading to cancelShareCheckClose.
        this.getView().showConfirm(ResManager.loadKDString("取消共享，其他用户无法复制引用该模板，但不影响已经引用过的数据。确定继续？",
                "CalApproveBillTplTips_39", "swc-hsas-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("cancelShareCheck"));
    }


}
