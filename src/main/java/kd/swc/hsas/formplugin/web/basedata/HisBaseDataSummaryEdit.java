package kd.swc.hsas.formplugin.web.basedata;

import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 历史基础资料摘要编辑插件基类
 */
public class HisBaseDataSummaryEdit extends SWCDataBaseEdit {

    /** Page cache key of the summary fields' values as loaded. */
    protected static final String CACHE_SUMMARY_LOADED = "hisSummaryLoaded";
    /** Operation option naming the summary fields a save or submit changes (comma separated). */
    public static final String OPTION_SUMMARY_CHANGED = "hisSummaryChanged";

    /**
     * The fields that make up the summary of a history base-data record: a change to any of them is a change
     * of the record's summary (subclasses name their own).
     */
    protected java.util.List<String> getFixSummarykeyList() {
        java.util.List<String> keys = new java.util.ArrayList<>();
        keys.add("name");
        keys.add("number");
        keys.add("status");
        keys.add("enable");
        return keys;
    }

    /** Remembers the summary fields as loaded. */
    @Override
    public void afterLoadData(java.util.EventObject e) {
        super.afterLoadData(e);
        this.getPageCache().put(CACHE_SUMMARY_LOADED, com.alibaba.fastjson.JSON.toJSONString(this.getSummaryValues()));
    }

    /**
     * Before a save or submit, names the summary fields changed since loading in the operation's option
     * (OPTION_SUMMARY_CHANGED); nothing is set when none changed or the record is new.
     */
    @Override
    public void beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        kd.bos.form.operate.AbstractOperate operate = (kd.bos.form.operate.AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        String loaded = this.getPageCache().get(CACHE_SUMMARY_LOADED);
        if (loaded == null || !("save".equals(key) || "submit".equals(key))) {
            return;
        }
        java.util.Map<String, Object> before = com.alibaba.fastjson.JSON.parseObject(loaded);
        java.util.Map<String, String> now = this.getSummaryValues();
        java.util.List<String> changed = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, String> entry : now.entrySet()) {
            Object old = before.get(entry.getKey());
            if (!java.util.Objects.equals(old == null ? null : String.valueOf(old), entry.getValue())) {
                changed.add(entry.getKey());
            }
        }
        if (!changed.isEmpty()) {
            operate.getOption().setVariableValue(OPTION_SUMMARY_CHANGED, String.join(",", changed));
        }
    }

    /** The summary fields' current values as text (a reference by its id). */
    protected java.util.Map<String, String> getSummaryValues() {
        java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
        for (String field : this.getFixSummarykeyList()) {
            Object value = this.getModel().getValue(field);
            if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
                value = ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
            }
            values.put(field, value == null ? null : String.valueOf(value));
        }
        return values;
    }
}
