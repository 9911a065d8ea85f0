package kd.swc.hsas.business.cal.service;

import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.LinkedHashMap;
import java.util.ArrayList;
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

    /** 导出表头：固定列，然后列表展示的薪酬项目（编码 → 名称） */
    public Map<String, String> getExportHeaders(Long calTaskId, String pageId, boolean isImport) {
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, String> headers = new LinkedHashMap<>(helper.getFixColumnMap());
        helper.getGridItemInfo(calTaskId, pageId).forEach((number, info) -> headers.put(number, String.valueOf(info.get("name"))));
        return headers;
    }

    /** 导出数据：每条计算记录一行，固定列取记录字段，项目列取明细值（金额按币别） */
    public List<Map<String, Object>> getExportData(Long calTaskId, String pageId, int currencyType, List<Long> calTableIds) {
        Map<String, Map<String, Object>> itemInfo = new HSASCalListHelper().getGridItemInfo(calTaskId, pageId);
        Map<String, String> fixColumns = new HSASCalListHelper().getFixColumnMap();
        DynamicObject[] rows = BusinessDataServiceHelper.load("hsas_caltable", "*", new QFilter[] {new QFilter("id", "in", calTableIds)}, "id asc");
        List<Map<String, Object>> data = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            Map<String, Object> line = new LinkedHashMap<>(16);
            line.put("id", row.getPkValue());
            for (String key : fixColumns.keySet()) {
                Object value = row.get(key);
                line.put(key, value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value);
            }
            for (DynamicObject entry : row.getDynamicObjectCollection("hsas_caltableentry")) {
                String number = entry.getString("salaryitem.number");
                Map<String, Object> info = itemInfo.get(number);
                if (info == null) {
                    continue;
                }
                String type = String.valueOf(info.get("dataType"));
                Object value = "amount".equals(type) ? entry.get(currencyType == SWCCurrencyType.CALCURRENCY.getCode() ? "calamountvalue" : "oriamountvalue")
                    : "text".equals(type) ? entry.get("textvalue") : "date".equals(type) ? entry.get("datevalue") : entry.get("numvalue");
                line.put(number, value);
            }
            data.add(line);
        }
        return data;
    }
}
