package kd.swc.hsas.common.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * PersonConstants
 */
public class PersonConstants {

    /** Related list pages of a person, by the container (target key) they open in. */
    public static final Map<String, Object> PERSON_RELATED_LIST_PAGES = new HashMap<>();

    static {
        PERSON_RELATED_LIST_PAGES.put("educationexpflex", "hsas_educationexp");
        PERSON_RELATED_LIST_PAGES.put("perbankcardflex", "hsas_perbankcard");
        PERSON_RELATED_LIST_PAGES.put("perprotitleflex", "hsas_perprotitle");
        PERSON_RELATED_LIST_PAGES.put("perocpqualflex", "hsas_perocpqual");
        PERSON_RELATED_LIST_PAGES.put("perpractqualflex", "hsas_perpractqual");
        PERSON_RELATED_LIST_PAGES.put("empposinfoflex", "hsas_empposinfo");
    }
}
