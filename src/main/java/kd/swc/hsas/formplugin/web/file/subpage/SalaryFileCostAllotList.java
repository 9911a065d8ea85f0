/*
 * List plugin for the salary file's cost-allocation sub-page. When the filter container opens an
 * F7 on salaryitem id or name, the choices are limited to items with status C, enable 1 and data
 * type number 1020_S. On delete, the list's page id is passed to the operation as the variable
 * pageId.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 *  <p>薪资档案-常用字段-核算维度子页面，列表过滤器插件</p>
 *
 */
public class SalaryFileCostAllotList extends SWCDataBaseList {
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "salaryitem.id":
            case "salaryitem.name":
                List<QFilter> qFilters = new ArrayList<>();
                this.setItemFilter(qFilters);
                args.getCustomQFilters().addAll(qFilters);
                break;
            default:
        }
    }

    /**
     * Uses the same status and enable filters as the edit form, but selects the type by
     * datatype.number rather than by show type.
     */
    private void setItemFilter(List<QFilter> qFilters) {
        QFilter amountFilter = new QFilter("datatype.number","=", "1020_S");
        QFilter statusFilter = new QFilter("status","=", "C");
        QFilter enableFilter = new QFilter("enable","=", "1");
        qFilters.add(statusFilter);
        qFilters.add(enableFilter);
        qFilters.add(amountFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("delete".equals(operateKey)) {
            //将当前页面id传给操作
            formOperate.getOption().setVariableValue("pageId", this.getView().getPageId());
        }
    }
}
