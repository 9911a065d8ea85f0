/*
 * Tests the payroll task edit form through Host.run, which takes a single-quoted JSON scenario and
 * returns log lines; the stored records are then read back through Store. The seed holds one
 * payroll group, two rule versions (71 without a payout item, 72 with one) and two tasks of
 * different groups on the same payroll date. The tests cover number drawing on save, refusal while
 * persons are being added, and the rules for after-calculation methods.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class CalPayrollTaskEditTest {

    private static final String REFS = ",";
    /**
     * The data object is left open so callers can append more entities before closing it with "}".
     */
    private static final String DATA = "'data': {'hsas_payrollgrp': [{'id': 1, 'number': 'PG1', 'name': 'G1'}],"
        + " 'hsas_calrulehis': [{'id': 71, 'calruleitementry': [{'salaryitem': {'id': 1}, 'ispayoutitem': false}]},"
        + "  {'id': 72, 'calruleitementry': [{'salaryitem': {'id': 1}, 'ispayoutitem': false}, {'salaryitem': {'id': 2}, 'ispayoutitem': true}]}],"
        + " 'hsas_calpayrolltask': [{'id': 4, 'number': 'PG1202405001', 'name': 'April', 'taskstatus': '1', 'payrolldate': '2024-05-01'},"
        + "  {'id': 9, 'number': 'PG2202405001', 'name': 'Other', 'taskstatus': '1', 'payrolldate': '2024-05-01'}]";

    /**
     * extraData must begin with a comma. cache is a whole top-level member such as appCache,
     * placed before open. values must start with a comma and adds fields to the new task's fixed
     * values.
     */
    private static String newTask(String extraData, String cache, String values, String steps) {
        return String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, " + REFS + DATA + extraData + "}," + cache
            + " 'open': {'formId': 'hsas_calpayrolltask', 'status': 'ADDNEW',"
            + " "
            + "'values': {'name': 'May', 'taskstatus': '1', 'payrollgroup': 1, 'payrolldate': '2024-05-01', 'periodcategory': '0'" + values + "}},"
            + " 'steps': [" + steps + "]}"));
    }

    @Test
    void saveDrawsTheNextNumberOfTheGroupAndMonthAndLocksTheTask() {
        String out = newTask("", "", "", "{'operate': 'save'}");
        assertTrue(out.contains("operation save: success"), out);
        DynamicObject saved = Store.find("hsas_calpayrolltask", new QFilter("name", "=", "May")).get(0);
        // The number is the group number, then the payroll year and month, then a serial one past
        // the existing task of the same group and month. The other seeded task belongs to another
        // group and is not counted.
        assertEquals("PG1202405002", saved.getString("number"));
        assertEquals("1", saved.getString("tasknewmethod"));
        // Saving also creates exactly one calculation table mutex row for the new task.
        assertEquals(1, Store.find("hsas_caltablemutex", new QFilter("calpayrolltask", "=", saved.getPkValue())).size());
    }

    @Test
    void saveIsRefusedWhilePersonsAreAddedOrTheCalculationListIsOpen() {
        // An app cache entry keyed by task 4, with a running status and 1 of 3 finished, marks
        // persons as still being added.
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, " + REFS + DATA + "},"
            + " 'appCache': {'hsas': {'cache_addperson_key_4': {'status': 1, 'total': 3, 'finish': 1}}},"
            + " 'open': {'formId': 'hsas_calpayrolltask', 'status': 'EDIT', 'pkId': 4"
            + "}, 'steps': [{'operate': 'save'}]}"));
        assertTrue(out.contains("error: PG1202405001：该薪资核算任务正在添加核算人员，暂不允许进行修改操作。"), out);
        assertTrue(out.contains("operation save cancelled"), out);
    }

    /** A stored task that never had "aftercal" reads it as "" (a text field), as on the platform. */
    @Test
    void storedTaskWithoutAfterCalReadsItAsEmptyText() {
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, " + REFS + DATA + "},"
            + " 'open': {'formId': 'hsas_calpayrolltask', 'status': 'EDIT', 'pkId': 4"
            + "}, 'steps': [{'setValue': 'calrulev', 'value': 71}]}"));
        // With aftercal empty, a version without a payout item only raises a warning tip, not an
        // error.
        assertTrue(out.contains("tip: 所选计算规则版本中无实发项目，无法进行薪资发放，请谨慎选择"), out);
    }

    @Test
    void afterCalculationNeedsPersonalPayAndARuleVersionWithAPayoutItem() {
        // The marker ',,' holds no method and personalpay is off, so no after-calculation method
        // is chosen.
        String out = newTask("", "", ", 'personalpay': false, 'aftercal': ',,'", "{'operate': 'donothing_calsave'}");
        assertTrue(out.contains("error: 请至少选择一种核算后处理方式。"), out);

        out = newTask("", "", ", 'personalpay': true, 'aftercal': ',1,', 'calrulev': 71", "{'operate': 'donothing_calsave'}");
        assertTrue(out.contains("error: 核算后处理方式含个体发放，所选计算规则版本需包含至少一项实发项目，请重新选择"), out);
        // The rejected version is cleared from the open form's model.
        assertNull(((kd.bos.mvc.base.BaseView) host.Session.top()).getModel().getValue("calrulev"));

        out = newTask("", "", ", 'personalpay': true, 'aftercal': ',1,', 'calrulev': 72", "{'operate': 'donothing_calsave'}");
        // Version 72 has a payout item, so the same choice passes.
        assertTrue(out.contains("operation donothing_calsave: success"), out);
    }
}
