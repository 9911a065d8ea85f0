/*
 * Opens the professional-title and occupational-qualification cards for person 102, born
 * 1992-03-04, and sets dates out of order to trigger each date rule's message. The card helper
 * takes the form id and preselects person 102.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PerProTitleFieldControlEditTest {
    private static String card(String formId, String steps) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_person': [{'id': 102, 'name': 'Li Si', 'birthday': '1992-03-04'}, {'id': 101, 'name': 'Zhang San', 'birthday': '1960-01-01'}]},"
            + "'open': {'formId': '" + formId + "', 'values': {'person': 102}},"
            + " 'steps': [" + steps + "]}");
    }

    @Test
    void titleReviewsComeBeforeTheAwardAndAfterTheBirthday() {
        // The first review (2021) falls after the award (2020), and the second review (1980) falls
        // before the 1992 birthday.
        String out = card("hsas_perprotitle", "{'setValue': 'awardtime', 'date': '2020-01-01'},"
            + " {'setValue': 'firsttime', 'date': '2021-01-01'}, {'setValue': 'secondtime', 'date': '1980-01-01'}");
        assertTrue(out.contains("第一次复审日期不能晚于职称授予日期"), out);
        assertTrue(out.contains("第二次复审日期不能早于出生日期"), out);
    }

    @Test
    void qualificationDatesKeepTheirOrder() {
        // The get date (2021-01-01) and the registration date (2021-06-01) both fall after the
        // 2020-01-01 end date. The second message comes as a tip.
        String out = card("hsas_perocpqual", "{'setValue': 'enddate', 'date': '2020-01-01'},"
            + " {'setValue': 'gettime', 'date': '2021-01-01'}, {'setValue': 'registratedate', 'date': '2021-06-01'}");
        assertTrue(out.contains("获取日期不能晚于聘任终止日期"), out);
        assertTrue(out.contains("tip: 聘任或注册日期不能晚于聘任终止日期"), out);
    }
}
