/*
 * Data provider for the calc result table selection list. It writes the net salary item's name
 * into "exratetype" and a formatted net salary amount into "allotstatus" on each row. A first pass
 * collects each row's id, its task's calc rule version id and its task id. Batch lookups then
 * fetch display settings per user and task, calc table data, the net salary item for each rule
 * version, and the precision of each salary item. A second pass builds each row's text from those
 * maps.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsbp.common.enums.SWCCurrencyType;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 *核算结果F7下拉列表
 *
 */
public class OnHoldCaltableF7Provider extends ListDataProvider {


    /**
     * The formatted amount is written into the row's "allotstatus" field.
     */
    private static final String KEY_ONHOLDAMOUNT = "allotstatus";
    @Override
    public DynamicObjectCollection getData(int start, int limit) {

        DynamicObjectCollection rows = super.getData(start, limit);

        int rowsSize = rows.size();

        List<String> caltableIdList = new ArrayList<>(rowsSize);
        // Maps each calc table id to its task's rule version id; its values drive the net-salary
        // lookup, and the whole map is passed to getNetSalaryInfoMap for each row.
        Map<String, String> caltableIdRedcalrulevIdMap = new HashMap<>(rowsSize);
        Set<Long> calTaskIdList = new HashSet<>(rowsSize);

        // The user id is combined with each task id to form the display-settings key, in the same
        // "user-task" form that OnHoldBillProvider uses.
        String userId = RequestContext.get().getUserId();
        for (DynamicObject caltableObj : rows) {
            String caltableId = caltableObj.getString("id");
            String calrulevId = caltableObj.getString("caltask.calrulev.id");// 计薪规则版本
            caltableIdRedcalrulevIdMap.put(caltableId, calrulevId);
            calTaskIdList.add(caltableObj.getLong("caltask.id"));
            caltableIdList.add(caltableId);
        }

        // 查询实发工资核算结果表,核算结果
        Map<String, DynamicObject> displayInfoMap = OnHoldDetailHelper.getDisplayInfoMap(calTaskIdList);
        Map<String, DynamicObject> caltableInfoMap = OnHoldBillHelper.queryCaltableObjList(caltableIdList);
        Map<String, DynamicObject> calruleNetSalaryIdMap = OnHoldBillHelper.queryCalruleNetSalaryObjectMap(caltableIdRedcalrulevIdMap.values());

        // The precision map is keyed by salary item id and covers the items found in
        // calruleNetSalaryIdMap.
        Map<String, DynamicObject> salaryItemDataPrecisionInfoMap =
                OnHoldDetailHelper.getSalaryItemDataPrecisionInfoMap(OnHoldDetailHelper.getCaltableSalaryIdSet(calruleNetSalaryIdMap));

        Iterator<DynamicObject> rowsIterator = rows.iterator();
        while (rowsIterator.hasNext()) {
            DynamicObject row = rowsIterator.next();
            String caltableId = row.getString("id");// 核算结果表id

            DynamicObject caltable = caltableInfoMap.get(caltableId);

            // The net salary item is reached through two lookups: calc table id to rule version
            // id, then rule version id to item.
            DynamicObject netSalary = calruleNetSalaryIdMap.get(caltableIdRedcalrulevIdMap.get(caltableId));// 实发工资项目

            Map<String, String> actualSalaryInfoMap =
                    OnHoldBillHelper.getNetSalaryInfoMap(caltableIdRedcalrulevIdMap, calruleNetSalaryIdMap, caltable);
            // Amounts and currencies come back as text; only oriAmountStr is checked for emptiness
            // before it is parsed.
            String calAmountStr = actualSalaryInfoMap.get("calAmount");
            String calcurrency = actualSalaryInfoMap.get("calcurrency");
            String oriAmountStr = actualSalaryInfoMap.get("oriAmount");
            String oriCurrency = actualSalaryInfoMap.get("oriCurrency");

            // Both output fields are blanked first, so a row that leaves the loop early shows
            // empty text instead of the stored column values.
            row.set("exratetype", "");
            row.set(KEY_ONHOLDAMOUNT, "");

            // Without a net salary item, both fields stay empty; with one, its name is shown even
            // when the amount stays blank.
            if (netSalary != null) {

                row.set("exratetype", netSalary.getString("name"));

                // An empty or zero original amount leaves the amount blank; signum treats "0.00"
                // as zero too.
                if (SWCStringUtils.isEmpty(oriAmountStr)) {
                    continue;
                }

                if (new BigDecimal(oriAmountStr).signum() == 0) {
                    continue;
                }

                String caltaskId = row.getString("caltask.id");
                // 用"-"拼接用户id和核算任务id作为key
                String key = String.join("-", userId, caltaskId);

                DynamicObject displayInfo = displayInfoMap.get(key);

                // With no display setting, the raw original amount text is shown without scaling
                // and without a currency prefix.
                if (displayInfo == null) {
                    row.set(KEY_ONHOLDAMOUNT, oriAmountStr);
                    continue;
                }

                DynamicObject scaleObj = salaryItemDataPrecisionInfoMap.get(netSalary.getString("id"));

                // If the salary item has no precision entry, the amount stays blank even though a
                // display setting exists.
                if (scaleObj == null) {
                    continue;
                }

                // Both amounts are scaled by the salary item's scale rather than by currency
                // precision as in OnHoldBillProvider.
                int scale = scaleObj.getInt("scale");
                BigDecimal calAmount = OnHoldDetailHelper.getScaleFormatValue(new BigDecimal(calAmountStr), scale);
                BigDecimal oriAmount = OnHoldDetailHelper.getScaleFormatValue(new BigDecimal(oriAmountStr), scale);

                Boolean isShowCurrency = displayInfo.getBoolean("isshowcurrency");

                // When currency is shown, the currency text from getNetSalaryInfoMap is joined
                // directly in front of the amount; any currency type other than the calculation
                // code uses the original currency and amount.
                if(isShowCurrency){
                    int currencyType = displayInfo.getInt("currencytype");
                    if (currencyType == SWCCurrencyType.CALCURRENCY.getCode()) {
                        row.set(KEY_ONHOLDAMOUNT, String.join("", calcurrency, calAmount.toPlainString()));
                    }else{
                        row.set(KEY_ONHOLDAMOUNT, String.join("", oriCurrency, oriAmount.toPlainString()));
                    }
                }else{
                    int currencyType = displayInfo.getInt("currencytype");
                    if (currencyType == SWCCurrencyType.CALCURRENCY.getCode()) {
                        row.set(KEY_ONHOLDAMOUNT, calAmount.toPlainString());
                    }else{
                        row.set(KEY_ONHOLDAMOUNT, oriAmount.toPlainString());
                    }
                }
            }
        }

        // The same row objects are returned after being edited in place.
        return rows;
    }

}
