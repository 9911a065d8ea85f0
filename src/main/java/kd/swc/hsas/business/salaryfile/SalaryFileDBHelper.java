package kd.swc.hsas.business.salaryfile;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Queries over salary files and the records that belong to them.
 */
public class SalaryFileDBHelper {
    private static final SalaryFileDBHelper INSTANCE = new SalaryFileDBHelper();

    /** The one-per-file sub-pages of the salary file card. */
    private static final String[] RELATED_PAGES = {"hsas_costallot", "hsas_paysetting"};

    public static SalaryFileDBHelper getInstance() {
        return INSTANCE;
    }

    /** The record of each one-per-file sub-page that belongs to a file: page number -> pk (pages without one left out). */
    public Map<String, Long> queryAllSalaryFileRelatedPkId(Object salaryFileId) {
        Map<String, Long> pkIds = new HashMap<>(8);
        for (String page : RELATED_PAGES) {
            DynamicObject row = new SWCDataServiceHelper(page).queryOne("id",
                new QFilter[] {new QFilter("salaryfile.id", "=", Long.valueOf(String.valueOf(salaryFileId)))});
            if (row != null) {
                pkIds.put(page, row.getLong("id"));
            }
        }
        return pkIds;
    }

    /**
     * True when the person already has a main-job file (emptype "A") with the same org, payroll
     * group and payroll region (abandoned files do not count).
     */
    public boolean uniqueFieldValidation(String personId, String orgId, String payRollGroupId, String payRollRegionId, String empType) {
        return new SWCDataServiceHelper("hsas_salaryfile").isExists(new QFilter[] {new QFilter("person.id", "=", toLong(personId)),
            new QFilter("org.id", "=", toLong(orgId)), new QFilter("payrollgroup.id", "=", toLong(payRollGroupId)),
            new QFilter("payrollregion.id", "=", toLong(payRollRegionId)), new QFilter("emptype", "=", empType),
            new QFilter("status", "!=", "E")});
    }

    /** As above for a part-time file: the same fields on the same assignment. */
    public boolean uniqueFieldValidation(String personId, String orgId, String payRollGroupId, String payRollRegionId, String empType, String empId) {
        return new SWCDataServiceHelper("hsas_salaryfile").isExists(new QFilter[] {new QFilter("person.id", "=", toLong(personId)),
            new QFilter("org.id", "=", toLong(orgId)), new QFilter("payrollgroup.id", "=", toLong(payRollGroupId)),
            new QFilter("payrollregion.id", "=", toLong(payRollRegionId)), new QFilter("emptype", "=", empType),
            new QFilter("empposinfo.id", "=", toLong(empId)), new QFilter("status", "!=", "E")});
    }

    private static Long toLong(String id) {
        return id == null || id.isEmpty() ? null : Long.valueOf(id);
    }
}
