/*
 * Opens the pay-detail list as a non-super user limited to org 3 and emp group 3, over three
 * details. DATA holds a SHARD placeholder. The first test removes it, then checks permission
 * filtering, amount formatting, the calc-task link with its rebuild confirmation, and payment
 * writing back to calc tables. The second replaces it with a shard-config row for hsas_paydetail,
 * which makes the list demand a payroll-month filter.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class SWCPayDetailListTest {
    /**
     * Shared detail fields. Pay and calc currency use ¥ with precision 2, and the original
     * currency uses $ with precision 3. The pay-subject version points at dataprecision 1030,
     * whose scale of 4 is given in hsbs_dataprecision.
     */
    private static final String DETAIL = "'paycurrency': {'id': 1, 'sign': '¥', 'amtprecision': 2}, 'calamount': 100,"
        + " 'calcurrency': {'id': 1, 'sign': '¥', 'amtprecision': 2}, 'oricurrency': {'id': 2, 'sign': '$', 'amtprecision': 3},"
        + " 'paysubjecthis': {'id': 9, 'dataprecision': {'id': 1030}}, 'agencypaystate': '0', 'onholdstatus': '0', 'caltask': {'id': 5, 'number': 'T5'}";
    private static final String DATA = "'user': {'id': 1, 'superUser': false, 'orgs': [3], 'empgroups': [3]},"
        + " 'data': {'hsas_paydetail': ["
        + "   {'id': 1, 'empgroup': {'id': 3}, 'payamount': 1234.5, 'oriamount': 0.5, 'exrate': 6.54321, 'paystate': '2', 'caltableid': 500, " + DETAIL + "},"
        + "   {'id': 2, 'empgroup': {'id': 4}, 'payamount': 10, 'oriamount': 1, 'exrate': 1, 'paystate': '2', 'caltableid': 501, " + DETAIL + "},"
        + "   {'id': 3, 'empgroup': {'id': 3}, 'payamount': 20, 'oriamount': 2, 'exrate': 1, 'paystate': '5', 'caltableid': 502, " + DETAIL + "}],"
        + "  'hbss_empgroup': [{'id': 3}, {'id': 4}], 'hsbs_dataprecision': [{'id': 1030, 'scale': 4}], 'hsas_calpayrolltask': [{'id': 5, 'name': 'May', 'caltablestatus': '3'}],"
        + "  'hsas_caltable': [{'id': 500, 'caltask': {'id': 5}, 'paystate': '2'}, {'id': 502, 'caltask': {'id': 5}, 'paystate': '5'}]SHARD},"
        + " 'open': {'formId': 'hsas_paydetaillist'"
        + "},";

    @Test
    void permittedDetailsAreFormattedTaskLinksOpenTheCalcTablesAndPaymentWritesBack() {
        // The first caltask link click raises the data-rebuild confirmation, answered 'Yes'. The
        // second click opens the calc-table list. Details 1 and 3 are then selected and paid.
        String out = String.join("\n", Host.run("{" + DATA.replace("SHARD", "")
            + " 'steps': [{'form': 'hsas_paydetaillist', 'hyperLink': 'caltask_number', 'row': 0}, {'form': 'hsas_paydetaillist', 'confirm': 'datarebuildexception', 'result': 'Yes'},"
            + "  {'hyperLink': 'caltask_number', 'row': 0}, {'form': 'hsas_paydetaillist', 'select': [1, 3]}, {'form': 'hsas_paydetaillist', 'operate': 'payroll'}],"
            + " 'dump': ['hsas_caltable']}"));
        // Detail 2 is in emp group 4, outside the user's groups, so only 2 rows are listed.
        assertTrue(out.contains("list hsas_paydetail: 2 rows"), out);
        // The same check from the other side: no row dump starts with detail 2.
        assertFalse(out.contains("{id=2, empgroup"), out);
        // 1234.5 in ¥ with precision 2 and digit grouping gives ¥1,234.50.
        assertTrue(out.contains("cell payamount[0] = ¥1,234.50"), out);
        // 0.5 in the original currency, $ with precision 3, gives $0.500.
        assertTrue(out.contains("cell oriamount[0] = $0.500"), out);
        // 6.54321 cut to the data-precision scale of 4 gives 6.5432.
        assertTrue(out.contains("cell exrate[0] = 6.5432"), out);
        assertTrue(out.contains("confirm datarebuildexception: 核算名单数据重建异常，是否重新生成？"), out);
        assertTrue(out.contains("success: 核算名单数据重建完成。"), out);
        assertTrue(out.contains("showForm hsas_caltablelist MainNewTabPage {payrolltaskdataid=5"), out);
        // Detail 1 (paystate 2) completes payment and detail 3 (paystate 5) fails, so the result
        // is 1 of 2.
        assertTrue(out.contains("showForm hsbp_operationresult Modal {message=共2条数据，完成付款成功1条，失败1条"), out);
        // Detail 1's calc table 500 moves from paystate 2 to 5.
        assertTrue(out.contains("hsas_caltable{id=500, caltask=caltask{id=5}, paystate=5}"), out);
    }

    @Test
    void aShardedListNeedsAPayrollMonthFilter() {
        // The steps are empty, so the month-filter error comes from opening the sharded list
        // alone.
        String out = String.join("\n", Host.run("{" + DATA.replace("SHARD",
            ", 'bos_cbs_shard_config': [{'id': 1, 'entitynumber': 'hsas_paydetail', 'configstatus': '2'}]") + " 'steps': []}"));
        assertTrue(out.contains("error: “薪资所属年月”过滤条件：请选择1年范围内的薪资所属年月。"), out);
    }
}
