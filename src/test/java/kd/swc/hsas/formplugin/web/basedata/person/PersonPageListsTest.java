package kd.swc.hsas.formplugin.web.basedata.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

/** The person page: its qualification lists (J17) and its employment card kept in step with the person (J10). */
class PersonPageListsTest {
    /** The page of an audited person of data source A, with more data of the person and the steps. */
    private static String onPersonPage(String data, String steps) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': true}, 'data': {'hsas_person': [{'id': 102, 'name': 'Li Si', 'empnumber': 'E002',"
            + " 'status': 'C', 'datasource': 'A', 'birthday': '1992-03-04', 'isprimary': true}], " + PersonScenario.PARAMS + ", " + data + "},"
            + " 'open': {'formId': 'hsas_person_add', 'customParams': {'personid': '102'}}, 'steps': [" + steps + "]}");
    }

    /** J17: both qualification lists show the person's rows, and a row opens its card. */
    @Test
    void qualificationListsOpenTheirCards() {
        String out = onPersonPage("'hsas_perocpqual': [{'id': 501, 'person': {'id': 102}, 'gettime': '2016-05-05'}],"
            + " 'hsas_perpractqual': [{'id': 601, 'person': {'id': 102}, 'gettime': '2018-03-03'}]", "{'hyperLink': 'gettime', 'row': 0, 'form': 'hsbp_noline_list'}");
        assertTrue(out.contains("visible baraddnew=true\nlist hsas_perocpqual: 1 rows\n  {id=501"), out);
        assertTrue(out.contains("visible baraddnew=true\nlist hsas_perpractqual: 1 rows\n  {id=601"), out);
        assertTrue(out.contains("open hsas_perpractqual {pkId=601, personid=102}"), out);
    }

    /** J10: unticking the only primary job is refused, and the person stays primary. */
    @Test
    void aRefusedUntickLeavesThePersonPrimary() {
        String out = onPersonPage("'hsas_empposinfo': [{'id': 301, 'person': {'id': 102}, 'isprimary': true, 'posstartdate': '2016-06-06', 'status': 'C'},"
            + " {'id': 302, 'person': {'id': 102}, 'isprimary': false, 'posstartdate': '2019-09-09', 'status': 'C'}]",
            "{'setValue': 'isprimary', 'value': false, 'form': 'hsas_empposinfo'}, {'operate': 'formsave', 'form': 'hsas_person'}");
        assertTrue(out.contains("error: 请至少保留一个主任职。"), out);
        assertEquals(Boolean.TRUE, Store.byId("hsas_person", 102L).get("isprimary"), out);
    }
}
