/*
 * Opens related forms from a list of item history records in the salary file sidebar. When the
 * detail form parameters are built, the salary file behind the row is looked up and handed to the
 * multi-business-object helper to produce custom params. A click on the salary file number column
 * opens that salary file itself, in place of the default link handling.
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
 * @Description 项目历史记录侧边栏（列表）
 */
public class ItemHisSidebarViewList extends SWCHisBaseDataHisList {

    protected BillShowParameter getBillShowParameter(String entityNumber, Map<String, Object> paramMap,
            String parentPageId, Map<String, Object> formParamMap) {
        // Parameters start from the form map supplied by the base list; the form opens modal with
        // a title and is tied to parentPageId.
        BillShowParameter billShowParameter =
                (BillShowParameter) BillShowParameter.createFormShowParameter(formParamMap);
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setParentPageId(parentPageId);
        billShowParameter.setShowTitle(true);
        SWCDataServiceHelper queryServiceHelper = new SWCDataServiceHelper(entityNumber);
        // The "vid" entry of paramMap selects the row whose salaryfile field is read; that file id
        // then loads the full salary file.
        DynamicObject bo = queryServiceHelper.queryOne("salaryfile", paramMap.get("vid"));
        DynamicObject salaryFileDyobj =
                SalaryMultiBoServiceHelper.getSalaryFileDyobj(bo.getLong("salaryfile.id"));
        billShowParameter.setCustomParams(SalaryMultiBoServiceHelper.getCustomParams(paramMap, salaryFileDyobj));
        // entityId is set after the bulk custom params, so it is added on top of them.
        billShowParameter.setCustomParam("entityId", entityNumber);
        return billShowParameter;
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        String colKey = e.getFieldName();
        switch (colKey) {
            case "salaryfile_number":
                BillList list = (BillList) e.getHyperLinkClickEvent().getSource();
                Object pkId = list.getFocusRowPkId();
                // Cancelling stops the list's default hyperlink handling for this column only;
                // other columns keep it.
                e.setCancel(true);
                // The focused row's pk resolves to a hsas_regularitemhis record, whose salaryfile
                // id is passed to the opening helper.
                SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_regularitemhis");
                QFilter[] qFilters = new QFilter[] {new QFilter("id", "=", pkId) };
                DynamicObject dynamicObject = dataHelper.queryOne("salaryfile.id", qFilters);
                Long salaryFileId = dynamicObject.getLong("salaryfile.id");
                // 打开薪资档案
                SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(salaryFileId, this.getView());
                break;
            default:
                break;
        }
    }
}
