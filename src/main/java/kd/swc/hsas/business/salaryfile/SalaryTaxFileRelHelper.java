/*
 * Ties a salary file's form to the tax file part that is added or shown with it. Some methods copy
 * values between the two forms, confirm differences through a callback id that carries the field
 * name, and record changed tax fields in the page cache. Others drive the add form: they show the
 * tax file section, require a withholding agent and save a new tax file with its link row through
 * saveTaxFile, whose mode decides between a check only and a save.
 */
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
        // Only the height style is replaced; other custom styles already on the parameter stay.
        parameter.getCustomStyles().put("height", "680px");
    }

    /** 提示信息显示在哪个页面：有父页面（薪酬档案）时为父页面，否则为本页面 */
    public static kd.bos.form.IFormView findViewForMsg(kd.bos.form.IFormView view) {
        return view.getParentView() != null ? view.getParentView() : view;
    }

    /** 根据薪酬档案初始化个税档案：人员、个税业务单元、计薪人员组、行政组织 */
    public static void initTaxFileBySalaryFile(kd.bos.form.IFormView salaryFileView, kd.bos.form.IFormView taxFileView, boolean fireEvent) {
        kd.bos.dataentity.entity.DynamicObject salaryFile = salaryFileView.getModel().getDataEntity();
        kd.bos.entity.datamodel.IDataModel model = taxFileView.getModel();
        // With fireEvent false the copy runs between beginInit and endInit, in the model's init
        // mode; with true each setValue runs as a normal change.
        if (!fireEvent) {
            model.beginInit();
        }
        for (String key : new String[] {"person", "org", "empgroup", "adminorg"}) {
            // Empty fields on the salary file are skipped, so a value already on the tax file is
            // not cleared.
            if (salaryFile.get(key) != null) {
                model.setValue(key, salaryFile.get(key));
            }
        }
        if (!fireEvent) {
            model.endInit();
        }
    }

    /** 个税档案字段值与薪酬档案不一致时提示（回调 VALUE_NOT_SAME_TIPS_字段） */
    public static void showFieldTips(kd.bos.form.IFormView view, kd.bos.dataentity.metadata.IDataEntityProperty property, Object newValue) {
        kd.bos.form.IFormView salaryFileView = view.getParentView();
        // Without a parent salary file page, or when the new value is null, there is nothing to
        // compare.
        if (salaryFileView == null || newValue == null) {
            return;
        }
        Object fileValue = salaryFileView.getModel().getDataEntity().get(property.getName());
        // A value that is missing on the salary file is not taken as a difference.
        if (fileValue == null || same(fileValue, newValue)) {
            return;
        }
        view.showConfirm(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("“%s”与薪酬档案中的值不一致，请确认。",
            "SalaryTaxFileRelHelper_0", "swc-hsas-business"), property.getDisplayName()), kd.bos.form.MessageBoxOptions.OK,
            new kd.bos.form.ConfirmCallBackListener("VALUE_NOT_SAME_TIPS_" + property.getName()));
    }

    private static boolean same(Object a, Object b) {
        // Reference fields are compared by primary key and plain values by their string form, so a
        // pk of 100L equals the string "100".
        Object x = a instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) a).getPkValue() : a;
        Object y = b instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) b).getPkValue() : b;
        return String.valueOf(x).equals(String.valueOf(y));
    }

    /** 个税档案字段变化：记入页面缓存的已修改字段，保存时据此同步 */
    public static void propertyOfTaxChanged(kd.bos.form.IFormView view, kd.bos.dataentity.metadata.IDataEntityProperty property, Object newValue) {
        kd.swc.hsbp.common.cache.SWCPageCache cache = new kd.swc.hsbp.common.cache.SWCPageCache(view);
        java.util.List<String> changed = cache.get("taxFileChangedProps", java.util.List.class);
        // The cached list is copied before it is changed. Each name is added at most once, so
        // editing the same field twice leaves one entry.
        changed = changed == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(changed);
        if (!changed.contains(property.getName())) {
            changed.add(property.getName());
        }
        cache.put("taxFileChangedProps", changed);
    }

    /** 个税档案预览（只读） */
    public static void doShowTaxFilePreview(String taxFileId, kd.bos.form.IFormView view, boolean inCurrentPage) {
        // a link row with no tax-file reference links no tax file, as "0" does in the list: nothing opens
        if (taxFileId == null || "0".equals(taxFileId)) {
            return;
        }
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId("itc_taxfile");
        parameter.setPkId(Long.valueOf(taxFileId));
        parameter.setStatus(kd.bos.bill.OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(inCurrentPage ? kd.bos.form.ShowType.InCurrentForm : kd.bos.form.ShowType.Modal);
        kd.bos.form.IFormView target = view.getParentView() != null ? view.getParentView() : view;
        target.showForm(parameter);
    }

    private static final String ADD_TAX_FILE = "addtaxfilecheckbox";

    /** Shows the tax file part of the add form (flex "taxfileflex") only while "add a tax file" is ticked. */
    public static void showOrHideTaxFile(IFormView view) {
        // A salaryFileId among the show parameters keeps the part visible even when the box is
        // unticked.
        boolean show = view.getModel().getDataEntity().getBoolean(ADD_TAX_FILE)
            || view.getFormShowParameter().getCustomParam("salaryFileId") != null;
        view.setVisible(show, "taxfileflex");
    }

    /** The salary file's person and start date are the tax file's too. */
    public static void propertyOfSalaryChanged(IFormView view, String fieldKey, Object newValue) {
        // Only person and bsed are mirrored, into taxperson and taxbsed, and the write is done in
        // the model's init mode.
        if ("person".equals(fieldKey) || "bsed".equals(fieldKey)) {
            IDataModel model = view.getModel();
            model.beginInit();
            model.setValue("bsed".equals(fieldKey) ? "taxbsed" : "taxperson", newValue);
            model.endInit();
        }
    }

    /**
     * The Date overload only widens to Object, so both overloads share one body.
     */
    public static void propertyOfSalaryChanged(IFormView view, String fieldKey, Date newValue) {
        propertyOfSalaryChanged(view, fieldKey, (Object) newValue);
    }

    /** A tax file to add needs its withholding agent (taxunit). */
    public static boolean standardValidate(IFormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        // Same condition as showOrHideTaxFile, so the agent is required exactly when the tax file
        // part is shown.
        boolean adding = data.getBoolean(ADD_TAX_FILE) || view.getFormShowParameter().getCustomParam("salaryFileId") != null;
        if (adding && data.get("taxunit") == null) {
            view.showTipNotification(ResManager.loadKDString("请填写个税业务档案的“扣缴义务人”。", "SalaryTaxFileRelHelper_2", "swc-hsas-business"));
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
        // Unless force is set, an unticked box ends the call here with success and null data,
        // whatever the mode.
        if (!force && !data.getBoolean(ADD_TAX_FILE)) {
            return BaseResult.success(null);
        }
        DynamicObject person = data.getDynamicObject("person");
        // A null or 0 id means there is no salary file yet, so the person must come from the form.
        DynamicObject salaryFile = salaryFileId == null || salaryFileId == 0L ? null
            : new SWCDataServiceHelper("hsas_salaryfile").queryOne(salaryFileId);
        // The form's person takes priority; the salary file's person is only the fallback.
        if (person == null && salaryFile != null) {
            person = salaryFile.getDynamicObject("person");
        }
        if (person == null) {
            return BaseResult.fail(ResManager.loadKDString("请选择计薪人员。", "SalaryTaxFileRelHelper_1", "swc-hsas-business"));
        }
        // Mode 1 stops after the person check and saves nothing; any other mode value goes on to
        // save.
        if (mode == 1) {
            return BaseResult.success(null);
        }
        SWCDataServiceHelper taxHelper = new SWCDataServiceHelper("itc_taxfile");
        DynamicObject taxFile = taxHelper.generateEmptyDynamicObject();
        taxFile.set("person", person);
        taxFile.set("taxunit", data.get("taxunit"));
        // The start date is the form's bsed, else the salary file's bsed, else null.
        taxFile.set("bsed", data.get("bsed") != null ? data.get("bsed") : salaryFile == null ? null : salaryFile.get("bsed"));
        taxFile.set("status", "C");
        taxHelper.saveOne(taxFile);
        // This empty link-row object only carries ids back to the caller and is not saved here.
        DynamicObject result = new SWCDataServiceHelper("hsas_salarytaxfilerel").generateEmptyDynamicObject();
        if (salaryFile != null) {
            // A link is written only when a salary file exists; if it fails, the service's message
            // is returned as the failure.
            BaseResult<Object> rel = SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(taxFile, salaryFile, person, null);
            if (!rel.isSuccess()) {
                return BaseResult.fail(rel.getMessage());
            }
            result.set("id", rel.getData());
        }
        // taxfile is set on every saving path, while id is set only when a salary file was linked.
        result.set("taxfile", taxFile.getPkValue());
        return BaseResult.success(result);
    }
}
