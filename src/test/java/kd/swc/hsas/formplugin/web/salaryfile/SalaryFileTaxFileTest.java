/*
 * Checks two paths to the tax file itc_taxfile. One opens a new tax file from salary file 9, uses
 * its pickers and changes fields, then reads picker rows, confirmations, errors and the dumped
 * record. The other follows the name links of the hsas_salarytaxfilerel list with and without one
 * permission.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

/** Creating a tax file from a salary file, and opening the linked tax file from the relation list. */
class SalaryFileTaxFileTest {
    private static final String F = "kd.bos.form.field.BasedataEdit";

    @Test
    void theTaxFileIsPrefilledAndItsPickersAndTaxPlaceFollowTheUnit() {
        // The salary file has org 10 and group 3. Unit 50 is used by org 10 with divisions 501 and
        // 502; unit 51 is used by org 20.
        String out = String.join("\n", Host.run("{'user': {'id': 1, 'superUser': false, 'orgs': [10, 3], 'empgroups': [3]},"
            + " 'data': {'hsas_salaryfile': [{'id': 9, 'number': 'F9', 'person': {'id': 1, 'name': 'Ann'}, 'org': {'id': 10, 'name': 'BU'},"
            + "   'empgroup': {'id': 3, 'name': 'G3'}}],"
            + "  'hbss_taxunit': [{'id': 50, 'name': 'TU1', 'useorg': {'id': 10}, 'taxentry': [{'admindivision': {'id': 501}, 'maintaxplace': false},"
            + "    {'admindivision': {'id': 502}, 'maintaxplace': true}]},"
            + "   {'id': 51, 'name': 'TU2', 'useorg': {'id': 20}, 'taxentry': [{'admindivision': {'id': 503}, 'maintaxplace': true}]}],"
            + "  'bd_admindivision': [{'id': 501, 'name': 'A1'}, {'id': 502, 'name': 'A2'}, {'id': 503, 'name': 'A3'}],"
            + "  'hbss_empgroup': [{'id': 3, 'name': 'G3'}, {'id': 4, 'name': 'G4'}], 'bos_org': [{'id': 10}, {'id': 20}]},"
            + " "
            + "'open': {'formId': 'itc_taxfile', 'status': 'ADDNEW', "
            + "'parentFormId': 'hsas_salaryfile', 'parentPkId': 9"
            + "},"
            + " 'steps': [{'f7': 'admindivision'}, {'f7': 'taxunit'}, {'setValue': 'taxunit', 'value': 50}, {'f7': 'admindivision'},"
            + "  {'f7': 'empgroup'}, {'setValue': 'empgroup', 'value': 4}, {'confirm': 'VALUE_NOT_SAME_TIPS_empgroup', 'result': 'OK'},"
            + "  {'setValue': 'org', 'value': 20}, {'operate': 'save'}],"
            + " 'dump': ['itc_taxfile']}"));
        // Before a tax unit is set, the division picker shows the required-unit error and is
        // cancelled.
        assertTrue(out.contains("error: 纳税单位不能为空，请选择纳税单位。\nf7 admindivision cancelled"), out);
        // Only unit 50, used by the file's org 10, is offered.
        assertTrue(out.contains("f7 taxunit rows [50]"), out);
        assertTrue(out.contains("f7 admindivision rows [501, 502]"), out);
        // Group 4 is not offered in the picker, yet the later step sets it directly.
        assertTrue(out.contains("f7 empgroup rows [3]"), out);
        // A group that differs from the salary file's asks for confirmation; after OK the field
        // loses focus.
        assertTrue(out.contains("confirm VALUE_NOT_SAME_TIPS_empgroup: “empgroup”与薪酬档案中的值不一致，请确认。\nempgroup: focus false"), out);
        assertTrue(out.contains("confirm VALUE_NOT_SAME_TIPS_org:"), out);
        assertTrue(!out.contains("VALUE_NOT_SAME_TIPS_taxunit") && !out.contains("VALUE_NOT_SAME_TIPS_admindivision"), out);
        // After the org step, taxunit and admindivision are null, while person stays from the
        // salary file.
        assertTrue(out.contains("itc_taxfile{person=person{id=1, name=Ann}, org=bos_org{id=20}, empgroup=hbss_empgroup{id=4, name=G4}, taxunit=null,"
            + " admindivision=null"), out);
    }

    @Test
    void theRelationListOpensTheLinkedTaxFileOnlyWithTheQueryRight() {
        // PERMS is replaced by a permission list. The three links point to tax file 77, to id 0
        // and to no tax file.
        String scenario = "{'user': {'id': 1, 'superUser': false, 'perms': [PERMS]},"
            + " 'data': {'hsas_salarytaxfilerel': [{'id': 1, 'name': 'rel1', 'taxfile': {'id': 77}}, {'id': 2, 'name': 'rel2', 'taxfile': {'id': 0}},"
            + "  {'id': 3, 'name': 'rel3'}]},"
            + " 'open': {'formId': 'hsas_salarytaxfilerel', 'type': 'list', 'entity': 'hsas_salarytaxfilerel',"
            + "  'parentFormId': 'hsas_salaryfile'"
            + "},"
            + " 'steps': [{'hyperLink': 'name', 'row': 0}, {'hyperLink': 'name', 'row': 1}, {'hyperLink': 'name', 'row': 2}]}";
        String out = String.join("\n", Host.run(scenario.replace("PERMS", "'47150e89000000ac'")));
        assertTrue(out.contains("showForm itc_taxfile Modal {pkId=77}"), out);
        // A link to id 0 opens nothing.
        assertTrue(!out.contains("pkId=0"), out);
        out = String.join("\n", Host.run(scenario.replace("PERMS", "")));
        // Without the permission, the link reports the missing query right on the tax business
        // file.
        assertTrue(out.contains("error: 您没有”个税业务档案“的”查询“操作的功能权限"), out);
    }
}
