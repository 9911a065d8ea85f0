/*
 * Checks imported calculation-rule rows before the batch save and drops any row that fails. save
 * walks the row list, calls validSalary on each row and passes only the rows that pass to the base
 * save. validSalary reads the item numbers held in the total-salary and net-salary fields and runs
 * three checks: the items must have the amount data type, both numbers must appear among the
 * rule's item entries, and certain entries must allow result cover. Each check writes its own
 * messages to the import logger. The first two checks use bit flags so that one XOR test can tell
 * whether the total field, the net field or both failed.
 */
package kd.swc.hsas.formplugin.web.basedata.calrule;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataOperate;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class CalRuleBatchImportPlugin extends BatchImportPlugin {
    /**
     * 计算规则批量导入插件
     */

    private static final Log LOGGER = LogFactory.getLog(CalRuleBatchImportPlugin.class);

    public static final String HSBS_SALARYITEM = "hsbs_salaryitem";
    public static final String NUMBER = "number";
    public static final String AMOUNT = "amount";

    /**
     * Amount-type flags: total uses bit 0x1 and net uses 0x10, so ALL_SALARY_TYPE_WRONG is their
     * sum. XOR of both flags with ALL_SALARY_TYPE_WRONG is zero only when both are set.
     */
    public static final int TOTAL_SALARY_TYPE_WRONG = 1;
    public static final int NET_SALARY_TYPE_WRONG = 0x10;
    public static final int ALL_SALARY_TYPE_WRONG = 0x11;

    /**
     * Item-entry flags use separate bits, 0x100 and 0x1000, and ALL_SALARY_NOT_LIST is their sum.
     * They follow the same XOR scheme as the amount-type flags.
     */
    public static final int TOTAL_SALARY_NOT_LIST = 0x100;
    public static final int NET_SALARY_NOT_LIST = 0x1000;
    public static final int ALL_SALARY_NOT_LIST = 0x1100;


    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 移除校验未通过的导入数据
        Iterator<ImportBillData> it = rowdatas.iterator();
        // Rows are removed through the iterator while it walks the list. Removing them through the
        // list inside a for-each loop would throw ConcurrentModificationException.
        while (it.hasNext()) {
            ImportBillData data = it.next();
            if (!validSalary(data, logger)) {
                it.remove();
            }

        }
        return super.save(rowdatas, logger);
    }

    public boolean validSalary(ImportBillData billData, ImportLogger logger) {
        boolean isValidSalary;
        Map<String, Object> data = billData.getData();
        // A row with an empty data map skips all checks and counts as valid.
        if (MapUtils.isNotEmpty(data)) {

            // 取总薪资和净薪资的薪酬项目编号
            Map<String, Object> totalSalary = (Map<String, Object>) data.get("totalsalary");
            Map<String, Object> netSalary = (Map<String, Object>) data.get("netsalary");

            // These stay empty when a field is missing or empty, and findSalary then leaves them
            // out of its query filter.
            String totalSalaryNumber = "";
            String netSalaryNumber = "";

            if (MapUtils.isNotEmpty(totalSalary)) {
                totalSalaryNumber = (String) totalSalary.get("number");
            }
            if (MapUtils.isNotEmpty(netSalary)) {
                netSalaryNumber = (String) netSalary.get("number");
            }
            // 日志信息编排
            // 1.总薪资、净薪资的薪酬类型必须为金额
            boolean isValidAmountType = checkValidAmountType(billData, logger, totalSalaryNumber, netSalaryNumber);
            //2.总薪资、净薪资的薪酬项目编号必须存在于薪酬项目编号列表项中
            boolean isValidItemEntry = checkValidCalRuleItemEntry(billData, logger, totalSalaryNumber, netSalaryNumber);
            //3.判断是否允许结果覆盖：如果薪酬项目的数据来源是手工输入，必须勾选为允许结果覆盖
            boolean isAllowResultCover = isAllowResultCover(data, logger);

            isValidSalary = isValidAmountType && isValidItemEntry && isAllowResultCover;
        } else {
            isValidSalary = true;
        }
        return isValidSalary;
    }

    /**
     * Flags each entry whose datasource is "4" while allowresultcover is not "1", and logs it at
     * the entry's own rowNum with the bill number and item number. Each entry must carry an
     * Integer rowNum and a salaryitem map, because both are cast or dereferenced without a check.
     */
    private boolean isAllowResultCover(Map<String, Object> data, ImportLogger logger) {
        boolean isAllowResultCover = true;
        String errorMsg = ResManager.loadKDString("%s：薪酬项目\"%s\"的数据来源是手工输入，必须允许结果覆盖。",
                "CalRuleBatchImportPlugin_7", "swc-hsas-formplugin", new Object[0]);

        List<Map<String, Object>> calRuleItemEntryList = (List<Map<String, Object>>) data.get("calruleitementry");
        String billNumber = (String) data.get("number");

        for (int i = 0; calRuleItemEntryList != null && i < calRuleItemEntryList.size(); i++) {
            Map<String, Object> itemMap = calRuleItemEntryList.get(i);
            String dataSource = (String) itemMap.get("datasource");
            String allowResultCover = (String) itemMap.get("allowresultcover");
            int rowIndex = (Integer) itemMap.get("rowNum");
            Map<String, Object> salaryItem = (Map<String, Object>) itemMap.get("salaryitem");
            String itemNumber = (String) salaryItem.get("number");

            if ("4".equals(dataSource) && !"1".equals(allowResultCover)) {
                isAllowResultCover = false;
                logger.log(rowIndex, String.format(errorMsg, billNumber, itemNumber));
            }
        }

        // logger.fail() is called at most once per row, after every offending entry has been
        // logged.
        if (!isAllowResultCover) {
            logger.fail();
        }
        return isAllowResultCover;
    }

    /**
     * Both flags start in the "not listed" state and are cleared to 0 when an entry's salary item
     * number equals the total or net number. Example: total found and net missing gives 0 ^ 0x1000
     * ^ 0x1100 = 0x100, which is not zero. The total test gives 0 ^ 0x100 = 0x100, also not zero.
     * The net test gives 0x1000 ^ 0x1000 = 0, so only the net message is used. Both found gives
     * 0x1100 and no message.
     */
    public boolean checkValidCalRuleItemEntry(ImportBillData billData, ImportLogger logger, String totalSalaryNumber, String netSalaryNumber) {
        boolean isValidSalary = true;

        String number = billData.getData().getString("number");
        List<Map<String, Object>> calRuleItemEntryList =
                (List<Map<String, Object>>) billData.getData().get("calruleitementry");

        int totalSalaryList = TOTAL_SALARY_NOT_LIST;
        int netSalaryList = NET_SALARY_NOT_LIST;


        // With no item entries, the whole check is skipped and the row passes.
        if (CollectionUtils.isNotEmpty(calRuleItemEntryList)) {
            for (Map<String, Object> calRulItem : calRuleItemEntryList) {
                // 校验总薪资、净薪资的项目编号
                Map<String, Object> salaryItem = (Map<String, Object>) calRulItem.get("salaryitem");
                String itemNumber = (String) salaryItem.get("number");

                if (StringUtils.equals(totalSalaryNumber, itemNumber)) {
                    //总薪资在列表中
                    totalSalaryList = 0;
                }
                if (StringUtils.equals(netSalaryNumber, itemNumber)) {
                    //净薪资在列表中
                    netSalaryList = 0;
                }
            }

            // This is zero only when both flags are still set, i.e. 0x100 ^ 0x1000 ^ 0x1100 = 0.
            int allSalaryList = totalSalaryList ^ netSalaryList ^ ALL_SALARY_NOT_LIST;
            String errorMsg = "";
            if (allSalaryList == 0) {
                // 总薪资、净薪资的薪酬项目都不在列表中
                errorMsg = ResManager.loadKDString("%s： 总薪资、净薪资维护的薪酬项目未同时存在在“薪酬项目名称”列中；",
                        "CalRuleBatchImportPlugin_1", "swc-hsas-formplugin", new Object[0]);
                errorMsg = String.format(errorMsg, number);
            } else if ((totalSalaryList ^ TOTAL_SALARY_NOT_LIST) == 0) {
                errorMsg = ResManager.loadKDString("%s： 总薪资维护的薪酬项目未存在在“薪酬项目名称”列中；",
                        "CalRuleBatchImportPlugin_2", "swc-hsas-formplugin", new Object[0]);
                errorMsg = String.format(errorMsg, number);
            } else if ((netSalaryList ^ NET_SALARY_NOT_LIST) == 0) {
                errorMsg = ResManager.loadKDString("%s： 净薪资维护的薪酬项目未存在在“薪酬项目名称”列中；",
                        "CalRuleBatchImportPlugin_3", "swc-hsas-formplugin", new Object[0]);
                errorMsg = String.format(errorMsg, number);

            }

            if (StringUtils.isNotBlank(errorMsg)) {
                // The message is logged at the row's start index, not at an entry row number as in
                // isAllowResultCover.
                SalaryFileImportDataOperate.log(billData.getStartIndex(), errorMsg, logger);
                isValidSalary = false;
            }

        }


        return isValidSalary;
    }

    /**
     * A flag is set only when the item was found and its datatype.showtype is not "amount". An
     * item number that matches no salary item passes this check. Example: total wrong and net fine
     * gives 0 ^ 1 ^ 0x11 = 0x10, which is not zero. The total test 1 ^ 1 = 0 then selects the
     * total-only message.
     */
    public boolean checkValidAmountType(ImportBillData billData, ImportLogger logger, String totalSalaryNumber, String netSalaryNumber) {
        boolean isValidSalary = true;
        String number = billData.getData().getString("number");
        DynamicObject totalSalaryEntity = findSalary(totalSalaryNumber);
        DynamicObject netSalaryEntity = findSalary(netSalaryNumber);


        int totalSalaryType = 0;
        int netSalaryType = 0;


        if (Objects.nonNull(totalSalaryEntity) && !AMOUNT.equals(totalSalaryEntity.get("datatype.showtype"))) {
            totalSalaryType = TOTAL_SALARY_TYPE_WRONG;
        }
        if (Objects.nonNull(netSalaryEntity) && !AMOUNT.equals(netSalaryEntity.get("datatype.showtype"))) {
            netSalaryType = NET_SALARY_TYPE_WRONG;
        }

        int allSalaryType = netSalaryType ^ totalSalaryType ^ ALL_SALARY_TYPE_WRONG;
        String errorMsg = "";
        if (allSalaryType == 0) {
            // 总薪资、净薪资的薪酬类型必须为金额
            errorMsg = ResManager.loadKDString("%s： 总薪资、净薪资维护的薪酬项目必须为金额类型；",
                    "CalRuleBatchImportPlugin_4", "swc-hsas-formplugin", new Object[0]);
            errorMsg = String.format(errorMsg, number);
        } else if ((totalSalaryType ^ TOTAL_SALARY_TYPE_WRONG) == 0) {
            // 总薪资的薪酬类型必须为金额
            errorMsg = ResManager.loadKDString("%s： 总薪资维护的薪酬项目必须为金额类型；",
                    "CalRuleBatchImportPlugin_5", "swc-hsas-formplugin", new Object[0]);
            errorMsg = String.format(errorMsg, number);
        } else if ((netSalaryType ^ NET_SALARY_TYPE_WRONG) == 0) {
            // 净薪资的薪酬类型必须为金额
            errorMsg = ResManager.loadKDString("%s： 净薪资维护的薪酬项目必须为金额类型；",
                    "CalRuleBatchImportPlugin_6", "swc-hsas-formplugin", new Object[0]);
            errorMsg = String.format(errorMsg, number);
        }
        if (StringUtils.isNotBlank(errorMsg)) {
            SalaryFileImportDataOperate.log(billData.getStartIndex(), errorMsg, logger);
            isValidSalary = false;
        }
        return isValidSalary;
    }


    /**
     * Queries hsbs_salaryitem for the single record with this number and loads only
     * datatype.showtype, which checkValidAmountType reads. A blank number is not added, so the
     * in-filter gets an empty list.
     */
    public DynamicObject findSalary(String number) {
        List<String> list = Lists.newArrayList();
        if (StringUtils.isNotBlank(number)) {
            list.add(number);
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(HSBS_SALARYITEM);
        QFilter qFilter = new QFilter("number", "in", list);
        return serviceHelper.queryOne("datatype.showtype", new QFilter[]{qFilter});
    }


}
