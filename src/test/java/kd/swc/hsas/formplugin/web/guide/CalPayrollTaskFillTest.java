/*
 * Choosing a payroll group on a new task fills the fields from that group's version: the group
 * version, org, country and pay subject. The test also checks the filter set on the version
 * picker. Of the three versions, 11 is chosen. Version 12 starts later and version 13 has
 * datastatus 2.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

class CalPayrollTaskFillTest {

    @Test
    void choosingAPayrollGroupFillsItsVersionEffectiveTodayWithOrgCountryAndPaySubject() {
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_payrollgrp': [{'id': 1, 'number': 'PG1', 'name': 'G1', 'org': {'id': 10}, 'country': {'id': 86}}],"
            + "  'hsas_payrollgrphis': [{'id': 11, 'bo': 1, 'bsed': '2020-01-01', 'datastatus': '1', 'isallownofixedperiod': '1', 'paysubject': {'id': 5}, 'aftercal': ',1,'},"
            + "   {'id': 12, 'bo': 1, 'bsed': '2099-01-01', 'datastatus': '0', 'isallownofixedperiod': '1'},"
            + "   {'id': 13, 'bo': 1, 'bsed': '2010-01-01', 'datastatus': '2', 'isallownofixedperiod': '1'}],"
            + "  'bos_org': [{'id': 10, 'name': 'Org A'}], 'bd_country': [{'id': 86, 'name': 'CN'}], 'hsbs_paysubject': [{'id': 5, 'name': 'PS'}]},"
            + " "
            + "'open': {'formId': 'hsas_calpayrolltask', 'status': 'ADDNEW',"
            + "  'values': {'periodcategory': '0'}},"
            + " 'steps': [{'setValue': 'payrollgroup', 'value': 1}]}"));
        DynamicObject task = ((kd.bos.mvc.base.BaseView) host.Session.top()).getModel().getDataEntity();
        assertEquals(11L, task.getLong("payrollgroupv"));
        assertEquals(10L, task.getLong("org"));
        assertEquals(86L, task.getLong("country"));
        assertEquals(5L, task.getLong("paysubject"));
        assertTrue(task.getBoolean("personalpay"), out);
        // The picker filter allows the three data statuses and limits the versions to the chosen
        // group's bo and to those that allow no fixed period.
        assertTrue(out.contains("payrollgroupv: qfilters [datastatus in [1, 2, 0] and (bo = 1) and (isallownofixedperiod = 1)]"), out);
    }
}
