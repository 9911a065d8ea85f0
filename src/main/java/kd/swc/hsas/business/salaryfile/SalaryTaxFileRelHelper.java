package kd.swc.hsas.business.salaryfile;

import kd.bos.form.FormShowParameter;
import java.util.Date;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * SalaryTaxFileRelHelper
 */
public class SalaryTaxFileRelHelper {
    /** The add-salary-file dialog opens tall enough for its tax-file part. */
    public static void resetHeight(FormShowParameter parameter) {
        parameter.getCustomStyles().put("height", "680px");
    }

    private static final String ADD_TAX_FILE = "addtaxfilecheckbox";

    /** Shows the tax file part of the add form (flex "taxfileflex") only while "add a tax file" is ticked. */
    public static void showOrHideTaxFile(IFormView view) {
        boolean show = view.getModel().getDataEntity().getBoolean(ADD_TAX_FILE)
            || view.getFormShowParameter().getCustomParam("salaryFileId") != null;
        view.setVisible(show, "taxfileflex");
    }

    /** Ticking or unticking "add a tax file" shows or hides its part of the form. */
    public static void showFieldTips(IFormView view, IDataEntityProperty property, Object newValue) {
        if (ADD_TAX_FILE.equals(property.getName())) {
            showOrHideTaxFile(view);
        }
    }

    /** The salary file's person and start date are the tax file's too. */
    public static void propertyOfSalaryChanged(IFormView view, String fieldKey, Object newValue) {
        if ("person".equals(fieldKey) || "bsed".equals(fieldKey)) {
            IDataModel model = view.getModel();
            model.beginInit();
            model.setValue("bsed".equals(fieldKey) ? "taxbsed" : "taxperson", newValue);
            model.endInit();
        }
    }

    public static void propertyOfSalaryChanged(IFormView view, String fieldKey, Date newValue) {
        propertyOfSalaryChanged(view, fieldKey, (Object) newValue);
    }

    /** A tax file to add needs its withholding agent (taxunit). */
    public static boolean standardValidate(IFormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        boolean adding = data.getBoolean(ADD_TAX_FILE) || view.getFormShowParameter().getCustomParam("salaryFileId") != null;
        if (adding && data.get("taxunit") == null) {
            view.showTipNotification(ResManager.loadKDString("请填写个税业务档案的“扣缴义务人”。", "SalaryTaxFileRelHelper_0", "swc-hsas-business"));
            return false;
        }
        return true;
    }

    /**
     * Saves the tax file of the add form for a salary file and links the two. Mode 1 checks only
     * (before the salary file exists), 2 saves after a new salary file, 3 saves for an existing
     * one. Nothing is saved in mode 1 or 2 when "add a tax file" is not ticked. The data holds the
     * new tax file id under "taxfile".
     */
    public static BaseResult<DynamicObject> saveTaxFile(IFormView view, Long salaryFileId, int mode, boolean force) {
        DynamicObject data = view.getModel().getDataEntity();
        if (!force && !data.getBoolean(ADD_TAX_FILE)) {
            return BaseResult.success(null);
        }
        DynamicObject person = data.getDynamicObject("person");
        DynamicObject salaryFile = salaryFileId == null || salaryFileId == 0L ? null
            : new SWCDataServiceHelper("hsas_salaryfile").queryOne(salaryFileId);
        if (person == null && salaryFile != null) {
            person = salaryFile.getDynamicObject("person");
        }
        if (person == null) {
            return BaseResult.fail(ResManager.loadKDString("请选择计薪人员。", "SalaryTaxFileRelHelper_1", "swc-hsas-business"));
        }
        if (mode == 1) {
            return BaseResult.success(null);
        }
        SWCDataServiceHelper taxHelper = new SWCDataServiceHelper("itc_taxfile");
        DynamicObject taxFile = taxHelper.generateEmptyDynamicObject();
        taxFile.set("person", person);
        taxFile.set("taxunit", data.get("taxunit"));
        taxFile.set("bsed", data.get("bsed") != null ? data.get("bsed") : salaryFile == null ? null : salaryFile.get("bsed"));
        taxFile.set("status", "C");
        taxHelper.saveOne(taxFile);
        DynamicObject result = new SWCDataServiceHelper("hsas_salarytaxfilerel").generateEmptyDynamicObject();
        if (salaryFile != null) {
            BaseResult<Object> rel = SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(taxFile, salaryFile, person, null);
            if (!rel.isSuccess()) {
                return BaseResult.fail(rel.getMessage());
            }
            result.set("id", rel.getData());
        }
        result.set("taxfile", taxFile.getPkValue());
        return BaseResult.success(result);
    }

    /** Opens a tax file for view. */
    public static void doShowTaxFilePreview(String taxFileId, IFormView view, boolean inNewTab) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("itc_taxfile");
        parameter.setCustomParam("entity", "itc_taxfile");
        parameter.setPkId(Long.valueOf(taxFileId));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(inNewTab ? ShowType.MainNewTabPage : ShowType.Modal);
        view.showForm(parameter);
    }
}
