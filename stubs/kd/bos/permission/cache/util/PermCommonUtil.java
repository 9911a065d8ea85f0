// Stand-in for the host platform's permission util: a filter grid's JSON condition turned into a QFilter.
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class PermCommonUtil {
    /**
     * Rows become filters joined by their and/or, brackets grouping them ("and" binds tighter than
     * "or" inside a group). No rows give 1 = 1; an unknown field or operator, or unbalanced
     * brackets, throw.
     */
    public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType type, String json) {
        FilterCondition condition = SerializationUtils.fromJsonString(json, FilterCondition.class);
        List<SimpleFilterRow> rows = condition.getFilterRow();
        if (rows == null || rows.isEmpty()) {
            return new QFilter("1", "=", 1);
        }
        List<Object> tokens = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            for (int k = 0; k < count(row.getLeftBracket(), '('); k++) {
                tokens.add("(");
            }
            tokens.add(single(type, row));
            for (int k = 0; k < count(row.getRightBracket(), ')'); k++) {
                tokens.add(")");
            }
            if (i < rows.size() - 1) {
                tokens.add("1".equals(row.getLogic()) ? "or" : "and");
            }
        }
        int[] at = {0};
        QFilter filter = expr(tokens, at);
        if (at[0] != tokens.size()) {
            throw new KDBizException("unbalanced brackets");
        }
        return filter;
    }

    private static QFilter expr(List<Object> tokens, int[] at) {
        QFilter result = new QFilter("1", "=", 1).and(term(tokens, at));
        while (at[0] < tokens.size() && "or".equals(tokens.get(at[0]))) {
            at[0]++;
            result.or(term(tokens, at));
        }
        return result;
    }

    private static QFilter term(List<Object> tokens, int[] at) {
        QFilter result = new QFilter("1", "=", 1).and(factor(tokens, at));
        while (at[0] < tokens.size() && "and".equals(tokens.get(at[0]))) {
            at[0]++;
            result.and(factor(tokens, at));
        }
        return result;
    }

    private static QFilter factor(List<Object> tokens, int[] at) {
        if (at[0] >= tokens.size()) {
            throw new KDBizException("unbalanced brackets");
        }
        Object token = tokens.get(at[0]++);
        if ("(".equals(token)) {
            QFilter inner = expr(tokens, at);
            if (at[0] >= tokens.size() || !")".equals(tokens.get(at[0]++))) {
                throw new KDBizException("unbalanced brackets");
            }
            return inner;
        }
        if (!(token instanceof QFilter)) {
            throw new KDBizException("unbalanced brackets");
        }
        return (QFilter) token;
    }

    private static int count(String s, char c) {
        return s == null ? 0 : (int) s.chars().filter(x -> x == c).count();
    }

    private static QFilter single(MainEntityType type, SimpleFilterRow row) {
        CompareTypeEnum cp = CompareTypeEnum.byId(row.getCompareType());
        if (row.getFieldName() == null || cp == null || cp.getQcp() == null) {
            throw new KDBizException("cannot parse " + row.getFieldName() + " " + row.getCompareType());
        }
        List<Object> values = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            values.add(v.getValue());
        }
        Object value = cp == CompareTypeEnum.IN || cp == CompareTypeEnum.NOTIN ? values : values.isEmpty() ? null : values.get(0);
        return new QFilter(row.getFieldName(), cp.getQcp(), value);
    }
}
