/*
 * Exercises person 102's bank-card list and card form. It covers the two-step delete with its
 * confirmations, the guard on the main-account card and replacing the main account on save. A card
 * counts as deleted once its status becomes B, which the tests read back from the Store. Each
 * confirmation is answered by a 'confirm' step that must come after the operation that raises it.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class PerBankCardDelListPluginTest {
    /**
     * Card 401 is the main account and has address 9. Card 402 is active and not main. Card 403
     * already has status B.
     */
    private static final String CARDS = "'hsas_person': [{'id': 102, 'name': 'Li Si'}],"
        + " 'bd_admindivision': [{'id': 9, 'fullname': 'Beijing_Haidian'}],"
        + " 'hsas_perbankcard': [{'id': 401, 'person': {'id': 102}, 'status': 'A', 'mainaccount': true, 'openadress': {'id': 9}},"
        + " {'id': 402, 'person': {'id': 102}, 'status': 'A', 'mainaccount': false}, {'id': 403, 'person': {'id': 102}, 'status': 'B', 'mainaccount': false}]";

    /**
     * The list is opened with baraddnew in its custom params, yet the first test expects that
     * button to be hidden.
     */
    private static String list(String steps) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': true}, 'data': {" + CARDS + "},"
            + " 'open': {'formId': 'hsbp_noline_list', 'entity': 'hsas_perbankcard', 'customParams': {'personid': '102', 'baraddnew': true}" + "}, 'steps': [" + steps + "]}");
    }

    @Test
    void twoStepDeleteKeepsTheMainAccountUntilItIsTheLastCard() {
        // Deleting 403 fails because it is already deleted. Deleting 401 asks for confirmation and
        // is then refused as the main account while 402 is active. Deleting 402 is confirmed and
        // succeeds.
        String out = list("{'packageData': 'openadresstxt', 'row': 0}, {'packageData': 'openadresstxt', 'row': 1},"
            + " {'select': [403]}, {'operate': 'dodelete'}, {'select': [401]}, {'operate': 'dodelete'}, {'confirm': 'dodelete', 'result': 'Yes'},"
            + " {'select': [402]}, {'operate': 'dodelete'}, {'confirm': 'dodelete', 'result': 'Yes'}");
        assertTrue(out.contains("visible baraddnew=false"), out);
        // The underscore in the full name is shown as a space. Row 1 has no address, so it shows
        // 无.
        assertTrue(out.contains("cell openadresstxt[0] Beijing Haidian"), out);
        assertTrue(out.contains("cell openadresstxt[1] 无"), out);
        assertTrue(out.contains("error: 所选择的银行卡已删除。"), out);
        assertTrue(out.contains("confirm dodelete: 是否确认删除银行卡"), out);
        assertTrue(out.contains("error: 该银行卡为主账户银行卡，请先设置其它银行卡为主账户后再删除！"), out);
        assertTrue(out.contains("success: 删除成功"), out);
        assertEquals("B", Store.byId("hsas_perbankcard", 402L).getString("status"));
        assertEquals("A", Store.byId("hsas_perbankcard", 401L).getString("status"));
    }

    @Test
    void theLastCardNeedsASecondConfirm() {
        // Once 402 is deleted, 401 is the last card. Deleting it raises a second confirmation
        // warning that no card will be left for pay, and both Yes answers are needed to set it to
        // B.
        String out = list("{'select': [402]}, {'operate': 'dodelete'}, {'confirm': 'dodelete', 'result': 'Yes'},"
            + " {'select': [401]}, {'operate': 'dodelete'}, {'confirm': 'dodelete', 'result': 'Yes'}, {'confirm': 'dodelete', 'result': 'Yes'}");
        assertTrue(out.contains("confirm dodelete: 删除后，将没有银行卡可以发薪，是否继续?"), out);
        assertEquals("B", Store.byId("hsas_perbankcard", 401L).getString("status"));
    }

    @Test
    void everySelectedCardIsCheckedNotOnlyTheFocusedOne() {
        // The last-card warning appears although two cards are selected, because every selected
        // card is checked. With only one Yes answered, 401 stays active.
        String out = list("{'select': [402, 401]}, {'operate': 'dodelete'}, {'confirm': 'dodelete', 'result': 'Yes'}");
        assertTrue(out.contains("confirm dodelete: 删除后，将没有银行卡可以发薪，是否继续?"), out);
        assertEquals("A", Store.byId("hsas_perbankcard", 401L).getString("status"));
    }

    @Test
    void anotherMainAccountIsReplacedOnlyAfterYes() {
        // Row 1 opens card 402. An end date in the past gives a tip, and marking 402 as main then
        // saving asks to replace the existing main account.
        String out = list("{'rowDoubleClick': 1}, {'setValue': 'enddate', 'date': '2001-01-01', 'form': 'hsas_perbankcard'},"
            + " {'setValue': 'mainaccount', 'value': true, 'form': 'hsas_perbankcard'}, {'operate': 'save', 'form': 'hsas_perbankcard'},"
            + " {'confirm': 'save', 'result': 'Yes', 'form': 'hsas_perbankcard'}");
        assertTrue(out.contains("tip: 银行卡的有效期应晚于当前日期"), out);
        assertTrue(out.contains("confirm save: 只能有一个主账户，是否替换已有主账户？"), out);
        // After Yes, 402 is the main account and 401 no longer is.
        assertTrue(Store.byId("hsas_perbankcard", 402L).getBoolean("mainaccount"));
        assertFalse(Store.byId("hsas_perbankcard", 401L).getBoolean("mainaccount"));
    }
}
