// Stand-in for the shared library's salary parameters: a parameter (hsbs_salaryparameter, by number) and its values.
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SWCSalaryParameterServiceHelper {
    /** The values of a salary parameter, or null when it is not set. */
    public static Map<String, Object> getSalaryParam(String number) {
        DynamicObject param = new SWCDataServiceHelper("hsbs_salaryparameter").queryOne(null, new QFilter[] {new QFilter("number", "=", number)});
        if (param == null) {
            return null;
        }
        Map<String, Object> values = new HashMap<>(param.values());
        values.remove("id");
        values.remove("number");
        return values;
    }
}
