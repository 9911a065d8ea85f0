package kd.swc.hsas.business.cal.service;

import kd.swc.hsbp.common.enums.SWCCurrencyType;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.bos.form.IFormView;
import kd.bos.form.IClientViewProxy;
import java.util.Map;
import java.util.List;
import java.util.HashMap;

/**
 * HSASCalListService
 */
public class HSASCalListService {
    /** 页面的显示设置（页面缓存 displaySetting，如 currencytype）；没有时为空 */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getDisplaySettingCache(Long calTaskId, IFormView view) {
        Map<String, Object> setting = view == null ? null : new SWCPageCache(view).get("displaySetting", Map.class);
        return setting == null ? new HashMap<>(4) : setting;
    }

    /** 列表显示的币别类型：显示设置的 currencytype，页面参数 currencyType，默认计算币别 */
    public int getCurrencyType(Long calTaskId, IFormView view) {
        Object type = getDisplaySettingCache(calTaskId, view).get("currencytype");
        if (type == null && view != null) {
            type = view.getFormShowParameter().getCustomParam("currencyType");
        }
        return type == null ? SWCCurrencyType.CALCURRENCY.getCode() : Integer.parseInt(type.toString());
    }

    /** 单元格样式：字段 → 样式值 → 行号；记录在页面上 */
    public void setCellStyle(IClientViewProxy proxy, String entryKey, String styleKey, Map<String, Map<String, List<Integer>>> cellStyleMap) {
        if (proxy != null && !cellStyleMap.isEmpty()) {
            proxy.setEntryProperty(entryKey, styleKey, cellStyleMap);
        }
    }
}
