/*
 * Supplies the list rows: it takes the page loaded by the base ListDataProvider, collects the
 * rows' primary keys, and fills two display columns in place. The amount sum comes from loading
 * the full bills and totalling their sub-entry amounts per currency. The finance status comes from
 * a voucher status lookup, mapped to localized labels. Both fillers work on the same collection
 * the base class returned, so getData returns that collection after the columns are set.
 */
package kd.swc.hsas.formplugin.web.costallot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fs.util.StringUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.swc.hsas.business.costallot.AllotBillHelper;

/**
 * 成本分摊列表数据自定义
 */
public class AllotBillProvider extends ListDataProvider {

    /**
     * Index of the currency sign inside an "id-sign" amount key.
     */
    private static final int ARR_ONE = 1;

    public AllotBillProvider() {
    }

    @Override   
    public DynamicObjectCollection getData(int start, int limit) {

        // 列表数据集合
        DynamicObjectCollection rows = super.getData(start, limit);

        // 记录分配单id，用于设置金额合计列和财务状态列的值
        List<String> idList = new ArrayList<>();
        // 遍历rows，获取id记录到idList中
        Iterator<DynamicObject> rowsIterator = rows.iterator();
        // Primary keys are collected as strings because both helper lookups take string ids, and
        // the status map is read back by string key.
        while (rowsIterator.hasNext()) {
            DynamicObject row = rowsIterator.next();
            idList.add(row.getPkValue().toString());
        }

        // 设置金额合计列的值
        showAmountsum(idList, rows);
        // 设置财务状态列的值
        showFinaccountstatus(idList, rows);

        return rows;
    }

