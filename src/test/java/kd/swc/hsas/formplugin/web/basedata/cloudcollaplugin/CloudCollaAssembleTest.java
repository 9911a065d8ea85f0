/*
 * Runs four data-assemble plug-ins on one cloud-colla payload, one target row each, sharing a
 * common nowdate of 2024-05-01. The assertions check three things about the assembled records:
 * each holds the ids of the others; each gets a start date (bsed) taken from a date that depends
 * on its entity; and each ends in status C with enable 1. Some references are also overwritten
 * from the employment record.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class CloudCollaAssembleTest {
    /**
     * Package prefix joined with each simple class name to form the plug-in class names in
     * 'targets'.
     */
    private static final String P = "kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin.";

    @Test
    void theFourRecordsOfAPayrollPersonAreCrossLinkedDatedAndEnabled() {
        String out = String.join("\n", Host.run("{'open': {'type': 'cloudColla', 'commonDatas': {'nowdate': '2024-05-01'}, 'targets': ["
            + " {'entity': 'hsas_person', 'plugin': '" + P + "CloudCollaPersonDataAssemblePlugin', 'row': {'name': 'Ann', 'birthday': '1990-03-04'}},"
            + " {'entity': 'hsas_personalinfo', 'plugin': '" + P + "CloudCollaPersonalInfoDataAssemblePlugin', 'row': {'gender': 'F', 'phone': '555'}},"
            + " {'entity': 'hsas_empposinfo', 'plugin': '" + P + "CloudCollaEmpPosInfoDataAssemblePlugin', 'row': {'posstartdate': '2024-02-01',"
            + "   'posenddate': '2199-12-31', 'isprimary': true, 'adminorg': {'id': 70, 'name': 'Dept'}, 'position': {'id': 80, 'adminorg': {'id': 71}},"
            + "   'laborreltype': {'id': 5}}},"
            + " {'entity': 'hsas_empposinfoent', 'plugin': '" + P + "CloudCollaEmpPosInfoEntDataAssemblePlugin', 'row': {'job': {'id': 90},"
            + "   'laborrelstatus': {'id': 6, 'laborreltype': {'id': 4}}}}]}}"));
        // ids are handed out before the hooks run: person 10000000001, personalinfo 10000000002, empposinfo 10000000003, entry 10000000004
        assertTrue(out.contains("assembled hsas_person hsas_person{name=Ann, birthday=1990-03-04, id=10000000001, personalinfo=10000000002, gender=F, phone=555,"
            + " peremail=null, empposinfo=10000000003, adminorg=adminorg{id=70, name=Dept}"), out);
        // The person's bsed is the common nowdate, and its datasource is set to C.
        assertTrue(out.contains("empposinfoent=10000000004, job=job{id=90}, bsed=2024-05-01, datasource=C, status=C, enable=1}"), out);
        // The personal-info record takes its bsed from the person's birthday, 1990-03-04.
        assertTrue(out.contains("assembled hsas_personalinfo hsas_personalinfo{gender=F, phone=555, id=10000000002, person=10000000001, bsed=1990-03-04, status=C, enable=1}"), out);
        // The given posenddate of 2199-12-31 ends up null.
        assertTrue(out.contains("posenddate=null"), out);
        // The position's own adminorg 71 is replaced by the employment's adminorg 70 (Dept).
        assertTrue(out.contains("position=position{id=80, adminorg=adminorg{id=70, name=Dept}}"), out);
        // The employment takes its bsed from posstartdate 2024-02-01 and carries the person's
        // birthday.
        assertTrue(out.contains("person=10000000001, birthday=1990-03-04, bsed=2024-02-01, status=C, enable=1}"), out);
        // The labour-relation status's laborreltype 4 is replaced by the employment's laborreltype
        // 5.
        assertTrue(out.contains("laborrelstatus=laborrelstatus{id=6, laborreltype=laborreltype{id=5}}"), out);
        assertTrue(out.contains("empposinfo=10000000003, laborreltype=laborreltype{id=5}"), out);
    }
}
