package kd.swc.hsas.common.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants of the salary file pages.
 */
public class SalaryFileConstants {
    /** Id of the salary item data type "amount". */
    public static final Long AMOUNT = 1020L;

    /** Related list pages of a salary file, by the container (target key) they open in. */
    public static final Map<String, Object> PERSON_RELATED_LIST_PAGES = new HashMap<>();

    static {
        PERSON_RELATED_LIST_PAGES.put("salarystruflex", "hsas_salarystru");
        PERSON_RELATED_LIST_PAGES.put("regularitemflex", "hsas_regularitem");
        PERSON_RELATED_LIST_PAGES.put("costallotflex", "hsas_costallot");
        PERSON_RELATED_LIST_PAGES.put("paysettingflex", "hsas_paysetting");
        PERSON_RELATED_LIST_PAGES.put("orgnempgroupflex", "hsas_orgnempgroup");
        PERSON_RELATED_LIST_PAGES.put("salarytaxfilerelflex", "hsas_salarytaxfilerel");
    }
}
