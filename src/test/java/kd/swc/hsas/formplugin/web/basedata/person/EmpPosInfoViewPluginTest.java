/*
 * Opens the read-only view of employment record 301 for person 102, as if launched from the
 * no-line list, and checks the transcript and the Store. The view helper keeps the data fixed:
 * record 301 is primary, record 304 is not, and entry 401 is linked to 301. Only the user text,
 * the person's data source and the steps vary between tests. PersonScenario.PARAMS supplies the
 * salary parameter rows.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static kd.swc.hsas.formplugin.web.basedata.person.PersonScenario.P;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class EmpPosInfoViewPluginTest {
    /**
     * The user value is spliced in as raw JSON text. Datasource is quoted and the person's status
     * is fixed at C.
     */
    private static String view(String user, String datasource, String steps) {
        return PersonScenario.run("{'user': " + user + ","
            + " 'data': {'hsas_person': [{'id': 102, 'name': 'Li Si', 'status': 'C', 'datasource': '" + datasource + "'}], " + PersonScenario.PARAMS + ","
            + "  'hsas_empposinfo': [{'id': 301, 'person': {'id': 102}, 'adminorg': {'id': 11}, 'isprimary': 1, 'posstartdate': '2018-01-01', 'status': 'C'},"
            + "   {'id': 304, 'person': {'id': 102}, 'adminorg': {'id': 11}, 'isprimary': 0, 'posstartdate': '2021-01-01', 'status': 'C'}],"
            + "  'hsas_empposinfoent': [{'id': 401, 'empposinfo': {'id': 301}, 'person': {'id': 102}, 'org': {'id': 1}}]},"
            + " "
            + "'open': {'formId': 'hsas_empposinfo_view', 'parentFormId': 'hsbp_noline_list',"
            + "  'customParams': {'empposinfoid': 301, 'status': 'C', 'personid': '102'}" + "},"
            + " 'steps': [" + steps + "]}");
    }

    @Test
    void readOnlyCardsKeepOnePrimaryJobAndReturnToTheList() {
        // Unticking isprimary on 301, the person's only primary record, should be refused. The
        // modify step then still succeeds, and closing the view returns data to the list.
        String out = view("{'id': 1001, 'superUser': true}", "A", "{'setValue': 'isprimary', 'value': false, 'form': 'hsas_empposinfo'},"
            + " {'operate': 'modify', 'form': 'hsas_empposinfo'}, {'close': true, 'form': 'hsas_empposinfo_view'}");
        // The permission item and noembed are passed to the employment card, but only the
        // permission item goes to the entry card.
        assertTrue(out.contains("open hsas_empposinfo {personid=102, permission=0=KX5+QZ1JI/, noembed=true, pkId=301}"), out);
        assertTrue(out.contains("open hsas_empposinfoent {personid=102, permission=0=KX5+QZ1JI/, pkId=401}"), out);
        assertTrue(out.contains("visible advbar_modify,advbar_save,advbar_cancel=false"), out);
        assertTrue(out.contains("error: 请至少保留一个主任职。"), out);
        assertTrue(out.contains("operation modify: success"), out);
        assertTrue(out.contains("returnDataToParent true"), out);
        // The refusal leaves 301 stored as primary (1).
        assertEquals(1L, Store.byId("hsas_empposinfo", 301L).getLong("isprimary"));
    }

    @Test
    void modifyNeedsItsPermissionAndTheSalaryParameter() {
        // A non-superuser holding only the one permission item is refused modify, and the
        // operation is cancelled.
        String out = view("{'id': 1001, 'superUser': false, 'perms': ['0=KX5+QZ1JI/']}", "A", "{'operate': 'modify', 'form': 'hsas_empposinfo'}");
        assertTrue(out.contains("error: 无“修改”的权限，请联系管理员。"), out);
        assertTrue(out.contains("operation modify cancelled"), out);
        // A superuser on a person with data source B runs no steps. The modify buttons are hidden
        // and a tip names the data source.
        String locked = view("{'id': 1001, 'superUser': true}", "B", "");
        assertTrue(locked.contains("visible advbar_modify,advbar_modifyafteraudit=false"), locked);
        assertTrue(locked.contains("tip: 该人员数据来源为“核心人力”"), locked);
    }
}
