package kd.swc.hsas.business.person;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Queries over a person's related records.
 */
public class PersonDBHelper {
    private static final PersonDBHelper INSTANCE = new PersonDBHelper();

    private static final String[] RELATED_ENTITIES = {"hsas_empposinfowithent", "hsas_perbankcard", "hsas_perprotitle", "hsas_perocpqual",
        "hsas_perpractqual"};

    public static PersonDBHelper getInstance() {
        return INSTANCE;
    }

    /** For each related list of a person: whether the person has records there. */
    public Map<String, Object> queryRelatedPersonPkIdByPersonId(Object personId) {
        Map<String, Object> related = new HashMap<>(8);
        for (String entity : RELATED_ENTITIES) {
            related.put(entity, new SWCDataServiceHelper(entity).isExists(new QFilter[] {new QFilter("person.id", "=", personId)}));
        }
        return related;
    }
}
