// Stand-in for the shared library's list base of history records: a double-clicked record opens through the getBillShowParameter hook.
package kd.swc.hsbp.formplugin.web;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;

/**
 * A double-clicked row opens instead as a modal bill of the list's entity and row key, child of
 * this page.
 */
public class SWCHisBaseDataHisList extends SWCDataBaseList {
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
        String entityNumber = ((IListView) getView()).getBillFormId();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("vid", evt.getCurrentListSelectedRow().getPrimaryKeyValue());
        Map<String, Object> formParamMap = new HashMap<>();
        formParamMap.put("formId", entityNumber);
        formParamMap.put("pkId", evt.getCurrentListSelectedRow().getPrimaryKeyValue());
        getView().showForm(getBillShowParameter(entityNumber, paramMap, getView().getPageId(), formParamMap));
    }

    protected BillShowParameter getBillShowParameter(String entityNumber, Map<String, Object> paramMap, String parentPageId,
        Map<String, Object> formParamMap) {
        BillShowParameter parameter = (BillShowParameter) BillShowParameter.createFormShowParameter(formParamMap);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setParentPageId(parentPageId);
        return parameter;
    }
}
