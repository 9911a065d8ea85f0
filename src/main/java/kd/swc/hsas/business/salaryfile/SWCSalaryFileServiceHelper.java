package kd.swc.hsas.business.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * SWCSalaryFileServiceHelper
 */
public class SWCSalaryFileServiceHelper {
    /**
     * Opens the card of a salary file (hsas_addpersonfile) in a new tab, with the file's id, person
     * and status; a file that no longer exists gives a notice.
     */
    public static void assembleSalaryFileDataAndOpenFormView(Long salaryFileId, IFormView view) {
        DynamicObject file = new SWCDataServiceHelper("hsas_salaryfile").queryOne(salaryFileId);
        if (file == null) {
            view.showErrorNotification(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。",
                "SWCSalaryFileServiceHelper_0", "swc-hsas-business"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_addpersonfile");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("salaryfileid", String.valueOf(salaryFileId));
        parameter.setCustomParam("personid", file.getDynamicObject("person") == null ? null
            : String.valueOf(file.getDynamicObject("person").getPkValue()));
        parameter.setCustomParam("status", file.getString("status"));
        parameter.setCaption(String.format(ResManager.loadKDString("发薪档案 - %s", "SWCSalaryFileServiceHelper_1",
            "swc-hsas-business"), file.getString("name")));
        view.showForm(parameter);
    }
}
