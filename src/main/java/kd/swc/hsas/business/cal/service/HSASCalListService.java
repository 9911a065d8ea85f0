package kd.swc.hsas.business.cal.service;

/**
 * HSASCalListService
 */
public class HSASCalListService {
    /** Page-cache key (on the list page) of the display setting applied for a task. */
    public static final String DISPLAY_SETTING_CACHE = "displaySetting_";

    /** Keeps the applied display setting of a task on the list page, for its next grid build. */
    public void updateDisplaySettingCache(long calTaskId, kd.bos.form.IFormView view, boolean isShowCurrency, int currencyType, int rowHeight) {
        java.util.Map<String, Object> setting = new java.util.HashMap<>(4);
        setting.put("isshowcurrency", isShowCurrency);
        setting.put("currencytype", currencyType);
        setting.put("rowheight", rowHeight);
        view.getPageCache().put(DISPLAY_SETTING_CACHE + calTaskId, com.alibaba.fastjson.JSON.toJSONString(setting));
    }

    /** The display setting applied on this list page for the task; empty when none was applied. */
    @SuppressWarnings("unchecked")
    public java.util.Map<String, Object> getDisplaySettingCache(Long calTaskId, kd.bos.form.IFormView view) {
        String json = view == null ? null : view.getPageCache().get(DISPLAY_SETTING_CACHE + calTaskId);
        return json == null ? new java.util.HashMap<>(4) : com.alibaba.fastjson.JSON.parseObject(json, java.util.HashMap.class);
    }
}
