package kd.swc.hsas.business.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * PersonSalaryParamCheckHelper
 */
public class PersonSalaryParamCheckHelper {

    /** Data source of a person kept in this application (maintained by hand): everything may be edited. */
    private static final String DATA_SOURCE_LOCAL = "0";

    /** The data source of a person (hsas_person.datasource); the local one when it is not set. */
    public static String getDataSourceByPersonId(String personId) {
        if (personId == null || personId.isEmpty()) {
            return DATA_SOURCE_LOCAL;
        }
        DynamicObject person = new SWCDataServiceHelper("hsas_person").queryOne("datasource", Long.valueOf(personId));
        String source = person == null ? null : person.getString("datasource");
        return source == null || source.isEmpty() ? DATA_SOURCE_LOCAL : source;
    }

    /**
     * Whether the person's employment data may be edited here: only when it is kept in this
     * application. The message tells where the data comes from and ends with a full stop.
     */
    public static CheckResult getCheckResult(String personId) {
        String source = getDataSourceByPersonId(personId);
        return DATA_SOURCE_LOCAL.equals(source) ? new CheckResult(true, "") : new CheckResult(false, getDataSourceConcreteDesc(source));
    }

    /** Whether a page of a person may be edited under a data source: synchronised people keep their person pages read-only. */
    public static boolean checkSalaryParam(String dataSource, String pageNumber) {
        if (DATA_SOURCE_LOCAL.equals(dataSource) || dataSource == null) {
            return true;
        }
        return pageNumber == null || !(pageNumber.startsWith("hsas_emp") || pageNumber.startsWith("hsas_per")
            || "hsas_educationexp".equals(pageNumber) || "hsas_personalinfo".equals(pageNumber));
    }

    /** The text telling where a person's data comes from. */
    public static String getDataSourceConcreteDesc(String dataSource) {
        if (DATA_SOURCE_LOCAL.equals(dataSource)) {
            return "";
        }
        return ResManager.loadKDString("该人员信息由外部系统同步维护。", "PersonSalaryParamCheckHelper_0", "swc-hsas-business");
    }
}
