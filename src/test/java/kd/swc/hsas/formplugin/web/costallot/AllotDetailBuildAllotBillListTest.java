/*
 * Tests the allocation detail list, a bos_list over hsas_allotdetail. It covers building
 * allocation bills from selected details, one bill per company, and moving from details to the
 * bills they produced. open() inserts an optional extra JSON fragment and the steps. on() wraps a
 * step so that it runs on the first bos_list form (index 0), the details list, even after further
 * bos_list forms have opened. Results are checked in the output, in Store rows and in the
 * application-cache lock map.
 */
package kd.swc.hsas.formplugin.web.costallot;

import static kd.swc.hsas.formplugin.web.costallot.CostAllotScenario.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;

class AllotDetailBuildAllotBillListTest {

    static String open(String extra, String steps) {
        // extra is spliced directly after DATA inside the top-level object. It must start with its
        // own comma, as in ", 'packageData': true", or be "" to add nothing.
        return "{" + USER + ", " + DATA + extra
            + ", 'open': {'formId': 'bos_list', 'entity': 'hsas_allotdetail'}, 'steps': " + steps + "}";
    }

    /** A step on the details list (the first bos_list), under the bill lists it opens. */
    private static String on(String step) {
        return "{'on': 'bos_list', 'index': 0, 'step': " + step + "}";
    }

    @Test
    void buildBillsPerCompanyFromTheSelection() {
        // Detail 604 already has bill FTFP001 and fails. Details 601 and 602 (company 202) and 603
        // (company 203) succeed and produce two bills, one per company.
        String out = run(open("", "[{'select': [601, 602, 603, 604]}, {'operate': 'buildallotbill'}]"));
        assertTrue(out.contains("共选择4条记录，成功3条，失败1条，生成分配单2张。"), out);
        assertTrue(out.contains("赵六（T01）：已生成分配单FTFP001，不能重复生成"), out);
        // New bills are separated from the seeded bills 701 to 703 by their id being above 1000.
        List<DynamicObject> bills = Store.rows("hsas_allotbill").stream().filter(b -> b.getLong("id") > 1000).collect(Collectors.toList());
        assertEquals(2, bills.size());
        DynamicObject east = bills.stream().filter(b -> b.getLong("headcompany.id") == 202L).findFirst().orElseThrow();
        BigDecimal total = east.getDynamicObjectCollection("entryentity").stream()
            .flatMap(r -> r.getDynamicObjectCollection("subentryentity").stream()).map(s -> s.getBigDecimal("calamount"))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Company 202's bill holds 601's 1000.5 and 602's 2000, which add up to 3000.5. compareTo
        // is used because it ignores scale, so 3000.50 also matches.
        assertEquals(0, new BigDecimal("3000.5").compareTo(total));
        assertEquals("A", east.getString("financingstatus"));
        // Detail 601 moves to status B, and detail 602 stores the new bill's number.
        assertEquals("B", row("hsas_allotdetail", 601).getString("allotbillstatus"));
        assertEquals(east.getString("billno"), row("hsas_allotdetail", 602).getString("allotbill"));
        // the user's lock on the details is gone
        assertNull(((java.util.Map<?, ?>) AppCache.get("createallotbill_lock_appcache").get("createallotbill_lock_appcache", java.util.LinkedHashMap.class)).get("1001"));

        // A build run with no selection is refused before any bill is made.
        out = run(open("", "[{'operate': 'buildallotbill'}]"));
        assertTrue(out.contains("error: 请选择要生成分配单的费用分配明细"), out);
    }

    @Test
    void navigateFromDetailsToBills() {
        // The first view on detail 601 fails because 601 has no bill. On the details list,
        // selecting 604 and 601 opens the bill list with FTFP001, and an empty selection opens it
        // with no parameters. The links on rows 3 and 0 then try to open the bill card.
        String out = run(open(", 'packageData': true", "[{'select': [601]}, {'operate': 'donothing_viewallotbill'}, " + on("{'select': [604, 601]}") + ", "
            + on("{'operate': 'donothing_viewallotbill'}") + ", " + on("{'select': []}") + ", " + on("{'operate': 'donothing_viewallotbill'}") + ", "
            + on("{'hyperLink': 'allotbill', 'row': 3}") + ", " + on("{'hyperLink': 'allotbill', 'row': 0}") + "]"));
        assertTrue(out.contains("error: 没有记录生成分配单，不能查看！"), out);
        assertTrue(out.contains("showForm bos_list MainNewTabPage {allotBillNo=[FTFP001]}"), out);
        assertTrue(out.contains("showForm bos_list MainNewTabPage {}"), out);
        assertTrue(out.contains("showForm hsas_allotbill MainNewTabPage") && out.contains("error: 数据已不存在，可能被其他人删除了"), out);
        // amounts are shown with their currency's sign and precision
        assertTrue(out.contains("cell 601 hsas_allotdetailentry.calamount = ¥1000.50"), out);
        assertTrue(out.contains("cell 603 hsas_allotdetailentry.calamount = $300.00"), out);

        // the bill list opens on the bills of the chosen details (its bill-number filter defaults to them)
        out = run(open("",
            "[{'select': [604, 601]}, {'operate': 'donothing_viewallotbill'}]"));
        // Of details 604 and 601, only 604 has a bill, so the bill list shows one row, FTFP001.
        assertTrue(out.contains("list hsas_allotbill: 1 rows") && out.contains("billno=FTFP001"), out);
    }
}
