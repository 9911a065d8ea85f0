/*
 * Holds the fixed, read-only mapping from each flex container of the person page to the entity
 * listed in it.
 */
package kd.swc.hsas.common.constants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PersonConstants
 */
public class PersonConstants {
    /** The related lists of the person page: flex key -> listed entity. */
    public static final Map<String, String> PERSON_RELATED_LIST_PAGES;

    static {
        // A LinkedHashMap keeps iteration in the order of the puts below.
        Map<String, String> pages = new LinkedHashMap<>();
        pages.put("educationexpflex", "hsas_educationexp");
        pages.put("perbankcardflex", "hsas_perbankcard");
        pages.put("perprotitleflex", "hsas_perprotitle");
        pages.put("perocpqualflex", "hsas_perocpqual");
        pages.put("perpractqualflex", "hsas_perpractqual");
        // The wrapper makes any put on the shared map throw UnsupportedOperationException.
        PERSON_RELATED_LIST_PAGES = Collections.unmodifiableMap(pages);
    }
}
