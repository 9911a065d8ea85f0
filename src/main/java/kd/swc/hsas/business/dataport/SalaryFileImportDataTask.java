/*
 * Reuses the parent's run, sheet reading and progress reporting, and replaces only importRow.
 * importRow turns one row keyed by the salary-file template's columns into one saved
 * hsas_salaryfile record.
 */
package kd.swc.hsas.business.dataport;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * SalaryFileImportDataTask: the import of salary files (hsas_salaryfile; tax-file templates go the
 * same way): each row is a file of an existing payroll person (by employee number) in a payroll
 * group (by number), with a number not yet used.
 */
public class SalaryFileImportDataTask extends PersonImportDataTask {
    public SalaryFileImportDataTask(RequestContext ctx, PersonImportConfig conf, String step) {
        super(ctx, conf, step);
    }

    @Override
    protected String importRow(Map<String, String> values, Set<String> seen) {
        String number = values.get("number");
        if (number == null) {
            return ResManager.loadKDString("档案编号必须填写。", "SalaryFileImportDataTask_0", "swc-hsas-business");
        }
        SWCDataServiceHelper files = new SWCDataServiceHelper("hsas_salaryfile");
        // As in the parent, the sheet-level seen set is checked before the database. A number
        // stays in seen even if a later check rejects the row.
        if (!seen.add(number) || files.isExists(new QFilter[] {new QFilter("number", "=", number)})) {
            return String.format(ResManager.loadKDString("档案编号“%s”已存在。", "SalaryFileImportDataTask_1", "swc-hsas-business"), number);
        }
        // Only id and name are loaded. The name fills in the file name when the row has no name
        // value.
        DynamicObject person = new SWCDataServiceHelper("hsas_person").queryOne("id, name",
            new QFilter[] {new QFilter("empnumber", "=", values.get("person.empnumber"))});
        if (person == null) {
            return String.format(ResManager.loadKDString("员工编号“%s”的计薪人员不存在。", "SalaryFileImportDataTask_2", "swc-hsas-business"),
                values.get("person.empnumber"));
        }
        // The group is matched on its number column against the template's payrollgroup.number
        // value. A null value or no match fails the row with that value in the message.
        DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").queryOne("id",
            new QFilter[] {new QFilter("number", "=", values.get("payrollgroup.number"))});
        if (group == null) {
            return String.format(ResManager.loadKDString("薪资核算组编号“%s”不存在。", "SalaryFileImportDataTask_3", "swc-hsas-business"),
                values.get("payrollgroup.number"));
        }
        DynamicObject file = files.generateEmptyDynamicObject();
        file.set("number", number);
        file.set("name", values.get("name") == null ? person.getString("name") : values.get("name"));
        // The loaded person and group objects are set directly as the file's references, not their
        // ids.
        file.set("person", person);
        file.set("payrollgroup", group);
        file.set("status", "A");
        files.saveOne(file);
        return null;
    }
}
