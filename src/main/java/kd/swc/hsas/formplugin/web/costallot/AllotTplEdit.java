/*
 * Backs the cost-allocation template edit form by making asumdim required, limiting the
 * allottplitem picker to salary items of the bill's main accounting organization, and guarding its
 * operations. Save and submit are blocked when there are no entry rows or when a salary item
 * appears more than once. Disable reloads the stored record, requires it to be enabled, and
 * cancels the first attempt so a confirm dialog can show; confirmCallBack then runs disable again
 * with a confirm variable, and that second pass goes through. After a successful scope-setting or
 * scope-view operation, the record must still exist before the scope form or scope list opens for
 * it.
 */
package kd.swc.hsas.formplugin.web.costallot;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 费用分配模板单据管理界面
 *
 */
public class AllotTplEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        // The base class binds first, so the required flag is set on a control that already holds
        // the loaded data.
        super.afterBindData(e);

        BasedataEdit asumdimBaseData = this.getControl("asumdim");
        asumdimBaseData.setMustInput(true);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        /*
         * 给分录上的f7添加f7监听
         */
        BasedataEdit allotTplItem = this.getView().getControl("allottplitem");
        // Registers this plugin for the allottplitem picker only, so beforeF7Select needs no check
        // of which control fired; without this call the org filter is never applied.
        allotTplItem.addBeforeF7SelectListener(this);

    }



    /**
     * 薪酬项目F7查询过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The result can be null when the bill has no main organization value; it is passed to the
        // list filter as is.
        QFilter qFilter = createMainOrgFilter();
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 获取主会计组织过滤
     *
     * 薪酬项目（hsas_allottpl.entryentity.allottplitem）的业务视图组织取主表的主会计组织。
     * @return
     */
    public QFilter createMainOrgFilter() {
        // 取机构属性
        MainEntityType billEntityType = getModel().getDataEntityType();
        // getMainOrg gives the name of the entity's main-organization property; a blank name means
        // there is nothing to filter by.
        String mainOrgProp = billEntityType.getMainOrg();
        if(StringUtils.isNotBlank(mainOrgProp)) {
            DynamicObject mainOrgObj = (DynamicObject)getModel().getValue(mainOrgProp);
            if(mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                // The primary key is cast straight to long, so the filter is built from the
                // numeric id of the selected organization.
                long orgID = (long)mainOrgObj.getPkValue();
                IBaseDataService baseDataService = (IBaseDataService) getModel().getService(IBaseDataService.class);
                // Asks the platform base-data service for the hsbs_salaryitem filter that belongs
                // to this organization.
                QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem",orgID);
                return qFilter;
            }
        }
        // Reached when the entity has no main-organization property, or when that field is empty
        // or has no key.
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Both branches run only after a successful operation; failed operations leave the form
        // untouched here.
        if(operationResult != null && operationResult.isSuccess()) {
            //操作成功
            if("modify".equals(operateKey)) {
                //编辑时校验状态，状态不为暂存则提示
                String status = getModel().getDataEntity().getString("status");
                // Any status other than A shows the error tip; the check runs after modify has
                // already succeeded.
                if(!"A".equals(status)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("只有暂存的数据才可编辑", "AllotTplEdit_0", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
            } else if("donothing_setting".equals(operateKey)) {
                //设置适用范围
                Object primaryKeyValue = getModel().getDataEntity().getPkValue();
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_allottpl");
                // The record is checked again in storage because it may have been deleted since
                // the form loaded; in that case the error is shown and nothing opens.
                boolean existsFlag = helper.isExists(primaryKeyValue);
                if(!existsFlag) {
                    String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了", "AllotTplEdit_6", "swc-hsas-formplugin", new Object[0]);
                    getView().showErrorNotification(errorTips);
                    return;
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hsas_allottplscopeset");//适用范围设置单据
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The scope-setting form gets the template key under allotTplId, the same key the
                // list plugin uses.
                showParameter.setCustomParam("allotTplId", primaryKeyValue);
                this.getView().showForm(showParameter);
            } else if("donothing_view".equals(operateKey)) {
                //查看适用范围
                Object primaryKeyValue = getModel().getDataEntity().getPkValue();
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_allottpl");
                boolean existsFlag = helper.isExists(primaryKeyValue);
                if(!existsFlag) {
                    String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了", "AllotTplEdit_6", "swc-hsas-formplugin", new Object[0]);
                    getView().showErrorNotification(errorTips);
                    return;
                }
                // Opens the generic bos_list hosting hsas_allottplscope with allotTplIdList and
                // applyScopeOp set to view, the same parameters the list plugin's
                // openAllottplScope sends.
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setFormId("bos_list");//动态列表
                listShowParameter.setBillFormId("hsas_allottplscope");//费用分配范围维护单据
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                List<String> allotTplIdList = new ArrayList<>();//费用分配模板id列表
                // The key is stored as a String because the receiving list takes a list of string
                // ids.
                allotTplIdList.add(primaryKeyValue.toString());
                listShowParameter.setCustomParam("allotTplIdList", allotTplIdList);
                listShowParameter.setCustomParam("applyScopeOp", "view");
                this.getView().showForm(listShowParameter);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Save and submit run the same checks in the same order; the early return keeps the
        // duplicate check from running on an empty entry.
        if("save".equals(operateKey)) {
            //暂存
            boolean hasEntrytity = checkHasEntrytity();
            if(!hasEntrytity) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请至少设置一行分配设置", "AllotTplEdit_1", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            // A true result means duplicates were found and already shown in a result form, so
            // only the cancel is left to do.
            boolean checkSalaryItemFlag = checkSalaryItem();
            if(checkSalaryItemFlag) {
                args.setCancel(true);
            }
        }else if("submit".equals(operateKey)) {
            boolean hasEntrytity = checkHasEntrytity();
            if(!hasEntrytity) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请至少设置一行分配设置", "AllotTplEdit_1", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            boolean checkSalaryItemFlag = checkSalaryItem();
            if(checkSalaryItemFlag) {
                args.setCancel(true);
            }
        }
        // A separate if rather than else-if, but the keys differ, so at most one of these blocks
        // runs for an operation.
        if("disable".equals(operateKey)) {
            //禁用校验：只能禁用业务状态为已启用的记录
            Object pkValue = getModel().getDataEntity().getPkValue();
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottpl");
            // queryOne reloads the saved record instead of trusting the form values; null means it
            // was deleted elsewhere.
            DynamicObject dynamicObject = serviceHelper.queryOne(pkValue);
            if(dynamicObject == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了", "AllotTplEdit_6", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // enable is compared as the string "1"; any other value, null included, rejects the
            // disable.
            if(!"1".equals(dynamicObject.getString("enable"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("只可禁用业务状态为已启用的记录！", "AllotTplEdit_7", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //弹窗提示
            RefObject<String> refObject = new RefObject();
            // Confirmation round trip: when the confirm variable is missing, this is the first
            // call, so it is cancelled and the dialog is shown. Only the call made from
            // confirmCallBack carries the variable and reaches the operation.
            if(!op.getOption().tryGetVariableValue("confirm", refObject)) {
                args.setCancel(true);
                String message = ResManager.loadKDString("禁用模板的同时会终止所有组织使用该模板，是否确认？", "AllotTplList_1", "swc-hsas-formplugin", new Object[0]);
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("disable"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes on the disable callback goes on; with any other answer the first, cancelled
        // call is the last one.
        if ("disable".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            OperateOption op = OperateOption.create();
            // Only the presence of this variable is tested in beforeDoOperation; its value is
            // never read.
            op.setVariableValue("confirm", "true");
            this.getView().invokeOperation("disable", op);
        }
    }

    /**
     * 判断是否有分录数据
     *
     * @return
     */
    private boolean checkHasEntrytity() {
        // A missing collection and an empty one are treated the same: no rows means save and
        // submit are refused.
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        if (null == entryentity) {
            return false;
        }
        if (entryentity.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * 校验薪酬项目分配设置
     * 1. 校验重复
     */
    private boolean checkSalaryItem() {
        // One set spans all rows, so a repeat is caught both across rows and within the
        // multi-select field of one row.
        Set<Long> salaryItemIdSet = new HashSet<>();
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
        List<String> failList = new ArrayList<>();
        for (DynamicObject dynamicObject : entryEntity) {
            //薪酬项目
            DynamicObjectCollection salaryItemCollection = dynamicObject.getDynamicObjectCollection("allottplitem");
            for (DynamicObject salaryItem : salaryItemCollection) {
                // allottplitem is a multi-select basedata collection; each element holds the
                // referenced salary item under fbasedataid.
                Long salaryItemId = salaryItem.getLong("fbasedataid.id");
                // Set.add returns false for an id already seen, so only second and later sightings
                // fail. For example, rows {A,B} and {B,B} give two messages for B and none for A.
                if (!salaryItemIdSet.add(salaryItemId)) {
                    //重复
                    String baseDataName = salaryItem.getString("fbasedataid.name");
                    String failMessage = String.format(ResManager.loadKDString("薪酬项目 %s 同时出现在多条记录中！", "AllotTplEdit_2", "swc-hsas-formplugin", new Object[0]),
                                                        baseDataName);
                    failList.add(failMessage);
                }
            }
        }
        if (!failList.isEmpty()) {
            String operateName = ResManager.loadKDString("薪酬项目校验", "AllotTplEdit_4", "swc-hsas-formplugin", new Object[0]);
            String message = ResManager.loadKDString("薪酬项目唯一性校验", "AllotTplEdit_5", "swc-hsas-formplugin", new Object[0]);
            // All duplicate messages are gathered and shown together in one operation-result form
            // instead of stopping at the first.
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, message, failList);
            this.getView().showForm(parameters);
            return true;
        }
        return false;
    }



}
