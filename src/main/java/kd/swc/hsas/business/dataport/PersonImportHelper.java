package kd.swc.hsas.business.dataport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PersonImportHelper: the import templates of payroll persons and salary files. A template
 * ("entity rel") names the imported entity, its caption and its columns (field key -> caption).
 */
public class PersonImportHelper {
    /** The file name of an uploaded file's URL. */
    public static String getImportFileName(String url) {
        return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
    }

    /** Columns of the payroll person template. */
    public static Map<String, Object> getPersonImportEntityRel() {
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("empnumber", "员工编号");
        columns.put("name", "姓名");
        columns.put("credentialsnumber", "证件号码");
        columns.put("birthday", "出生日期");
        columns.put("phone", "手机号码");
        columns.put("peremail", "个人邮箱");
        return rel("hsas_person", "计薪人员", columns);
    }

    /** Columns of the salary file template. */
    public static Map<String, Object> getSalaryFileImportEntityRel() {
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("number", "档案编号");
        columns.put("name", "档案名称");
        columns.put("person.empnumber", "员工编号");
        columns.put("payrollgroup.number", "薪资核算组编码");
        return rel("hsas_salaryfile", "发薪档案", columns);
    }

    /** The salary file template with the tax file's columns. */
    public static Map<String, Object> getSalaryAndTaxTempImportEntityRel() {
        Map<String, Object> rel = getSalaryFileImportEntityRel();
        @SuppressWarnings("unchecked")
        Map<String, String> columns = (Map<String, String>) rel.get("columns");
        columns.put("taxfile.taxno", "纳税人识别号");
        return rel;
    }

    private static Map<String, Object> rel(String entityId, String caption, Map<String, String> columns) {
        Map<String, Object> rel = new LinkedHashMap<>();
        rel.put("entityid", entityId);
        rel.put("caption", caption);
        rel.put("columns", columns);
        return rel;
    }
}
