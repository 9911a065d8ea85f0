/*
 * Drives the cost-allocation template list, built on an admin-organization permission list base.
 * Disable loads the selected templates and cancels only when none is enabled, then uses the same
 * confirm round trip as the edit form: the first call is cancelled, and confirmCallBack runs
 * disable again with a confirm variable. Scope setting first passes a permission check that throws
 * when it fails, and then needs one selected, enabled template; once the operation succeeds, the
 * setting form opens for that row. Scope view, once it succeeds, opens the scope list for the
 * selected templates with status C, or with no id list when nothing is selected. The
 * createorg.name common filter also gets a blank default.
 */
package kd.swc.hsas.formplugin.web.costallot;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;

/**
 * 费用分配模板列表界面
 *
 */
public class AllotTplList extends SWCAdminOrgPermList {

    /**
     * Operation keys shared by beforeDoOperation, afterDoOperation and isNeedAuthCheck.
     */
    private static final String ALLOTTPL_SCOPE_SETTING = "donothing_setting";//设置适用范围
    private static final String ALLOTTPL_SCOPE_VIEW = "donothing_view";//查看

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if("disable".equals(operateKey)) {
            //业务状态为已启用的记录才可禁用
            IListView view = (IListView)this.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottpl");
            // Loads the stored records for every selected key, so the enable check uses saved
            // values rather than list columns.
            DynamicObject[] dyObjArr = serviceHelper.query(primaryKeyValues);
            List<DynamicObject> dyObjList = new ArrayList();
            for(DynamicObject dynamicObject : dyObjArr) {
                if(!"1".equals(dynamicObject.getString("enable"))) {
                    dyObjList.add(dynamicObject);
                }
            }
            // Cancels only when the count of non-enabled records equals the selection size. For
            // example, with 3 selected and 1 enabled, 2 ≠ 3 and disable goes on.
            if(dyObjList.size() == selectedRows.size()) {
                this.getView().showErrorNotification(ResManager.loadKDString("只可禁用业务状态为已启用的记录！", "AllotTplList_0", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //弹窗提示
            RefObject<String> refObject = new RefObject();
            // Same confirm handshake as the edit form: a missing confirm variable means this is
            // the first call.
            if (!formOperate.getOption().tryGetVariableValue("confirm", refObject)) {
                args.setCancel(true);
                String message = ResManager.loadKDString("禁用模板的同时会终止所有组织使用该模板，是否确认？", "AllotTplList_1", "swc-hsas-formplugin", new Object[0]);
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("disable"));
            }
        } else if(ALLOTTPL_SCOPE_SETTING.equals(operateKey)) {
            // Runs before the selection check; when the permission is missing it throws
            // KDBizException, and that message ends the operation.
            checkSetAllotTplScope();
            IListView view = (IListView)this.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            //设置适用范围仅支持单选
            if(selectedRows == null || selectedRows.size() == 0 || selectedRows.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一条费用分配模板进行设置", "AllotTplList_2", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            //仅启用状态的费用分配模板允许维护适用范围
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottpl");
            // The single selected key is reloaded so the enable value is the saved one.
            DynamicObject dynamicObject = serviceHelper.queryOne(primaryKeyValues[0]);
            if(!"1".equals(dynamicObject.getString("enable"))) {
                // The template number is put in front of the message so the user can tell which
                // template was refused.
                String errorMessage =  dynamicObject.getString("number") + ResManager.loadKDString("模版未启用，不能设置适用范围！", "AllotTplList_3", "swc-hsas-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorMessage);
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 检查是否能设置适用范围
     *        设置适用范围需要费用分配范围维护的权限
     */
    private void checkSetAllotTplScope() {
        // The permission is checked on the scope entity hsas_allottplscope, not on the template
        // entity this list shows.
        boolean hasSalaryFilePerm = checkPermission("47156aff000000ac", "hsas_allottplscope");
        if(!hasSalaryFilePerm) {
            String message = SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("设置使用范围", "AllotTplList_6", "swc-hsas-formplugin", new Object[0]));
            throw new KDBizException(message);
        }
    }

    /**
     * 检查权限
     * @param permItemId
     * @param entityName - 实体
     * @return
     */
    private boolean checkPermission(String permItemId, String entityName) {
        // The request context holds the user id as a string; Long.parseLong throws
        // NumberFormatException if it is not numeric.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", entityName, permItemId);
        return hasPerm;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only Yes on the disable callback starts disable again, now carrying the confirm
        // variable.
        if ("disable".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            OperateOption op = OperateOption.create();
            op.setVariableValue("confirm", "true");
            this.getView().invokeOperation("disable", op);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // isNeedAuthCheck limits the handling to the two scope keys; other successful operations
        // get only the base-class handling.
        if(isNeedAuthCheck(operateKey) && operationResult != null && operationResult.isSuccess()) {
            //操作成功
            if(ALLOTTPL_SCOPE_SETTING.equals(operateKey)) {
                IListView view = (IListView)this.getView();
                ListSelectedRowCollection selectedRows = view.getSelectedRows();
                //设置适用范围仅支持单选
                if(selectedRows == null || selectedRows.size() == 0 || selectedRows.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择一条费用分配模板进行设置", "AllotTplList_2", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hsas_allottplscopeset");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The one selected key goes to the setting form as allotTplId.
                showParameter.setCustomParam("allotTplId", primaryKeyValues[0]);
                showParameter.setCaption(ResManager.loadKDString("设置适用范围", "AllotTplList_4", "swc-hsas-formplugin", new Object[0]));
                this.getView().showForm(showParameter);
            } else if(ALLOTTPL_SCOPE_VIEW.equals(operateKey)) {
                //查看 ：仅已审核的费用分配模板才能执行查看
                IListView view = (IListView)this.getView();
                ListSelectedRowCollection selectedRows = view.getSelectedRows();

                /*
                 * 查看 允许不选数据，打开后再选数据
                 * 1）选中记录：仅已审核的费用分配模板才能执行查看；
                 * 2）若选择的模板全部为未审核不可查看的单据，显示提示：所选模板都未审核，不能进行查看操作！
                 */
                List<String> allotTplIdList = new ArrayList<>();//费用分配模板id列表
                // With no selection the list opens with an empty id list, which openAllottplScope
                // leaves out, so no template ids are passed.
                if(selectedRows == null || selectedRows.size() == 0) {
                    openAllottplScope(allotTplIdList);
                    return;
                }
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottpl");
                DynamicObject[] dynamicObjectArr = serviceHelper.query(primaryKeyValues);

                List<DynamicObject> failList = new ArrayList<>();
                for(DynamicObject dynamicObject : dynamicObjectArr) {
                    // Only templates with status C are collected for viewing; the rest are counted
                    // in failList.
                    if(!"C".equals(dynamicObject.getString("status"))) {
                        failList.add(dynamicObject);
                    } else {
                        // The id is taken from the loaded record and turned into a String to match
                        // the list parameter's type.
                        allotTplIdList.add(String.valueOf(dynamicObject.getLong("id")));
                    }
                }
                // The error is raised only when every selected template fails. For example, with 3
                // selected and 2 at status C, the list opens with those 2 ids.
                if(failList.size() == selectedRows.size()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选模版都未审核，不能进行查看操作！", "AllotTplList_5", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                //打开分配模板适用范围列表
                openAllottplScope(allotTplIdList);
            }
        }
    }

    /**
     * 判断操作，需要进行权限校验
     * @param operateKey
     * @return
     */
    private boolean isNeedAuthCheck(String operateKey) {
        // True only for the scope-setting and scope-view keys.
        if(!ALLOTTPL_SCOPE_SETTING.equals(operateKey) && !ALLOTTPL_SCOPE_VIEW.equals(operateKey)) {
            return false;
        }
        return true;
    }

    /**
     * 打开费用分配模板适用范围页面
     * @param allotTplIdList
     */
    private void openAllottplScope(List<String> allotTplIdList) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");//动态列表
        listShowParameter.setBillFormId("hsas_allottplscope");//费用分配范围维护单据
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The id list is sent only when it has entries, so an empty list means the receiving list
        // gets no allotTplIdList parameter.
        if(allotTplIdList.size() > 0) {
            listShowParameter.setCustomParam("allotTplIdList", allotTplIdList);
        }
        // applyScopeOp is always view here, whichever path led to the call.
        listShowParameter.setCustomParam("applyScopeOp", "view");
        this.getView().showForm(listShowParameter);
    }

    /**
     * 过滤面板初始化。设置过滤条件默认值
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // The platform may give null when the panel has no common filter columns, in which case
        // nothing changes.
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if(commonFilterColumnList != null) {
            for(FilterColumn listFilter : commonFilterColumnList) {
                // Each common filter column is cast to CommonFilterColumn, since the field name
                // and default values are read and set through that type.
                CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
                String fieldName = commFilter.getFieldName();
                switch(fieldName) {
                    //创建组织默认不设过滤值
                    case "createorg.name" :
                        // Called after the base class, so this replaces any default it set for
                        // createorg.name with a one-element array holding an empty string; other
                        // columns keep their defaults.
                        commFilter.setDefaultValues(new Object[] {""});
                    default :
                        break;
                }
            }
        }
    }
}
