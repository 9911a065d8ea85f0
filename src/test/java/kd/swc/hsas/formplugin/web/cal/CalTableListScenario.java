/*
 * Holds one fixed calculation-list scenario as JSON text, with helpers to copy it, find one of its
 * calculation records and run it through the host with a test's steps. The usual order is base(),
 * then edits to the returned object, then run(). Because base() parses the text anew, edits never
 * carry into another test. Records 11 and 12 belong to task 3000000001 with calstate 2 and 3,
 * record 13 belongs to task 3000000002, and each has one entry for salary item 71.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.Host;

/**
 * The calculation-result list of one payroll task (task 3000000001, May payroll) with all its plug-ins: two
 * records of the task (SF-1 calculated, SF-2 audited) and one of another task, one salary item.
 */
final class CalTableListScenario {
    /**
     * Must agree with payrolltaskdataid in BASE's custom params and with the caltask of records 11
     * and 12.
     */
    static final long TASK = 3000000001L;

    /**
     * Double-quoted JSON, parsed as it stands by base(). Steps and dump are left to run(), and
     * open points the list at the task by id, number, name, status and org.
     */
    private static final String BASE = """
        {
         "user": {
          "id": 1001,
          "name": "Ann",
          "superUser": true
         },
         "data": {
          "hsas_calpayrolltask": [
           {
            "id": 3000000001,
            "number": "T-01",
            "name": "May payroll",
            "taskstatus": "1",
            "org": {
             "id": 10,
             "name": "HQ"
            },
            "startdate": "2026-05-01",
            "enddate": "2026-05-31",
            "payrolldate": "2026-05-31",
            "payrollgroupv": {
             "id": 301,
             "name": "Group A"
            },
            "calrulev": {
             "id": 501,
             "name": "Rule A",
             "calruleitementry": [{"salaryitem": {"id": 71, "number": "SI001"}, "ispayoutitem": true}]
            },
            "paysubjectv": {
             "id": 601,
             "name": "Subject A",
             "cashintergration": "1"
            },
            "ishandleproration": false
           }
          ],
          "hsas_calrulehis": [
           {
            "id": 501,
            "name": "Rule A",
            "calruleitementry": [
             {
              "salaryitem": {
               "id": 71,
               "number": "SI001"
              },
              "ispayoutitem": true
             }
            ]
           }
          ],
          "hsbs_salaryitem": [
           {
            "id": 71,
            "number": "SI001",
            "name": "Base pay",
            "scale": 2,
            "allowresultcover": true,
            "ispayoutitem": true,
            "datatype": {
             "id": 1,
             "number": "amount",
             "name": "Amount"
            },
            "istotalsalary": false,
            "isnetsalary": false
           }
          ],
          "hsas_caltable": [
           {
            "id": 11,
            "caltask": {
             "id": 3000000001
            },
            "calmainid": 0,
            "calstate": 2,
            "onholdstatus": "",
            "paystate": "1",
            "allotstatus": "A",
            "salarystatus": "1",
            "salaryfile": {
             "id": 801,
             "number": "SF-1"
            },
            "salaryfilev": {
             "number": "SF-1"
            },
            "personv": {
             "empnumber": "E1",
             "name": "Li"
            },
            "hsas_caltableentry": [
             {
              "salaryitem": {
               "id": 71,
               "number": "SI001"
              },
              "calamountvalue": 5000,
              "oriamountvalue": 5000
             }
            ],
            "org": {
             "id": 10
            },
            "belongPeriod": "2026-05-31"
           },
           {
            "id": 12,
            "caltask": {
             "id": 3000000001
            },
            "calmainid": 0,
            "calstate": 3,
            "onholdstatus": "",
            "paystate": "1",
            "allotstatus": "A",
            "salarystatus": "1",
            "salaryfile": {
             "id": 802,
             "number": "SF-2"
            },
            "salaryfilev": {
             "number": "SF-2"
            },
            "personv": {
             "empnumber": "E2",
             "name": "Wu"
            },
            "hsas_caltableentry": [
             {
              "salaryitem": {
               "id": 71,
               "number": "SI001"
              },
              "calamountvalue": 6000,
              "oriamountvalue": 6000
             }
            ],
            "org": {
             "id": 10
            },
            "belongPeriod": "2026-05-31"
           },
           {
            "id": 13,
            "caltask": {
             "id": 3000000002
            },
            "calmainid": 0,
            "calstate": 2,
            "onholdstatus": "",
            "paystate": "1",
            "salaryfile": {
             "id": 803,
             "number": "SF-3"
            },
            "salaryfilev": {
             "number": "SF-3"
            },
            "personv": {
             "empnumber": "E3",
             "name": "Ma"
            },
            "hsas_caltableentry": [
             {
              "salaryitem": {
               "id": 71,
               "number": "SI001"
              },
              "calamountvalue": 7000,
              "oriamountvalue": 7000
             }
            ],
            "org": {
             "id": 10
            },
            "belongPeriod": "2026-05-31"
           }
          ]
         },
         "open": {
          "formId": "hsas_caltablelist",
          "customParams": {
           "payrolltaskdataid": 3000000001,
           "payrolltaskdatanumber": "T-01",
           "name": "May payroll",
           "taskstatus": "1",
           "org": "10"
          }
         }
        }
        """;

    private CalTableListScenario() {
    }

    /** The base scenario, to be changed by a test. */
    static JSONObject base() {
        // OrderedField keeps keys in text order, so the JSON later passed to the host keeps BASE's
        // field order.
        return JSON.parseObject(BASE, Feature.OrderedField);
    }

    /** A calculation record of the base scenario by id. */
    static JSONObject record(JSONObject scenario, long id) {
        // A linear scan of the data's hsas_caltable rows. The matching row itself is returned, so
        // a change to it changes the scenario.
        for (Object row : scenario.getJSONObject("data").getJSONArray("hsas_caltable")) {
            // getLongValue reads the id whether it parsed as Integer or Long; a row without an id
            // reads as 0.
            if (((JSONObject) row).getLongValue("id") == id) {
                return (JSONObject) row;
            }
        }
        // An unknown id throws instead of returning null.
        throw new IllegalArgumentException("no record " + id);
    }

    /** Runs the scenario with the given steps (a JSON array) and returns what the host printed. */
    static String run(JSONObject scenario, String steps) {
        // Every single quote becomes a double quote, so steps are written with single quotes and
        // no step value can hold an apostrophe; earlier steps are replaced.
        scenario.put("steps", JSON.parseArray(steps.replace('\'', '"')));
        // A dump list set by the test is kept; otherwise an empty one is added.
        if (!scenario.containsKey("dump")) {
            scenario.put("dump", new JSONArray());
        }
        // The host's output lines are joined with newlines, so tests can match text that spans
        // several lines.
        return String.join("\n", Host.run(scenario.toJSONString()));
    }
}
