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
}
