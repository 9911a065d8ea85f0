package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class OnHoldBillResendTest {

    /** J03: resend with no bill selected is refused before the operation runs; with one selected it sends. */
    @Test
    void resendWithNothingSelectedIsRefused() {
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, 'data': {'hsas_onholdbill': ["
            + " {'id': 1, 'billno': 'B1', 'status': '1', 'billstatus': 'C', 'person': {'id': 71, 'name': 'Ann'}}]},"
            + " 'open': {'formId': 'bos_list', 'entity': 'hsas_onholdbill'},"
            + " 'steps': [{'operate': 'donothing_resendmsg'}, {'select': [1]}, {'operate': 'donothing_resendmsg'}]}"));
        assertTrue(out.contains("tip: 请选择要执行的数据。\nmessage hsas_onholdbill to [71]"), out);
    }
}
