// Stand-in for the host platform's PermCommonUtil.
package kd.bos.permission.cache.util;

public class PermCommonUtil {
    /**
     * The QFilter of a filter grid's condition (FilterCondition as JSON): its rows joined by
     * their logic ("or", else and); each row compares its field with its values.
     */
    public static kd.bos.orm.query.QFilter getQFilterFromFilterGridJsonStr(kd.bos.entity.MainEntityType type, String json) {
        kd.bos.entity.filter.FilterCondition condition = com.alibaba.fastjson.JSON.parseObject(json, kd.bos.entity.filter.FilterCondition.class);
        kd.bos.orm.query.QFilter result = null;
        for (kd.bos.entity.filter.SimpleFilterRow row : condition.getFilterRow()) {
            java.util.List<Object> values = new java.util.ArrayList<>();
            row.getValue().forEach(v -> values.add(v.getValue()));
            String cp = row.getCompareType() == null ? "=" : row.getCompareType();
            Object value = "in".equals(cp) || "not in".equals(cp) ? values : values.isEmpty() ? null : values.get(0);
            kd.bos.orm.query.QFilter one = new kd.bos.orm.query.QFilter(row.getFieldName(), cp, value);
            result = result == null ? one : "or".equalsIgnoreCase(row.getLogic()) ? result.or(one) : result.and(one);
        }
        return result == null ? kd.bos.orm.query.QFilter.isNotNull("id") : result;
    }
}
