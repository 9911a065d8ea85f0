/*
 * Opens the formula history list as a non-super user whose app cache may hold a main org, then
 * tries delete, abandon and a name link. Whether the delete goes through depends on which org, if
 * any, the cache holds.
 */
package kd.swc.hsas.formplugin.web.formula;

import static kd.swc.hsas.formplugin.web.formula.FormulaScenario.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class FormualBaseHisListTest {

    /**
     * User 1002 is not a super user and holds org 100 only.
     */
    static final String USER = "\"user\": {\"id\": 1002, \"name\": \"Bob\", \"superUser\": false, \"orgs\": [100]}";

    /** The formula history list of a user whose app cache holds the main org of the formula he came from. */
    static String scenario(String mainOrg, String steps) {
        // The key ends in the user id 1002, so it has to match USER.
        String key = "app_cache_key_formula_his_1002";
        // Inserts history rows 81 and 82 of formula 21 before the hsas_formula entries by
        // replacing their opening text; the rest of DATA is unchanged.
        String data = DATA.replace("\"hsas_formula\": [", "\"hsas_formulahis\": ["
            + "{\"id\": 81, \"number\": \"F001\", \"name\": \"加班费公式\", \"boid\": 21, \"status\": \"C\"},"
            + "{\"id\": 82, \"number\": \"F001\", \"name\": \"加班费公式\", \"boid\": 21, \"status\": \"C\"}], \"hsas_formula\": [");
        // A null org leaves out appCache entirely; otherwise the key maps to an entry of the same
        // key holding the org.
        String cache = mainOrg == null ? "" : ", \"appCache\": {\"" + key + "\": {\"" + key + "\": " + mainOrg + "}}";
        return "{" + USER + ", " + data + cache + ", \"open\": {\"formId\": \"hsas_formulahis\", \"entity\": \"hsas_formulahis\"" + "}, \"steps\": " + steps + "}";
    }

    @Test
    void deleteAndAbandonNeedTheCachedMainOrg() {
        String steps = "[{\"select\": [81]}, {\"operate\": \"delete\"}, {\"operate\": \"donothing_abandon\"}, {\"hyperLink\": \"name\", \"row\": 0}]";
        // With 4000000000300 cached, which is not one of the user's orgs, delete and abandon are
        // cancelled with a permission error and both rows stay.
        String out = run(scenario("4000000000300", steps));
        assertTrue(out.contains("error: 您没有业务对象[计算公式历史]的[删除]操作的功能权限\noperation delete cancelled"), out);
        assertTrue(out.contains("error: 您没有业务对象[计算公式历史]的[废弃]操作的功能权限\noperation donothing_abandon cancelled"), out);
        assertEquals(2, Store.rows("hsas_formulahis").size());
        // the name link opens nothing
        assertFalse(out.contains("showForm"), out);

        // With org 100 cached, deleting 81 succeeds and one row is left.
        out = run(scenario("100", steps));
        assertTrue(out.contains("operation delete: success count=1 ids=[81]"), out);
        assertEquals(1, Store.rows("hsas_formulahis").size());
        // With no cache entry at all, the delete of 81 also succeeds.
        out = run(scenario(null, steps));
        assertTrue(out.contains("operation delete: success count=1 ids=[81]"), out);
    }
}
