package kd.swc.hsas.business.salaryfile;

import kd.bos.form.FormShowParameter;

/**
 * SalaryTaxFileRelHelper
 */
public class SalaryTaxFileRelHelper {
    /** The add-salary-file dialog opens tall enough for its tax-file part. */
    public static void resetHeight(FormShowParameter parameter) {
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
        if (!fireEvent) {
            model.beginInit();
        }
        for (String key : new String[] {"person", "org", "empgroup", "adminorg"}) {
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
        if (salaryFileView == null || newValue == null) {
            return;
        }
        Object fileValue = salaryFileView.getModel().getDataEntity().get(property.getName());
        if (fileValue == null || same(fileValue, newValue)) {
            return;
        }
        view.showConfirm(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("“%s”与薪酬档案中的值不一致，请确认。",
            "SalaryTaxFileRelHelper_0", "swc-hsas-business"), property.getDisplayName()), kd.bos.form.MessageBoxOptions.OK,
            new kd.bos.form.ConfirmCallBackListener("VALUE_NOT_SAME_TIPS_" + property.getName()));
    }

    private static boolean same(Object a, Object b) {
        Object x = a instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) a).getPkValue() : a;
        Object y = b instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) b).getPkValue() : b;
        return String.valueOf(x).equals(String.valueOf(y));
    }

    /** 个税档案字段变化：记入页面缓存的已修改字段，保存时据此同步 */
    public static void propertyOfTaxChanged(kd.bos.form.IFormView view, kd.bos.dataentity.metadata.IDataEntityProperty property, Object newValue) {
        kd.swc.hsbp.common.cache.SWCPageCache cache = new kd.swc.hsbp.common.cache.SWCPageCache(view);
        java.util.List<String> changed = cache.get("taxFileChangedProps", java.util.List.class);
        changed = changed == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(changed);
        if (!changed.contains(property.getName())) {
            changed.add(property.getName());
        }
        cache.put("taxFileChangedProps", changed);
    }

    /** 个税档案预览（只读） */
    public static void doShowTaxFilePreview(String taxFileId, kd.bos.form.IFormView view, boolean inCurrentPage) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId("itc_taxfile");
        parameter.setPkId(Long.valueOf(taxFileId));
        parameter.setStatus(kd.bos.bill.OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(inCurrentPage ? kd.bos.form.ShowType.InCurrentForm : kd.bos.form.ShowType.Modal);
        kd.bos.form.IFormView target = view.getParentView() != null ? view.getParentView() : view;
        target.showForm(parameter);
    }
}
