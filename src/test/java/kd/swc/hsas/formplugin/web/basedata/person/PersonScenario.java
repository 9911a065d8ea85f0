package kd.swc.hsas.formplugin.web.basedata.person;

import host.Host;

/** Shared pieces of the person scenarios: plug-in names and a run that takes JSON written with single quotes. */
final class PersonScenario {
    static final String P = "kd.swc.hsas.formplugin.web.basedata.person.";
    /** Two persons (101 audited, 102 draft) of data source A, with personal info, employment and a bank card for 102. */
    static final String PERSONS = "'hsas_person': [{'id': 101, 'name': 'Zhang San', 'empnumber': 'E001', 'status': 'C', 'datasource': 'A',"
        + " 'birthday': '1990-05-01'}, {'id': 102, 'name': 'Li Si', 'empnumber': 'E002', 'status': 'A', 'datasource': 'A',"
        + " 'birthday': '1992-03-04'}],"
        + " 'hsas_personalinfo': [{'id': 201, 'person': {'id': 102}, 'joincompanydate': '2018-01-01', 'phone': '13800000002'}],"
        + " 'hsas_empposinfo': [{'id': 301, 'person': {'id': 102}, 'isprimary': 1, 'posstartdate': '2018-01-01', 'status': 'A'},"
        + " {'id': 302, 'person': {'id': 101}, 'isprimary': 1, 'posstartdate': '2015-01-01', 'status': 'C'}],"
        + " 'hsas_perbankcard': [{'id': 401, 'person': {'id': 102}, 'status': 'A', 'mainaccount': true},"
        + " {'id': 402, 'person': {'id': 102}, 'status': 'B', 'mainaccount': false}]";
    /** Salary parameters: source A (added in payroll) may change everything; source B (HR) maintains the person and bank cards. */
    static final String PARAMS = "'hsas_salaryparam': [{'id': 1, 'datasource': 'A', 'name': '薪酬新增', 'entityname': 'salarynewperson',"
        + " 'allownewandimport': true}, {'id': 2, 'datasource': 'B', 'name': '核心人力', 'entityname': 'hrpi_person',"
        + " 'lockedentities': 'hsas_person,hsas_perbankcard,hsas_educationexp'}]";

    private PersonScenario() {
    }

    static String run(String json) {
        return String.join("\n", Host.run(json.replace('\'', '"')));
    }
}
