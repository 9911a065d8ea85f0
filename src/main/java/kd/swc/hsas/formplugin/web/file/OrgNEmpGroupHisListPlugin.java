/*
 * Prefixes each error of a failed abandon operation with the salary file number of the record it
 * concerns. After the operation, every error or validation info is looked up by its primary key in
 * the history entity, and its message is rewritten.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 *档案内组织发薪产生的异常信息,替换
 */
public class OrgNEmpGroupHisListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // Only a failed abandon is rewritten; successes and other operations keep their messages.
        if(SWCStringUtils.equals(opKey,"donothing_abandon")){
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if(!operationResult.isSuccess()){
                assembleSalaryFileNumberInMessgeInfo(operationResult);
            }
        }
    }

    //在提示信息中，加上档案编号
    private void assembleSalaryFileNumberInMessgeInfo(OperationResult operationResult) {
        List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
        // Each message takes the salary file number of its own record.
        operateInfos.forEach(opInfo->{
            // One query runs per message, and each info is cast to OperateErrorInfo to set its
            // text. For example, file number F01 with message X becomes "F01: X".
            String salaryFileNumber = getOrgNEmpGroupDyobj(opInfo.getPkValue()).getString("salaryfile.number");
            ((OperateErrorInfo) opInfo).setMessage(salaryFileNumber+": " + opInfo.getMessage());
        });
    }

    private DynamicObject getOrgNEmpGroupDyobj(Object orgNEmpGroupPkId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_orgnempgrouphis");
        // Only the salaryfile field is loaded, which is enough to read the file number through it.
        return serviceHelper.queryOne("salaryfile",orgNEmpGroupPkId);
    }
}
