/*
 * Each rule gets its status and is saved through a helper built for its own entity type. Then any
 * warning texts the form passed as options are joined into the operation's message.
 */
package kd.swc.hsas.opplugin.calrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算规则保存 / 提交：保存规则（提交时状态置为已提交），界面放入操作参数的提示（无实发项目、总薪资 / 净薪资未设置公式）作为操作结果信息返回
 */
public class CalRuleSaveOp extends AbstractOperationServicePlugIn {
    private static final String[] WARNINGS = {"confirmNoPayItem", "confirmAllSalNoFormulaMsg", "confirmTotalSalNoFormulaMsg", "confirmNetSalNoFormulaMsg"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject rule : e.getDataEntities()) {
            if ("submit".equals(e.getOperationKey())) {
                // Submit always sets B; a plain save fills in A only when no status exists and
                // keeps any existing one.
                rule.set("status", "B");
            } else if (rule.get("status") == null) {
                rule.set("status", "A");
            }
            new SWCDataServiceHelper(rule.getDataEntityType().getName()).saveOne(rule);
        }
        List<String> warnings = new ArrayList<>();
        for (String key : WARNINGS) {
            // An absent option gives null and is skipped. The order of WARNINGS fixes the message
            // order, for example two present texts become "first second" with one space between.
            String message = getOption().getVariableValue(key, null);
            if (message != null) {
                warnings.add(message);
            }
        }
        if (!warnings.isEmpty()) {
            getOperationResult().setMessage(String.join(" ", warnings));
        }
    }
}
