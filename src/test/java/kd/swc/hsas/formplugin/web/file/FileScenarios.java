/*
 * Builds the scenario text that the salary file tests hand to Host.run, and turns the resulting
 * journal into one string. USER and DATA are fragments that callers splice into a scenario's
 * braces. abandonWorkExperienceVersions walks from a file's related panel down to the
 * work-experience history list, selects the given entry versions and abandons them. Tests read the
 * store that Host.run fills through Store after the call.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.List;

import host.Host;

/** Shared pieces of the salary file scenarios: the data of two people and their files. */
public final class FileScenarios {
    /**
     * Ends with a comma so it can be followed directly by the 'data' key, as in "{" + USER + "
     * 'data': ...".
     */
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

    /**
     * Holds only static members, so it is never instantiated.
     */
    private FileScenarios() {
    }

    /**
     * A work experience's history, as a user reaches it: the file's related page, its work-experience list, the
     * experience's view page and its history list, where the given entry versions are abandoned.
     */
    public static String abandonWorkExperienceVersions(String fileStatus, String dataSource, String versions) {
        // fileStatus becomes file 5901's status and dataSource becomes person 831's data source.
        // The salary parameter with data source '1' locks all entities, so dataSource "1" triggers
        // the data-source refusal. Entry versions 51 and 53 start at data status "0" and 52 at
        // "1". versions is spliced unchanged as the selectEntries value, e.g. "[[51, 51], [53,
        // 53]]". Each step runs in the form the step before it opened, so their order cannot
        // change.
        return run("{" + USER + " 'data': {'hsas_person': [{'id': 831, 'name': 'Shi', 'datasource': '" + dataSource + "'}],"
            + " 'hsas_salaryparam': [{'id': 1, 'datasource': '1', 'name': 'HR', 'lockedentities': '*'}],"
            + " 'hsas_salaryfile': [{'id': 5901, 'number': 'F-5901', 'status': '" + fileStatus + "', 'emptype': 'A', 'person': {'id': 831}}],"
            + " 'hsas_empposorgrel': [{'id': 5911, 'salaryfile': {'id': 5901}, 'person': {'id': 831}}],"
            + " 'hsas_empposorgrel_enthis': [{'id': 5911, 'salaryfile': {'id': 5901}, 'person': {'id': 831}, 'entryentity': [{'id': 11, 'datastatus': '1'}]}],"
            + " 'hsas_empposorgrelentryhis': [{'id': 51, 'datastatus': '0'}, {'id': 52, 'datastatus': '1'}, {'id': 53, 'datastatus': '0'}]},"
            + " 'open': {'formId': 'hsas_filerelatepanel', 'customParams': {'relatepages': 'hsas_empposorgrel_enthis', 'salaryfileid': '5901',"
            + " 'personid': '831'}, 'values': {'salaryfile': 5901, 'person': 831}},"
            + " 'steps': [{'click': 'hsas_empposorgrel_enthis'}, {'in': 'hsbp_nosearch_list', 'step': {'select': [5911]}},"
            + " {'in': 'hsas_empposorgrel_enthis', 'step': {'itemClick': 'toolbarap', 'item': 'tblviewemppos'}},"
            + " {'in': 'hsas_empposorgrel_view', 'step': {'show': 'hsas_empposorgrel_hispage'}},"
            + " {'in': 'hsas_empposorgrel_hispage', 'step': {'show': 'hsbp_noline_list', 'entity': 'hsas_empposorgrelentryhis',"
            + " 'customParams': {'personid': '831'}}},"
            + " {'in': 'hsbp_noline_list', 'step': {'selectEntries': " + versions + "}}, {'in': 'hsbp_noline_list', 'step': {'operate': 'donothing_abandon'}}]}");
    }

    /** Runs a scenario given as (lenient) JSON and returns the journal as one text. */
    public static String run(String json) {
        // Host.run takes the lenient JSON and returns the journal one entry per line.
        List<String> lines = Host.run(json);
        // Joining with "\n" lets assertions match across lines, such as "2 rows\n  {id=1,".
        return String.join("\n", lines);
    }
}
