/*
 * List plugin for the salary–tax file relation records that allows only single selection. On a
 * hyperlink click it cancels the default handling and instead checks the user's permission on the
 * tax file entity. It then looks up the related tax file and shows a preview of it.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class SalaryTaxFileRelList extends HRDataBaseList {
    /**
     * 薪酬福利档案个税业务档案关联表
     */
    public static final String HSAS_SALARY_TAX_FILE_REL = "hsas_salarytaxfilerel";
    public static final String APP_ID_HASH_ITC = "17/+CT1QBPNP";
    public static final String ITC_TAX_FILE = "itc_taxfile";
    public static final String ID_OF_NON = "0";

    /**
     * 取消多选
     *
     * @param e
     */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        ListShowParameter listShowParameter = (ListShowParameter) e.getSource();
        // Single selection only, since the hyperlink handler works from one focused row.
        listShowParameter.setMultiSelect(false);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling so only the permission check and preview below
        // run.
        args.setCancel(true);
        ListView listView = (ListView)this.getView();
        // 校验个税业务档案的查询权限
        boolean hasPerm = SWCPermissionServiceHelper.hasPermission(Long.valueOf(RequestContext.get().getUserId()), RequestContext.get().getOrgId(), APP_ID_HASH_ITC, ITC_TAX_FILE, "47150e89000000ac");
        if (!hasPerm) {
            listView.getParentView().showErrorNotification(ResManager.loadKDString("您没有”个税业务档案“的”查询“操作的功能权限", "TaxFileEdit_1", "swc-hsas-formplugin", new Object[0]));
            // The error is raised on the parent view, so that view's pending actions are sent to
            // the client to display it.
            listView.sendFormAction(listView.getParentView());
        } else {
            String pkId = String.valueOf(listView.getFocusRowPkId());
            SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
            // 查询个税档案信息
            DynamicObject dynamicObject = dataServiceHelper.queryOne("id,taxfile.id", pkId);
            String taxFileId;
            // A missing relation record or a tax file id of "0" means there is no tax file to
            // show, so the click does nothing.
            if (dynamicObject == null || "0".equals(taxFileId = dynamicObject.getString("taxfile.id"))) {
                return;
            }
            SalaryTaxFileRelHelper.doShowTaxFilePreview(taxFileId, listView, false);
        }
    }
}
