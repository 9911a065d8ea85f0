/*
 * Edits one business data record: it chooses a text-typed item, types a value, then switches to a
 * boolean item, cancelled once and then confirmed. It then fills the boolean and salary file and
 * saves, checking field visibility, required marks, the prompt and the saved record.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class BizDataPluginTest {
    @Test
    void itemTypeChoosesTheValueFieldAndSwitchingAFilledItemAsksFirst() {
        // Item 1 (datatype 1030, apply level 1) shows textvalue and person; item 2 (1060, apply
        // level 2) shows booleanvalue and salaryfile instead.
        String out = String.join("\n", Host.run("{'user': {'id': 1, 'superUser': true},"
            + " 'data': {'hsbs_bizitem': [{'id': 1, 'name': 'Bonus note', 'datatype': {'id': 1030}, 'applylevel': '1'},"
            + "   {'id': 2, 'name': 'Has car', 'datatype': {'id': 1060}, 'applylevel': '2'}],"
            + "  'hsas_salaryfile': [{'id': 5, 'number': 'SF5'}]},"
            + " "
            + "'open': {'formId': 'hsas_bizdata', 'status': 'ADDNEW'},"
            + " 'steps': [{'setValue': 'bizitem', 'value': 1}, {'setValue': 'textvalue', 'value': 'abc'},"
            + "  {'setValue': 'bizitem', 'value': 2}, {'confirm': 'changeBizItem', 'result': 'Cancel'},"
            + "  {'setValue': 'bizitem', 'value': 2}, {'confirm': 'changeBizItem', 'result': 'Yes'},"
            + "  {'setValue': 'booleanvalue', 'value': true}, {'setValue': 'salaryfile', 'value': 5}, {'operate': 'save'}],"
            + " 'dump': ['hsas_bizdata']}"));
        assertTrue(out.contains("visible textvalue=true\ntextvalue: mustInput true\nvisible person=true\nvisible salaryfile=false"), out);
        assertTrue(out.contains("confirm changeBizItem: 切换业务项目后，将清空已填写的计薪人员、发薪档案、值等相关信息，请确定是否切换。"), out);
        assertTrue(out.contains("visible booleanvalue=true\nbooleanvalue: mustInput true\nvisible person=false\nvisible salaryfile=true"), out);
        // After the confirmed switch the typed text is gone: textvalue and person save as null.
        assertTrue(out.contains("hsas_bizdata{bizitem=hsbs_bizitem{id=2, name=Has car, datatype=datatype{id=1060}, applylevel=2}, textvalue=null,"
            + " person=null, salaryfile=hsas_salaryfile{id=5, number=SF5}, booleanvalue=true, datevalue=null, longvalue=null, decimalvalue=null"), out);
    }
}
