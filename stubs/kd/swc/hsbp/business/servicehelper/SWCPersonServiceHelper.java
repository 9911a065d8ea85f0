// Stand-in for the shared library's person service: the platform's users (entity bos_user: number, name, birthday, phone, email, gender, idcard) as maps.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SWCPersonServiceHelper {
    private static final String[] FIELDS = {"number", "name", "birthday", "phone", "email", "gender", "idcard"};

    /** The user with this number: number, userID and the person fields; empty when there is none. */
    public static Map<String, Object> getUserInfoByNumber(String number) {
        List<DynamicObject> users = Store.find("bos_user", new QFilter("number", "=", number));
        return users.isEmpty() ? new LinkedHashMap<>() : toMap(users.get(0));
    }

    /** Users matching any of the given values (keys number, idcard, email, phone). */
    public static List<Map<String, Object>> getUserInfoByMap(Map<String, ?> values) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject user : Store.rows("bos_user")) {
            boolean match = false;
            for (Map.Entry<String, ?> e : values.entrySet()) {
                Object mine = user.get(e.getKey());
                match |= mine != null && e.getValue() != null && !"".equals(e.getValue()) && mine.toString().equals(e.getValue().toString());
            }
            if (match) {
                result.add(toMap(user));
            }
        }
        return result;
    }

    private static Map<String, Object> toMap(DynamicObject user) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("userID", user.getPkValue());
        for (String f : FIELDS) {
            map.put(f, host.Values.asDate(user.get(f)));
        }
        return map;
    }
}
