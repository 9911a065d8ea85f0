/*
 * Holds the shared scenario for the cost-allocation tests, written as JSON fragments. It contains
 * five organisations, three templates with four scopes, four allocation details, three bills with
 * their entry rows, and two vouchers. DATA joins these fragments into the 'data' object and USER
 * gives the acting user. Tests concatenate them with their own 'open' and 'steps' parts, pass the
 * text to run() for the newline-joined host output, and use row() to read stored rows afterwards.
 */
package kd.swc.hsas.formplugin.web.costallot;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Shared data of the cost-allocation tests: companies, templates and their scopes, details, bills and vouchers. */
final class CostAllotScenario {
    static final String PKG = "kd.swc.hsas.formplugin.web.costallot.";

    /**
     * The acting user is 1001 with superUser true.
     */
    static final String USER = "'user': {'id': 1001, 'name': 'Ann', 'superUser': true}";

    /**
     * Org 201 is the root group (type 1010). Orgs 202, 203 and 204 are companies (type 1020) under
     * it, and 205 is a department (type 1040) under company 202.
     */
    static final String ORGS = "'hbss_adminorg': [{'id': 201, 'number': 'C01', 'name': '集团', 'enable': '1', 'adminorgtype': {'id': 1010}},"
        + " {'id': 202, 'number': 'C02', 'name': '华东公司', 'parentorg': 201, 'enable': '1', 'adminorgtype': {'id': 1020}},"
        + " {'id': 203, 'number': 'C03', 'name': '华南公司', 'parentorg': 201, 'enable': '1', 'adminorgtype': {'id': 1020}},"
        + " {'id': 204, 'number': 'C04', 'name': '西北公司', 'parentorg': 201, 'enable': '1', 'adminorgtype': {'id': 1020}},"
        + " {'id': 205, 'number': 'D01', 'name': '财务部', 'parentorg': 202, 'enable': '1', 'adminorgtype': {'id': 1040}}]";

    /**
     * Template 301 is audited and enabled, with items 501 and 502 in separate rows. Template 302
     * is audited but disabled and has no rows. Template 303 has status A and repeats item 502 in
     * both rows. The scopes' enable values are "1" for 401 and 403, "2" for 402 and "0" for 404,
     * and 402 and 404 share company 203.
     */
    static final String TEMPLATES = "'hsas_allottpl': ["
        + "{'id': 301, 'number': 'TPL01', 'name': '标准模板', 'status': 'C', 'enable': '1', 'createorg': {'id': 201, 'name': '集团'},"
        + "  'entryentity': [{'id': 3011, 'allottplitem': [{'fbasedataid': {'id': 501, 'name': '基本工资'}}]}, {'id': 3012, 'allottplitem': [{'fbasedataid': {'id': 502, 'name': '绩效'}}]}]},"
        + "{'id': 302, 'number': 'TPL02', 'name': '旧模板', 'status': 'C', 'enable': '0', 'createorg': {'id': 201, 'name': '集团'}},"
        + "{'id': 303, 'number': 'TPL03', 'name': '暂存模板', 'status': 'A', 'enable': '1', 'createorg': {'id': 201, 'name': '集团'},"
        + "  'entryentity': [{'id': 3031, 'allottplitem': [{'fbasedataid': {'id': 501, 'name': '基本工资'}}, {'fbasedataid': {'id': 502, 'name': '绩效'}}]},"
        + "   {'id': 3032, 'allottplitem': [{'fbasedataid': {'id': 502, 'name': '绩效'}}]}]}],"
        + "'hsas_allottplscope': ["
        + "{'id': 401, 'allottpl': {'id': 301, 'number': 'TPL01'}, 'adminorg': {'id': 202, 'number': 'C02', 'name': '华东公司'}, 'enable': '1', 'status': 'C', 'creator': {'id': 1001, 'name': 'Ann'}},"
        + "{'id': 402, 'allottpl': {'id': 301, 'number': 'TPL01'}, 'adminorg': {'id': 203, 'number': 'C03', 'name': '华南公司'}, 'enable': '2', 'status': 'C', 'creator': {'id': 1001, 'name': 'Ann'}},"
        + "{'id': 403, 'allottpl': {'id': 302, 'number': 'TPL02'}, 'adminorg': {'id': 204, 'number': 'C04', 'name': '西北公司'}, 'enable': '1', 'status': 'C', 'creator': {'id': 1001, 'name': 'Ann'}},"
        + "{'id': 404, 'allottpl': {'id': 303, 'number': 'TPL03'}, 'adminorg': {'id': 203, 'number': 'C03', 'name': '华南公司'}, 'enable': '0', 'status': 'C', 'creator': {'id': 1001, 'name': 'Ann'}}]";

    /**
     * The currencies differ in sign but both have amtprecision 2. Their JSON is inlined wherever
     * an amount needs a currency.
     */
    static final String CNY = "{'id': 1, 'number': 'CNY', 'sign': '¥', 'amtprecision': 2}";
    static final String USD = "{'id': 2, 'number': 'USD', 'sign': '$', 'amtprecision': 2}";

