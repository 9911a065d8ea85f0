package kd.swc.hsas.formplugin.web.file;

import java.util.List;

import host.Host;

/** Shared pieces of the salary file scenarios: the data of two people and their files, and the controls. */
public final class FileScenarios {
    public static final String CONTROLS = "'controls': {"
        + "'payrollregion': 'kd.bos.form.field.BasedataEdit'"
        + "}"
        + ",";

    public static final String USER = "'user': {'id': 1001, 'name': 'Ann', 'superUser': true},";

    /** Two people, their assignments, three salary files (effective, draft, abandoned) and the base data they use. */
    public static final String DATA = "'hsas_person': [{'id': 501, 'name': 'Li Lei', 'number': 'P1', 'datasource': '0'},"
        + " {'id': 502, 'name': 'Han Mei', 'number': 'P2', 'datasource': '1'}],"
        + " 'hsas_empposinfo': [{'id': 801, 'person': {'id': 502}, 'adminorg': {'id': 61, 'name': 'Sales'}, 'isprimary': true,"
        + " 'status': 'C', 'enable': '1', 'posstartdate': '2024-01-01'},"
        + " {'id': 802, 'person': {'id': 501}, 'adminorg': {'id': 62, 'name': 'R&D'}, 'isprimary': true, 'status': 'C', 'enable': '1'}],"
        + " 'haos_adminorghr': [{'id': 61, 'name': 'Sales', 'org': {'id': 1}}, {'id': 62, 'name': 'R&D', 'org': {'id': 1}}],"
        + " 'bos_org': [{'id': 1, 'name': 'HQ'}], 'bd_country': [{'id': 86, 'name': 'CN'}],"
        + " 'hsbs_paysubject': [{'id': 41, 'name': 'HQ pay', 'currency': {'id': 1, 'name': 'CNY'}}],"
        + " 'hsas_payrollgrp': [{'id': 31, 'name': 'Monthly', 'paysubject': {'id': 41}, 'country': {'id': 86}},"
        + " {'id': 32, 'name': 'Weekly', 'paysubject': {'id': 41}, 'country': {'id': 86}}],"
        + " 'hbss_empgroup': [{'id': 71, 'enable': '1'}, {'id': 72, 'enable': '0'}],"
        + " 'hsas_salaryfile': [{'id': 11, 'number': 'SF-001', 'status': 'C', 'emptype': 'A', 'person': {'id': 501, 'name': 'Li Lei'},"
        + " 'org': {'id': 1}, 'payrollgroup': {'id': 31, 'country': {'id': 86}}, 'payrollregion': {'id': 86}, 'empgroup': {'id': 71},"
        + " 'paysubject': {'id': 41, 'currency': {'id': 1}}, 'adminorg': {'id': 62}},"
        + " {'id': 12, 'number': 'SF-002', 'status': 'A', 'emptype': 'A', 'person': {'id': 502, 'name': 'Han Mei'}, 'org': {'id': 1},"
        + " 'payrollgroup': {'id': 32}, 'payrollregion': {'id': 86}, 'empgroup': {'id': 71}, 'paysubject': {'id': 41, 'currency': {'id': 1}}},"
        + " {'id': 13, 'number': 'SF-003', 'status': 'E', 'emptype': 'B', 'person': {'id': 501, 'name': 'Li Lei'}, 'org': {'id': 1},"
        + " 'payrollgroup': {'id': 32}, 'payrollregion': {'id': 86}, 'empgroup': {'id': 71}}]";

    private FileScenarios() {
    }

    /** Runs a scenario given as (lenient) JSON and returns the journal as one text. */
    public static String run(String json) {
        List<String> lines = Host.run(json);
        return String.join("\n", lines);
    }
}
