package kd.swc.hsas.business.costallot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The companies a cost-allocation template applies to (hsas_allottplscope): one row per template and
 * company, enable "1" active, "0" stopped, "2" waiting to be enabled. A company keeps at most one active
 * template.
 */
public class AllotScopeHelper {

    private static final String SCOPE = "hsas_allottplscope";
    private static final String ADMIN_ORG = "hbss_adminorg";
    private static final String TEMPLATE = "hsas_allottpl";

    private AllotScopeHelper() {
    }

    private static Long id(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null || String.valueOf(value).isEmpty() ? null : Long.valueOf(String.valueOf(value));
    }

    private static DynamicObject[] scopesOf(Object allotTplId) {
        return new SWCDataServiceHelper(SCOPE).query(null, new QFilter[] {new QFilter("allottpl.id", "=", id(allotTplId))});
    }

    /** The companies of all the template's scopes, whatever their state. */
    public static List<Long> getAdminOrgIdList(Object allotTplId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject scope : scopesOf(allotTplId)) {
            Long orgId = scope.getLong("adminorg.id");
            if (!ids.contains(orgId)) {
                ids.add(orgId);
            }
        }
        return ids;
    }

    public static int getScopeCount(Object allotTplId) {
        return scopesOf(allotTplId).length;
    }

    public static DynamicObject getAllotTplObjById(Long allotTplId) {
        return new SWCDataServiceHelper(TEMPLATE).queryOne(allotTplId);
    }

    /** The template's scopes by company. */
    public static Map<Long, DynamicObject> getAllotTplScopeMapByAllotTplId(Long allotTplId) {
        Map<Long, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject scope : scopesOf(allotTplId)) {
            map.put(scope.getLong("adminorg.id"), scope);
        }
        return map;
    }

    /** The template's scopes of the given companies, by company. */
    public static Map<Long, DynamicObject> getOrgIdScopeMap(DynamicObject allotTpl, List<Long> orgIds) {
        Map<Long, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject scope : scopesOf(allotTpl.getPkValue())) {
            if (orgIds.contains(scope.getLong("adminorg.id"))) {
                map.put(scope.getLong("adminorg.id"), scope);
            }
        }
        return map;
    }

    /**
     * Saves the new scopes and the changed ones; company and template given by id are stored as their
     * rows. Returns the saved scopes.
     */
    public static Object[] saveAndUpdateScope(DynamicObjectCollection saveCollection, DynamicObjectCollection updateCollection) {
        List<DynamicObject> all = new ArrayList<>(saveCollection);
        all.addAll(updateCollection);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(SCOPE);
        for (DynamicObject scope : all) {
            if (!(scope.get("adminorg") instanceof DynamicObject)) {
                DynamicObject org = new SWCDataServiceHelper(ADMIN_ORG).queryOne(id(scope.get("adminorg")));
                if (org != null) {
                    scope.set("adminorg", org);
                }
            }
            if (!(scope.get("allottpl") instanceof DynamicObject)) {
                DynamicObject tpl = getAllotTplObjById(id(scope.get("allottpl")));
                if (tpl != null) {
                    scope.set("allottpl", tpl);
                }
            }
        }
        DynamicObject[] rows = all.toArray(new DynamicObject[0]);
        helper.save(rows);
        return rows;
    }

    /** The stored enable state of each scope. */
    public static Map<Long, String> getScopeIdStatusRefMap(List<Long> scopeIds) {
        Map<Long, String> map = new LinkedHashMap<>();
        for (DynamicObject scope : new SWCDataServiceHelper(SCOPE).query(null, new QFilter[] {new QFilter("id", "in", scopeIds)})) {
            map.put(scope.getLong("id"), scope.getString("enable"));
        }
        return map;
    }

    /** The companies among these that already have an active template, with that template's number. */
    public static Map<Long, Object> getExistedOrgMap(List<Long> adminOrgIds) {
        Map<Long, Object> map = new LinkedHashMap<>();
        QFilter filter = new QFilter("adminorg.id", "in", adminOrgIds).and(new QFilter("enable", "=", "1"));
        for (DynamicObject scope : new SWCDataServiceHelper(SCOPE).query(null, new QFilter[] {filter})) {
            map.put(scope.getLong("adminorg.id"), scope.getString("allottpl.number"));
        }
        return map;
    }

    /** The companies among these bound to an active template, with its number. */
    public static Map<Long, String> getAdminOrgRefAllotTplNumberMap(Object[] adminOrgIds) {
        List<Long> ids = new ArrayList<>();
        Arrays.stream(adminOrgIds).forEach(o -> ids.add(id(o)));
        Map<Long, String> map = new LinkedHashMap<>();
        getExistedOrgMap(ids).forEach((org, number) -> map.put(org, number == null ? "" : String.valueOf(number)));
        return map;
    }

    /** The companies (hbss_adminorg) with these ids. */
    public static DynamicObject[] getAdminOrgObjArr(List<Long> adminOrgIds) {
        return new SWCDataServiceHelper(ADMIN_ORG).query(null, new QFilter[] {new QFilter("id", "in", adminOrgIds)}, "id");
    }
}
