/*
 * Converts amounts on calculation records between the original currency and the calculation
 * currency. getCalTableItemCurrencyMap reads each record's two currencies and its exchange rate in
 * one batch query. getCalAmountValue takes one entry of that map and converts an entered amount
 * into the other currency, rounding both sides to the item's scale from the itemMap given to the
 * constructor. A record missing from the map makes the conversion throw.
 */
package kd.swc.hsas.business.cal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalTableExrateValueInfo;
import kd.swc.hsas.business.cal.vo.CalTableItemCurrencyInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算记录金额的币别换算：汇率取计算记录上的 exrateid/exratevalue（原币 × 汇率 = 计算币别）
 */
public class HSASCalTableExrateService {
    private final IFormView view;
    /**
     * Keyed by item key; only the "scale" attribute of each item is read here.
     */
    private final Map<String, Map<String, Object>> itemMap;

    public HSASCalTableExrateService(IFormView view, Map<String, Map<String, Object>> itemMap) {
        this.view = view;
        this.itemMap = itemMap;
    }

    /** 每条计算记录的币别与汇率 */
    public Map<Long, CalTableItemCurrencyInfo> getCalTableItemCurrencyMap(List<Long> calTableIds) {
        Map<Long, CalTableItemCurrencyInfo> result = new HashMap<>(16);
        // One query covers all ids; an id with no stored record simply gets no entry in the
        // result.
        DynamicObject[] rows = new SWCDataServiceHelper("hsas_caltable").queryOriginalArray(
            "id,oricurrency.id,calcurrency.id,exrateid,exratevalue", new QFilter[] {new QFilter("id", "in", calTableIds)});
        for (DynamicObject row : rows) {
            CalTableItemCurrencyInfo info = new CalTableItemCurrencyInfo();
            info.setCalTableId(row.getLong("id"));
            info.setOriCurrencyId(row.getLong("oricurrency.id"));
            info.setCalCurrencyId(row.getLong("calcurrency.id"));
            info.setExrateRowId(row.getLong("exrateid"));
            // A null rate leaves exrateValue unset on the info rather than zero.
            if (row.get("exratevalue") != null) {
                info.setExrateValue(new BigDecimal(row.get("exratevalue").toString()));
            }
            // Keyed by record id, so callers look up the info per record before calling
            // getCalAmountValue.
            result.put(info.getCalTableId(), info);
        }
        return result;
    }

    /**
     * 录入金额换算：currencyType 为计算币别时录入的是计算币别金额，否则是原币金额；另一方按汇率换算并按项目精度舍入。
     */
    public CalTableExrateValueInfo getCalAmountValue(String itemKey, BigDecimal value, int currencyType, CalTableItemCurrencyInfo info) {
        if (info == null) {
            throw new KDBizException(ResManager.loadKDString("未找到计算记录的币别信息", "HSASCalTableExrateService_0", "swc-hsas-business"));
        }
        // Falls back to 2 decimals when the item is absent or has no usable scale.
        int scale = MapUtils.getIntValue(itemMap.get(itemKey), "scale", 2);
        BigDecimal rate = info.getExrateValue();
        CalTableExrateValueInfo result = new CalTableExrateValueInfo();
        // Example with rate 7.1 and scale 2: entering 710 as a calculation amount gives calc
        // 710.00 and original 710 / 7.1 = 100.00. Entering 100 as an original amount gives
        // original 100.00 and calc 710.00.
        if (currencyType == kd.swc.hsbp.common.enums.SWCCurrencyType.CALCURRENCY.getCode()) {
            result.setCalAmountValue(value.setScale(scale, RoundingMode.HALF_UP));
            // The division uses the unrounded entered value and rounds only the quotient.
            result.setOriAmountValue(value.divide(rate, scale, RoundingMode.HALF_UP));
        } else {
            result.setOriAmountValue(value.setScale(scale, RoundingMode.HALF_UP));
            result.setCalAmountValue(value.multiply(rate).setScale(scale, RoundingMode.HALF_UP));
        }
        result.setExrateRowId(info.getExrateRowId());
        result.setExrateValue(rate);
        return result;
    }
}
