package kd.swc.hsas.business.person;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * PersonSalaryParamCheckHelper: the salary parameters of persons' data sources. A payroll person
 * comes from a data source (hsas_person.datasource). Its parameter row (hsas_salaryparam:
 * datasource, name, entityname, lockedentities, allownewandimport) names the entities whose data
 * that source maintains, so payroll may not change them ("*" = all of them, the person included).
 */
public class PersonSalaryParamCheckHelper {
    private static final String PARAM_ENTITY = "hsas_salaryparam";

    private static DynamicObject getParam(String dataSource) {
        if (SWCStringUtils.isEmpty(dataSource)) {
            return null;
        }
        return new SWCDataServiceHelper(PARAM_ENTITY).queryOne(null, new QFilter[] {new QFilter("datasource", "=", dataSource)});
    }

    /** The data source of a person; null when the person is not found. */
    public static String getDataSourceByPersonId(String personId) {
        if (SWCStringUtils.isEmpty(personId)) {
            return null;
        }
        DynamicObject person = new SWCDataServiceHelper("hsas_person").queryOne("datasource", Long.valueOf(personId));
        return person == null ? null : person.getString("datasource");
    }

    /** Whether payroll may change data of the entity for persons of this data source. */
    public static boolean checkSalaryParam(String dataSource, String entityId) {
        DynamicObject param = getParam(dataSource);
        if (param == null || SWCStringUtils.isEmpty(param.getString("lockedentities"))) {
            return true;
        }
        // The side-panel bank card list stands for the hsas_perbankcard entity.
        String entity = "hsas_perbankcard_sider".equals(entityId) ? "hsas_perbankcard" : entityId;
        return Arrays.stream(param.getString("lockedentities").split(","))
            .map(String::trim).noneMatch(e -> "*".equals(e) || e.equals(entity));
    }

    /** The person as a whole: payroll may change the person unless the data source maintains it. */
    public static CheckResult getCheckResult(String personId) {
        String dataSource = getDataSourceByPersonId(personId);
        if (checkSalaryParam(dataSource, "hsas_person")) {
            return CheckResult.pass();
        }
        return CheckResult.fail(getDataSourceConcreteDesc(dataSource));
    }

    /** Why a data source's data may not be changed in payroll. */
    public static String getDataSourceConcreteDesc(String dataSource) {
        DynamicObject param = getParam(dataSource);
        String name = param == null ? dataSource : param.getString("name");
        return String.format(ResManager.loadKDString("该人员数据来源为“%s”，薪酬参数不允许在薪酬系统中维护此信息，请到数据来源处维护。",
            "PersonSalaryParamCheckHelper_0", "swc-hsas-business"), name);
    }

    /** The entity a data source stands for ("salarynewperson" for persons added in payroll). */
    public static String getDataSourceEntityName(String dataSource) {
        DynamicObject param = getParam(dataSource);
        return param == null ? null : param.getString("entityname");
    }

    /** Whether a salary parameter allows adding and importing persons in payroll. */
    public static boolean getAllowNewAndImport() {
        return new SWCDataServiceHelper(PARAM_ENTITY).isExists(new QFilter[] {new QFilter("allownewandimport", "=", Boolean.TRUE)});
    }
}
