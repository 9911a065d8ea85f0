/*
 * Runs a salary structure history list. Each bill form it opens is shown modally, with custom
 * parameters built from the salary file linked to the chosen record. Clicking the
 * "salaryfile_number" link cancels the default link action, reads the row's salary file id from
 * "hsas_salarystruhis", and opens that salary file through SWCSalaryFileServiceHelper.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryMultiBoServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCHisBaseDataHisList;

/**
 * Description 薪资结构历史列表插件：点击档案编号时打开对应薪资档案
 */
public class SalaryStruentHisViewList extends SWCHisBaseDataHisList {

    /**
     * Builds the show parameter from map and sets it to modal, gives it the parent page id, and
     * adds entityId. It then reads the "salaryfile" field of the record whose id is paramMap's
     * "vid", loads that salary file, and sets custom parameters from paramMap and that file.
     */
    protected BillShowParameter getBillShowParameter(final String entityNumber, final Map<String, Object> paramMap,
        final String parentPageId, final Map<String, Object> map) {
    	BillShowParameter showParam = (BillShowParameter)BillShowParameter.createFormShowParameter(map);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setParentPageId(parentPageId);
        showParam.setCustomParam("entityId", entityNumber);
        showParam.setShowTitle(true);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        // Only the "salaryfile" field is queried, which is all that is needed to reach the file
        // id.
        DynamicObject bo = helper.queryOne("salaryfile", paramMap.get("vid"));
        DynamicObject salaryFileDyobj = SalaryMultiBoServiceHelper.getSalaryFileDyobj(bo.getLong("salaryfile.id"));
        showParam.setCustomParams(SalaryMultiBoServiceHelper.getCustomParams(paramMap, salaryFileDyobj));
        return showParam;
    }
    
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        String colKey = e.getFieldName();
        // Only this column is handled; clicks on other columns are not cancelled and keep the
        // default link action.
        switch (colKey) {
            case "salaryfile_number":
            	BillList list = (BillList)e.getHyperLinkClickEvent().getSource();
                // The focused row's primary key identifies the clicked record.
                Object pkId = list.getFocusRowPkId();
                // 取消超链接默认事件
                e.setCancel(true);
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarystruhis");
                QFilter[] qFilters = new QFilter[] {new QFilter("id", "=", pkId)};
                // The entity name is fixed here rather than taken from the list, and the query
                // returns just the salary file id of that row.
                DynamicObject dynamicObject = helper.queryOne("salaryfile.id", qFilters);
                Long salaryFileId = dynamicObject.getLong("salaryfile.id");
                SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(salaryFileId, this.getView());
                break;
        }
    }
}
