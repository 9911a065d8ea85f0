package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Turns the values of the calculation list's filter panel into filters on hsas_caltable. Each filter row is
 * a map {FieldName: [column key], Value: [values...], Compare: [operator]}; a fixed column filters its
 * hsas_caltable field, an item column the entry value of that salary item.
 */
public class HSASCalListFilterParser {

    /** Scheme filter rows; item columns compare against the amount field of the shown currency. */
    public QFilter[] parseSchemeFilter(List<? extends Map<String, List<Object>>> schemeFilter, Map<String, Map<String, Object>> gridItemInfo,
        int currencyType) {
        List<QFilter> filters = new ArrayList<>();
        for (Map<String, List<Object>> row : schemeFilter) {
            QFilter filter = parseRow(row, gridItemInfo, currencyType);
            if (filter != null) {
                filters.add(filter);
            }
        }
        return filters.isEmpty() ? null : filters.toArray(new QFilter[0]);
    }

    /**
     * Fast filter rows: the text is looked for in each named column (any of them matches); a name that is no
     * grid column key is a field of hsas_caltable itself (the preset "salaryfile.number").
     */
    public QFilter[] parseFastFilter(List<? extends Map<String, List<Object>>> fastFilter) {
        List<QFilter> filters = new ArrayList<>();
        for (Map<String, List<Object>> row : fastFilter) {
            List<Object> fields = row.get("FieldName");
            List<Object> values = row.get("Value");
            if (fields == null || values == null || values.isEmpty() || values.get(0) == null || "".equals(values.get(0))) {
                continue;
            }
            QFilter any = null;
            for (Object field : fields) {
                String path = HSASCalListHelper.getFixField(String.valueOf(field));
                QFilter f = new QFilter(path == null ? String.valueOf(field) : path, "like", "%" + values.get(0) + "%");
                any = any == null ? f : any.or(f);
            }
            if (any != null) {
                filters.add(any);
            }
        }
        return filters.isEmpty() ? null : filters.toArray(new QFilter[0]);
    }

    public QFilter[] parseCustomFilter(List<? extends Map<String, List<Object>>> customFilter) {
        List<QFilter> filters = new ArrayList<>();
        for (Map<String, List<Object>> row : customFilter) {
            QFilter filter = parseRow(row, null, kd.swc.hsbp.common.enums.SWCCurrencyType.CALCURRENCY.getCode());
            if (filter != null) {
                filters.add(filter);
            }
        }
        return filters.isEmpty() ? null : filters.toArray(new QFilter[0]);
    }

    private QFilter parseRow(Map<String, List<Object>> row, Map<String, Map<String, Object>> gridItemInfo, int currencyType) {
        List<Object> fields = row.get("FieldName");
        List<Object> values = row.get("Value");
        if (fields == null || fields.isEmpty() || values == null || values.isEmpty()) {
            return null;
        }
        List<Object> compares = row.get("Compare");
        String compare = compares == null || compares.isEmpty() ? "=" : String.valueOf(compares.get(0));
        String key = String.valueOf(fields.get(0));
        String path = HSASCalListHelper.getFixField(key);
        if (path != null) {
            return values.size() > 1 ? new QFilter(path, listCompare(compare), values) : new QFilter(path, compare, values.get(0));
        }
        if (gridItemInfo != null) {
            Map<String, Object> item = HSASCalListHelper.findGridItem(gridItemInfo, key);
            if (item != null) {
                String field = "amount".equals(item.get("dataType")) ? (currencyType == kd.swc.hsbp.common.enums.SWCCurrencyType.CALCURRENCY.getCode() ? "calamountvalue" : "oriamountvalue")
                    : "num".equals(item.get("dataType")) || "int".equals(item.get("dataType")) ? "numvalue" : "textvalue";
                return new QFilter("hsas_caltableentry.salaryitem.number", "=", item.get("number"))
                    .and(values.size() > 1 ? new QFilter("hsas_caltableentry." + field, listCompare(compare), values)
                        : new QFilter("hsas_caltableentry." + field, compare, values.get(0)));
            }
        }
        return null;
    }

    private static String listCompare(String compare) {
        String c = compare.trim().toLowerCase();
        return c.startsWith("not") || "!=".equals(c) || "<>".equals(c) ? "not in" : "in";
    }
}
