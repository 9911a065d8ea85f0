/*
 * Fills each row of an on-hold payment list with a formatted amount string, written into the row's
 * "billno" field. getData loads the page through the base provider and blanks that field on every
 * row. It collects calc task ids and row ids for rows that have a payout item, then runs two batch
 * lookups: display settings per user and task, and stored amount info per row id. dealRows then
 * picks, for each row, either the original or the calculation amount, scaled to that currency's
 * precision and optionally prefixed with the currency sign.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsbp.common.enums.SWCCurrencyType;

/**
 * 暂缓发放单
 *
 */
public class OnHoldBillProvider extends ListDataProvider {

    /**
     * The amount text is stored in the row's "billno" field, and every write in getData and
     * dealRows goes through this key.
     */
    private static final String KEY_ONHOLDAMOUNT = "billno";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {

        // Rows come from the base provider for the requested page; the code after this only edits
        // these same objects, so the returned collection is what the list shows.
        DynamicObjectCollection onHoldRows = super.getData(start, limit);
        int onHoldSize = onHoldRows.size();

        Set<Long> calTaskIdSet = new HashSet<>(onHoldSize);
        List<Long> pkIdList = new ArrayList<>(onHoldSize);
        for (DynamicObject onHold : onHoldRows) {
            Long payoutItemId = onHold.getLong("payoutitem.id");
            // Blanking the field first means a row that is skipped here, or has no match in the
            // query maps later, shows an empty amount instead of its stored value.
            onHold.set(KEY_ONHOLDAMOUNT, "");
            // Rows whose payout item id is 0 are kept out of both lookups, so their id is never
            // sent to the stored-info query and their field stays blank.
            if (payoutItemId == 0) {
                continue;
            }
            calTaskIdSet.add(onHold.getLong("caltask.id"));
            pkIdList.add(onHold.getLong("id"));
        }

        // The display settings map is keyed by user id and calc task id joined with "-", the same
        // key dealRows builds; the set removes duplicate task ids before the query.
        Map<String, DynamicObject> displayInfoMap = OnHoldDetailHelper.getDisplayInfoMap(calTaskIdSet);
        Map<String, DynamicObject> onHoldInfoMap = OnHoldDetailHelper.queryOnHoldInfoMapByPkIds(pkIdList);

        dealRows(onHoldRows, displayInfoMap, onHoldInfoMap);

        return onHoldRows;
    }

    /**
     * 处理数据行
     *
     * @param onHoldRows     暂缓发放集合
     * @param displayInfoMap 币别设置信息
     * @param onHoldInfoMap  暂缓发放信息
     */
    private void dealRows(DynamicObjectCollection onHoldRows,
                            Map<String, DynamicObject> displayInfoMap,
                            Map<String, DynamicObject> onHoldInfoMap) {

        // The user id is part of the display-settings key, so settings are looked up per user as
        // well as per task; for example, user "100" and task "200" give the key "100-200".
        String userId = RequestContext.get().getUserId();

        for (DynamicObject onHold : onHoldRows) {
            String caltaskId = onHold.getString("caltask.id");
            // 用"-"拼接用户id和核算任务id作为key
            String key = String.join("-", userId, caltaskId);

            String onHoldId = onHold.getString("id");
            DynamicObject onHoldDb = onHoldInfoMap.get(onHoldId);

            if (onHoldDb == null) {
                continue;
            }

            BigDecimal oriAmount = onHoldDb.getBigDecimal("oriamount");

            // A zero original amount shows as empty even when the calculation amount is not zero;
            // signum ignores scale, so 0.00 also counts as zero.
            if (oriAmount.signum() == 0) {
                onHold.set(KEY_ONHOLDAMOUNT, "");
                continue;
            }

            int oriAmtprecision = onHoldDb.getInt("oricurrency.amtprecision");
            oriAmount = OnHoldDetailHelper.getScaleFormatValue(oriAmount, oriAmtprecision);

            DynamicObject displayInfo = displayInfoMap.get(key);

            // With no display setting for this user and task, the scaled original amount is shown
            // as plain text without a currency sign.
            if (displayInfo == null) {
                onHold.set(KEY_ONHOLDAMOUNT, oriAmount.toPlainString());
                continue;
            }

            Boolean isShowCurrency = displayInfo.getBoolean("isshowcurrency");
            BigDecimal calAmount = onHoldDb.getBigDecimal("calamount");
            int calAmtprecision = onHoldDb.getInt("calcurrency.amtprecision");
            // The calculation amount is scaled by its own currency's precision, which can differ
            // from the original currency's.
            calAmount = OnHoldDetailHelper.getScaleFormatValue(calAmount, calAmtprecision);

            // When signs are shown, the sign of the chosen currency is placed in front and a null
            // sign becomes empty text, so sign "$" and amount 12.50 give "$12.50". Any currency
            // type other than the calculation code falls back to the original amount.
            if (isShowCurrency) {
                int currencyType = displayInfo.getInt("currencytype");
                if (currencyType == SWCCurrencyType.CALCURRENCY.getCode()) {
                    String calAurrencySign = onHoldDb.getString("calcurrency.sign");
                    onHold.set(KEY_ONHOLDAMOUNT,
                            String.join("", calAurrencySign == null ? "" : calAurrencySign,
                                    calAmount.toPlainString()));
                } else {
                    String oriCurrencySign = onHoldDb.getString("oricurrency.sign");
                    onHold.set(KEY_ONHOLDAMOUNT,
                            String.join("", oriCurrencySign == null ? "" : oriCurrencySign,
                                    oriAmount.toPlainString()));
                }
            } else {
                // Without signs the same choice applies: the calculation currency type shows
                // calAmount, and every other type shows oriAmount.
                int currencyType = displayInfo.getInt("currencytype");
                if (currencyType == SWCCurrencyType.CALCURRENCY.getCode()) {
                    onHold.set(KEY_ONHOLDAMOUNT, calAmount.toPlainString());
                } else {
                    onHold.set(KEY_ONHOLDAMOUNT, oriAmount.toPlainString());
                }
            }
        }
    }

}
