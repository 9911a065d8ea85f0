/*
 * Tests the item proration form from proration.json. Its tree holds a summary row, period segments
 * and the item segments under each period. Editing an item segment re-sums the rows above it, and
 * the save writes through SQL, logs the before and after values and updates the record's state.
 * Other tests cover a segment loaded empty, a read-only calculation currency view and input that
 * is not a number.
 */
package kd.swc.hsas.formplugin.web.cal.proration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Database;
import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.formplugin.web.cal.Scenario;

class ItemProrationPluginTest {
    private final JSONObject scenario = Scenario.load("proration.json");

    /**
     * Renders each row of the entry as index=itemvalue in tree order.
     */
    private static List<String> rows(String entry) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : Session.top().getModel().getEntryEntity(entry)) {
            out.add(row.getString("index") + "=" + row.get("itemvalue"));
        }
        return out;
    }

    /**
     * Joins the columns with ',' and ends each row with ';', giving text such as
     * "0.0000000000,x,1;".
     */
    private static String sql(String query) throws SQLException {
        try (Statement st = Database.connection().createStatement(); ResultSet rs = st.executeQuery(query)) {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "," : ";");
                }
            }
            return sb.toString();
        }
    }

    @Test
    void treeShowsSummaryPeriodAndItemSegments() {
        Scenario.run(scenario, "[]");
        // The summary 3000 is period 1 (1400) plus period 2 (1600), and period 1 is its items 600
        // plus 800.
        assertEquals("[汇总=3000.00, 期间分段1=1400.00, 项目分段1=600.00, 项目分段2=800.00, 期间分段2=1600.00]",
            rows("treeentryentity").toString());
    }

    @Test
    void editedSegmentIsSummedSavedBySqlAndLogged() throws SQLException {
        // Row 2 is item segment 1, so changing it from 600 to 650 raises period 1 to 1450 and the
        // summary to 3050.
        String out = Scenario.run(scenario, "[{'setValue': 'itemvalue', 'value': '650', 'row': 2}, {'operate': 'donothing_save'}]");
        assertTrue(out.contains("success: 保存成功") && !out.contains("status VIEW"), out);
        assertTrue(out.contains("acalamountvalue=650.00, aoriamountvalue=650.00") && out.contains("bcalamountvalue=600"), out);
        assertEquals("[汇总=3050.00, 期间分段1=1450.00, 项目分段1=650.00, 项目分段2=800.00, 期间分段2=1600.00]",
            rows("treeentryentity").toString());
        // The plain amount columns hold zero and the value goes to the _enp column. The edited
        // segment has fresultcover 1, and the table entry has fisnull 0.
        assertEquals("0.0000000000,enc:NjUwLjAw,1;", sql("select fcalamountvalue, fcalamountvalue_enp, fresultcover from t_hsas_itemproratedetail where fid = 5001"));
        assertEquals("0.0000000000,enc:MTQ1MC4wMA==,0;", sql("select fcalamountvalue, fcalamountvalue_enp, fisnull from t_hsas_caltableentry where fid = 9011"));
        // The record's calculation state changes to 1 after the save.
        assertEquals(1, Store.byId("hsas_caltable", 901L).getInt("calstate"));
    }

    @Test
    void aSegmentLoadedEmptyDoesNotStopTheSave() {
        // The second segment is loaded without amounts.
        JSONObject segment = scenario.getJSONObject("data").getJSONArray("hsas_itemproratedetail").getJSONObject(1);
        segment.remove("calamountvalue");
        segment.remove("oriamountvalue");
        String out = Scenario.run(scenario, "[{'setValue': 'itemvalue', 'value': '650', 'row': 2}, {'operate': 'donothing_save'}]");
        assertTrue(out.contains("success: 保存成功"), out);
        // The edited value is still logged, and no row is marked with a clear action.
        assertTrue(out.contains("acalamountvalue=650.00") && !out.contains("actiontype=clear"), out);
    }

    @Test
    void calculationCurrencyViewIsReadOnly() {
        // Currency type 1 shows calculation currency, which opens the form in view status with OK
        // hidden.
        scenario.getJSONObject("data").getJSONArray("hsas_displaysetting").getJSONObject(0).put("currencytype", 1);
        String out = Scenario.run(scenario, "[]");
        assertTrue(out.contains("status VIEW") && out.contains("visible btnok=false"), out);
    }

    @Test
    void badInputIsRefused() {
        // "6x0" is refused and the cell becomes null, so period 1 drops to 800 and the summary to
        // 2400.
        String out = Scenario.run(scenario, "[{'setValue': 'itemvalue', 'value': '6x0', 'row': 2}]");
        assertTrue(out.contains("tip: 输入的值6x0不合法"), out);
        assertEquals("[汇总=2400.00, 期间分段1=800.00, 项目分段1=null, 项目分段2=800.00, 期间分段2=1600.00]",
            rows("treeentryentity").toString());
    }
}