    /**
     * 设置金额合计列的值
     *
     * @param idList 分配单id集合
     * @param rows
     */
    private void showAmountsum(List<String> idList, DynamicObjectCollection rows) {

        // 根据分配单id获取分配单集合
        DynamicObject[] allotBillArr = AllotBillHelper.getBillListByPkIds(idList);

        // 分配单金额信息集合
        Map<Long, Map<String, BigDecimal>> rowCalInfoMap = new LinkedHashMap<>();

        // Sub-entry amounts are summed per bill under the key "currencyId-sign". For example, two
        // rows in currency 1 with sign ¥ and amounts 100.00 and 50.50 total 150.50 under "1-¥".
        for (DynamicObject allotBill : allotBillArr) {
            Long billId = allotBill.getLong("id");
            DataEntityPropertyCollection allotBillproperties = allotBill.getDataEntityType().getProperties();
            if (!allotBillproperties.containsKey("entryentity")) {
                break;
            }
            DynamicObjectCollection entryentity = allotBill.getDynamicObjectCollection("entryentity");
            if (entryentity == null || entryentity.size() < 1) {
                continue;
            }

            // 分配单金额信息
            Map<String, BigDecimal> calInfoMap = new LinkedHashMap<>();
            for (DynamicObject entity : entryentity) {
                DataEntityPropertyCollection entityProperties = entity.getDataEntityType().getProperties();
                if (!entityProperties.containsKey("subentryentity")) {
                    break;
                }
                DynamicObjectCollection subentryentity = entity.getDynamicObjectCollection("subentryentity");
                if (subentryentity == null || subentryentity.size() < 1) {
                    continue;
                }
                for (DynamicObject subEntity : subentryentity) {

                    String calcurrencyId = subEntity.getString("caltablecurrency.id");
                    String calcurrencySign = subEntity.getString("caltablecurrency.sign");

                    if (StringUtils.isEmpty(calcurrencySign)) {
                        // A blank sign becomes a space because String.split drops trailing empty
                        // strings. "1-".split("-") has one element, so reading index ARR_ONE would
                        // throw, while "1- " yields " ", which trim later turns back into "".
                        calcurrencySign = " ";
                    }

                    String amountKey = String.join("-", calcurrencyId, calcurrencySign);

                    BigDecimal calamount = calInfoMap.get(amountKey);

                    if (calamount == null) {
                        calamount = subEntity.getBigDecimal("calamount");
                    } else {
                        calamount = calamount.add(subEntity.getBigDecimal("calamount"));
                    }
                    calInfoMap.put(amountKey, calamount);
                }
            }

            rowCalInfoMap.put(billId, calInfoMap);
        }

        // When no bill produced any amounts, amountsum is left untouched on every row. Otherwise,
        // rows without amounts show "--".
        if (rowCalInfoMap.size() > 0) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = (DynamicObject) rows.get(i);
                Map<String, BigDecimal> calInfoMap = rowCalInfoMap.get(obj.getLong("id"));
                if (calInfoMap != null && calInfoMap.size() > 0) {

                    calInfoMap = AllotBillHelper.sortMapByValue(calInfoMap);
                    StringBuilder amountSumStringBuilder = new StringBuilder();
                    for (Map.Entry<String, BigDecimal> entry : calInfoMap.entrySet()) {
                        String amountKey = entry.getKey();
                        BigDecimal amountAmt = entry.getValue();

                        String amountSign = amountKey.split("-")[ARR_ONE];

                        // stripTrailingZeros with toPlainString prints 150.50 as "150.5" and
                        // 100.00 as "100" rather than "1E+2".
                        amountSumStringBuilder.append(amountSign.trim()).append(amountAmt.stripTrailingZeros().toPlainString()).append(" ; ");
                    }
                    // Each entry ends with " ; ", and deleting the character at length - 2 removes
                    // the final semicolon. For example, "¥150.5 ; $3 ; " becomes "¥150.5 ; $3  ".
                    obj.set("amountsum", amountSumStringBuilder.deleteCharAt(amountSumStringBuilder.length() - 2).toString());
                } else {
                    obj.set("amountsum", "--");
                }
            }
        }
    }

    /**
     * 设置财务状态列的值
     * @param idList 分配单id集合
     * @param rows
     */
    private void showFinaccountstatus(List<String> idList, DynamicObjectCollection rows) {
        // 获取凭证状态集合
        Map<String, String> vouncherStatusMap = AllotBillHelper.getVouncherStatus(idList);

        // 如果财务凭证集合不为空，设置财务状态列的值
        if (vouncherStatusMap != null && vouncherStatusMap.size() > 0) {
            // When the status lookup returns null or an empty map, the column is left unset on
            // every row rather than given the default label.
            Iterator<DynamicObject> iterator = rows.iterator();
            while (iterator.hasNext()) {
                DynamicObject obj = iterator.next();
                obj.set("finaccountstatus", getStatusVal(vouncherStatusMap.get(obj.getPkValue().toString())));
            }
        }
    }

    /**
     * Maps status codes "A" to "E" to localized labels: saved, submitted, audited, discarded and
     * posted. Null, empty or any other code gives the "not generated" label. A null is turned into
     * "" first because a switch on a null String throws.
     */
    public String getStatusVal(String status) {
        if (StringUtils.isEmpty(status)) {
            status = "";
        }
    	String statusVal = "";
    	
         switch (status) {
             case "A":
            	 statusVal = ResManager.loadKDString("暂存", "AllotBillProvider_0", "swc-hsas-formplugin", new Object[0]);
                 break;
             case "B":
            	 statusVal = ResManager.loadKDString("已提交", "AllotBillProvider_1", "swc-hsas-formplugin", new Object[0]);
                 break;
             case "C":
            	 statusVal = ResManager.loadKDString("已审核", "AllotBillProvider_2", "swc-hsas-formplugin", new Object[0]);
                 break;
             case "D":
            	 statusVal = ResManager.loadKDString("已废弃", "AllotBillProvider_3", "swc-hsas-formplugin", new Object[0]);
                 break;
             case "E":
            	 statusVal = ResManager.loadKDString("已过账", "AllotBillProvider_4", "swc-hsas-formplugin", new Object[0]);
                 break;
             default:
            	 statusVal = ResManager.loadKDString("未生成", "AllotBillProvider_5", "swc-hsas-formplugin", new Object[0]);
                 break;
         }
    	return statusVal;
    }
}