    /**
     * Details 601 and 602 belong to company 202 and are in CNY. Detail 603 belongs to company 203
     * and is in USD. Detail 604 (company 202) already has status B and bill FTFP001.
     */
    static final String DETAILS = "'hsas_allotdetail': ["
        + "{'id': 601, 'person': {'id': 1, 'name': '张三', 'empnumber': 'E01'}, 'caltask': {'id': 100, 'number': 'T01'}, 'company': {'id': 202, 'name': '华东公司'}, 'allotbillstatus': 'A',"
        + "  'hsas_allotdetailentry': [{'id': 6011, 'salaryitem': {'id': 501, 'name': '基本工资'}, 'calamount': 1000.5, 'calcurrency': " + CNY + "}]},"
        + "{'id': 602, 'person': {'id': 2, 'name': '李四', 'empnumber': 'E02'}, 'caltask': {'id': 100, 'number': 'T01'}, 'company': {'id': 202, 'name': '华东公司'}, 'allotbillstatus': 'A',"
        + "  'hsas_allotdetailentry': [{'id': 6021, 'salaryitem': {'id': 501, 'name': '基本工资'}, 'calamount': 2000, 'calcurrency': " + CNY + "}]},"
        + "{'id': 603, 'person': {'id': 3, 'name': '王五', 'empnumber': 'E03'}, 'caltask': {'id': 100, 'number': 'T01'}, 'company': {'id': 203, 'name': '华南公司'}, 'allotbillstatus': 'A',"
        + "  'hsas_allotdetailentry': [{'id': 6031, 'salaryitem': {'id': 501, 'name': '基本工资'}, 'calamount': 300, 'calcurrency': " + USD + "}]},"
        + "{'id': 604, 'person': {'id': 4, 'name': '赵六', 'empnumber': 'E04'}, 'caltask': {'id': 100, 'number': 'T01'}, 'company': {'id': 202, 'name': '华东公司'}, 'allotbillstatus': 'B', 'allotbill': 'FTFP001',"
        + "  'hsas_allotdetailentry': [{'id': 6041, 'salaryitem': {'id': 501, 'name': '基本工资'}, 'calamount': 80, 'calcurrency': " + CNY + "}]}]";

    /**
     * Bill 701 (status B) has CNY sub-entries 1000 and 1500.5 and a USD sub-entry of 20. Bill 702
     * (status B) has CNY 300. Bill 703 (status A) has no entries and no voucher. The entry rows
     * 7011 and 7021 repeat the bills' numbers. Voucher 801 (status A) belongs to bill 701, and
     * voucher 802 (status E) belongs to bill 702.
     */
    static final String BILLS = "'hsas_allotbill': ["
        + "{'id': 701, 'billno': 'FTFP001', 'barcode': 'FTFP001', 'financingstatus': 'B', 'headcompany': {'id': 202, 'name': '华东公司'}, 'entryentity': [{'id': 7011, 'subentryentity': ["
        + "  {'id': 70111, 'caltablecurrency': " + CNY + ", 'calamount': 1000}, {'id': 70112, 'caltablecurrency': " + CNY + ", 'calamount': 1500.5},"
        + "  {'id': 70113, 'caltablecurrency': " + USD + ", 'calamount': 20}]}]},"
        + "{'id': 702, 'billno': 'FTFP002', 'barcode': 'FTFP002', 'financingstatus': 'B', 'headcompany': {'id': 203, 'name': '华南公司'}, 'entryentity': [{'id': 7021, 'subentryentity': ["
        + "  {'id': 70211, 'caltablecurrency': " + CNY + ", 'calamount': 300}]}]},"
        + "{'id': 703, 'billno': 'FTFP003', 'financingstatus': 'A', 'headcompany': {'id': 203, 'name': '华南公司'}}],"
        + "'hsas_allotbillentry': [{'id': 7011, 'billno': 'FTFP001', 'person': {'id': 4, 'name': '赵六'}, 'entryentity': ["
        + "  {'id': 1, 'salaryitem': {'id': 501, 'name': '基本工资'}, 'caltablecurrency': " + CNY + ", 'calamount': 1000, 'assuamount': null},"
        + "  {'id': 2, 'salaryitem': {'id': 502, 'name': '绩效'}, 'caltablecurrency': " + USD + ", 'calamount': 20.456, 'costcenter': null}]},"
        + " {'id': 7021, 'billno': 'FTFP002', 'person': {'id': 5, 'name': '孙七'}, 'entryentity': [{'id': 3, 'caltablecurrency': " + CNY + ", 'calamount': 300}]}],"
        + "'gl_voucher': [{'id': 801, 'billno': 'V001', 'sourcebill': 701, 'billstatus': 'A'}, {'id': 802, 'billno': 'V002', 'sourcebill': 702, 'billstatus': 'E'}]";

    /**
     * Combines all fragments into the one 'data' object that every cost-allocation test loads.
     */
    static final String DATA = "'data': {" + ORGS + ", " + TEMPLATES + ", " + DETAILS + ", " + BILLS + "}";

    private CostAllotScenario() {
    }

    /**
     * Joins the host's output lines with newlines so that assertions can search the whole
     * transcript.
     */
    static String run(String json) {
        return String.join("\n", Host.run(json));
    }

    /**
     * Reads a stored row by entity name and id after a run.
     */
    static DynamicObject row(String entity, long id) {
        return Store.byId(entity, id);
    }
}
