/*
 * Drives the history-record list on salary file sub-pages. setFilter limits rows to records whose
 * salary file is in status C, D or E. beforeDoOperation marks the donothing_abandon operation to
 * delete the current version. After an operation, any validation errors are grouped by record id.
 * The records are then looked up to get their salary file numbers, and each error message that has
 * no colon gains a localized file-number prefix, so users can tell which file a failure belongs
 * to.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 薪酬档案子页面历史记录列表插件
 */
public class SalaryFileSubPageHisList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // The status filter is appended to the event's existing list, so filters already added by
        // the framework stay in place.
        List<QFilter> qFilters = e.getQFilters();
        List<String> status = new ArrayList<>(3);
        status.add("C");
        status.add("D");
        status.add("E");
        QFilter filter = new QFilter("salaryfile.status", "in", status);
        qFilters.add(filter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (SWCStringUtils.equals(operateKey,"donothing_abandon")) {
            // The flag travels as the string "true" in the operation option's variables.
            operate.getOption().setVariableValue("deleteCurrentVersion","true");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult result = e.getOperationResult();
        // 删除历史记录,需要处理错误信息的子实体id的问题
        if (null == result || null == result.getValidateResult() || CollectionUtils.isEmpty(result.getValidateResult().getValidateErrors())) {
            return;
        }
        List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
        if (CollectionUtils.isEmpty(validateErrors)) {
            return;
        }
        // Error infos are keyed by their pk value, cast to Long; for example, two errors on record
        // 1001 and one on 1002 give {1001: [2 infos], 1002: [1 info]}.
        Map<Long, List<OperateErrorInfo>> infoByPkId = validateErrors.stream().flatMap(error -> error.getAllErrorInfo().stream()).collect(Collectors.groupingBy(p -> ((Long) p.getPkValue())));
        // A single query fetches every failing id at once rather than one query per record.
        DynamicObjectCollection idWithSalaryFileNumber = getIdWithSalaryFileNumber(infoByPkId);
        // Only ids returned by the query get rewritten; errors for ids the query does not return
        // keep their original text.
        idWithSalaryFileNumber.forEach(p -> changeMessage(p.getLong("id"), p.getString("salaryfile.number"), infoByPkId));
    }

    /**
     * 封装字段各自的id和档案编号
     * @param infoByPkId:子实体id对应的错误信息
     * @return
     */
    private DynamicObjectCollection getIdWithSalaryFileNumber(Map<Long, List<OperateErrorInfo>> infoByPkId) {
        // The entity queried is the list's own bill form, so the ids in the error infos are looked
        // up in the same sub-entity they came from.
        String billFormId = ((IListView) getView()).getBillFormId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
        QFilter qFilter = new QFilter("id", "in", infoByPkId.keySet());
        QFilter[] qFilters = {qFilter};
        // The field alias "salaryfile.number" must match the one read back in afterDoOperation.
        return helper.queryOriginalCollection("id,salaryfile.number", qFilters);
    }

    /**
     * 修改错误信息的提示语
     * @param id:子实体id
     * @param salaryFileNumber:id对应的薪酬档案编号
     * @param infoByPkId:id对应的错误信息
     */
    private void changeMessage(Long id, String salaryFileNumber, Map<Long, List<OperateErrorInfo>> infoByPkId) {
        List<OperateErrorInfo> operateErrorInfos = infoByPkId.get(id);
        // Guards ids that have no error list.
        if (CollectionUtils.isEmpty(operateErrorInfos)) {
            return;
        }
        String prefix = ResManager.loadKDString("档案编号", "SalaryFileSubPageHisList_0", "swc-hsas-formplugin", new Object[0]);
        // 只给不含冒号(58)的提示语加上档案编号前缀
        operateErrorInfos.stream().filter(p -> p.getMessage().lastIndexOf(58) < 0).forEach(p -> p.setMessage(prefix + salaryFileNumber + ": " + p.getMessage()));
    }
}
