/*
 * Adds checks and confirmation steps around the list operations for calculation period types.
 * Before maintenance it stops if the record is gone or disabled. Before submit or audit it flags
 * records with no period entries. Before disable it asks the user to confirm. Each confirmation
 * path cancels the first attempt and shows a dialog; on acceptance it re-invokes the same
 * operation with an "operation" option variable set, which the before-hook sees so that the second
 * pass goes through. Both a successful maintenance and a click on the number column record in the
 * page cache which entry way was used.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalShowFormServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class CalPeriodList extends SWCDataBaseList {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch(operateKey){
            case "donothing_maintenance":
                // 前置拦截数据是否停用，如果已停用，则不允许维护
                validateEnable(args);
                break;
            case "listsubmit":
            case "audit":
                RefObject ref = new RefObject<Boolean>();
                // tryGetVariableValue succeeds when the variable exists, as on the re-invocation
                // from closedCallBack; its value is not checked, and validation is skipped.
                if(operate.getOption().tryGetVariableValue("operation", ref)){
                    break;
                }// 已确认过则跳出
                // 校验是否有分录内容为空的单据，有则给出提示
                validateEntryNums(args, operateKey);
                break;
            case "listdisable" ://禁用
                RefObject operation = new RefObject<Boolean>();// 是否二次确认过
                if(operate.getOption().tryGetVariableValue("operation", operation)){
                    break;
                }// 已确认过则跳出
                // 进行二次确认操作
                args.setCancel(true);
                ListSelectedRowCollection rowColl = args.getListSelectedData();
                this.getView().showConfirm(String.format(ResManager.loadKDString(
                        "禁用选中的%s行记录，将导致被禁用的期间类型下的所有期间将不可再用（已经被引用的不受影响），是否继续？", "CalPeriodList_3",
                        "swc-hsas-formplugin", new Object[0]), rowColl.size()), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(operateKey, this));
                break;
            default:
                break;                
        }
        
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("donothing_maintenance".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if(operationResult != null && operationResult.isSuccess()){
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                // get(0) expects at least one success id, and only the first one opens a form even
                // if several rows succeeded.
                Object pkid = successPkIds.get(0);
                PageCache pageCache = new PageCache(this.getView().getPageId());
                // 记录入口
                pageCache.put("entryway", "operation");
                
                // 页面id_实体_主键值
                String pageId = this.getView().getPageId() + "_" + "hsas_calperiodtype" + "_" + pkid;
                // The page id joins the list page id, the entity name and the key, so list page P1
                // and key 1001 give P1_hsas_calperiodtype_1001, which differs for each record
                // opened from this list.
                BaseShowParameter calPeriodForm = CalShowFormServiceHelper.getCalPeriodForm(pkid, pageId);
                
                long orgId = RequestContext.get().getOrgId();
                
                // The current request's org id is passed as text under useorgId.
                calPeriodForm.setCustomParam("useorgId", orgId + "");
                
                this.getView().showForm(calPeriodForm);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        PageCache pageCache = new PageCache(this.getView().getPageId());
        String fieldName = args.getFieldName();
        
        switch(fieldName){
            // This writes the same cache key as afterDoOperation, so the latest action decides
            // whether entryway is number or operation.
            case "number"://点击编号列，则记录入口
                pageCache.put("entryway", "number");
                break;
            default:
                break;
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        switch(e.getCallBackId()){
            case "listdisable" ://禁用
                // Any result other than Yes leaves the earlier cancellation in place, so nothing
                // is disabled.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.getView().invokeOperation("listdisable", createOperateOption());
                }
                break;
            default:
              break;
        }
    }

    
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch(actionId){
            case "listsubmit":
            case "audit":
                //提交或审核操作，若校验通过，则直接操作提交或审核
                Object auditData = event.getReturnData();
                // Any Boolean returned by the confirmation form re-runs the operation with the
                // confirmed option, which makes beforeDoOperation skip validateEntryNums; if the
                // form closes without Boolean data, the operation stays cancelled.
                if (auditData instanceof Boolean) {
                    this.getView().invokeOperation(actionId, createOperateOption());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if(listShowParameter.isLookUp()){// 如果是作为弹出列表，则不显示操作列
            // Lookup lists hide the operation control, so the maintenance action can't be started
            // from a lookup.
            this.getView().setVisible(Boolean.FALSE, "operation");
        }
    }
    
    /**
     * 设置操作参数
     */
    private OperateOption createOperateOption() {
        // A new option is built on each call; the before-hook only tests whether the operation
        // variable is present.
        OperateOption operateOption = OperateOption.create();
        //表示标准二次确认
        operateOption.setVariableValue("operation", "true");
        return operateOption;
    }
    
    /**
     * 校验单据错误信息，有则给出提示，即阻断接下来的操作
     */
    private void validateEntryNums(BeforeDoOperationEventArgs args, String operateKey) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        SWCDataServiceHelper calPeriodTypeHelper = new SWCDataServiceHelper("hsas_calperiodtype");
        List<String> errorList = new ArrayList<>(listSelectedData.size());
        listSelectedData.forEach(listSelectedRow -> {
            // Each selected row is loaded on its own by primary key, which is cast to Long.
            DynamicObject calPeriodType = calPeriodTypeHelper.queryOne((Long) listSelectedRow.getPrimaryKeyValue());
            int count = calPeriodType.getDynamicObjectCollection("entryentity").size();
            // A record with no rows in entryentity adds one message that starts with its number,
            // for example "P001:".
            if(count == 0){
                errorList.add(String.format(ResManager.loadKDString("%s: 期间分录内容为空。", "CalPeriodList_4",
                        "swc-hsas-formplugin", new Object[0]), 
                        listSelectedRow.getNumber()));
            }
        });
        
        // If any record is empty, the whole operation is cancelled, not just that record, and the
        // user decides for all selected rows at once.
        if(!errorList.isEmpty()) {
            args.setCancel(true);
            String operationName = "";
            // Any other key gets the audit label; in the shown callers that key can only be audit.
            if(SWCStringUtils.equals(operateKey, "listsubmit")) {
                operationName = ResManager.loadKDString("提交", "CalPeriodList_5", "swc-hsas-formplugin", new Object[0]);
                
            }else {
                operationName = ResManager.loadKDString("审核", "CalPeriodList_6", "swc-hsas-formplugin", new Object[0]);
            }
            
            // 定义回调
            CloseCallBack closeCallBack = new CloseCallBack(this, operateKey);
            // The close callback carries the operation key as its action id, so closedCallBack
            // knows which operation to re-invoke.
            FormShowParameter operationResultParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(
                    closeCallBack, operationName, 
                    ResManager.loadKDString("存在期间分录内容为空的单据，是否继续？", "CalPeriodList_0",
                            "swc-hsas-formplugin", new Object[0]),
                    errorList, true);
            
            this.getView().showForm(operationResultParameter);
        }
    }
        
    
    /**
     * 判断单据是否处于停用状态
     */
    private void validateEnable(BeforeDoOperationEventArgs args){
        // Only the first selected row is checked, and only its enable field is loaded.
        ListSelectedRow listSelectedRow = args.getListSelectedData().get(0);
        SWCDataServiceHelper calPeriodTypeHelper = new SWCDataServiceHelper("hsas_calperiodtype");
        QFilter idQFilter = new QFilter("id", "=", (Long) listSelectedRow.getPrimaryKeyValue());
        DynamicObject calPeriodType = calPeriodTypeHelper.queryOne("enable", new QFilter[] {idQFilter});
        if(calPeriodType == null){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了。", "CalPeriodList_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // Only an enable value of "0" counts as disabled; any other value lets maintenance go on.
        if(SWCStringUtils.equals("0", calPeriodType.getString("enable"))){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("数据已为禁用状态，不允许维护期间。", "CalPeriodList_2", "swc-hsas-formplugin", new Object[0]));
        }
    }
    
}
