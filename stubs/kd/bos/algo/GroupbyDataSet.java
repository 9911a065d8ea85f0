// Stand-in for the host platform's algo GroupbyDataSet: aggregates collected per group, then run as SQL by finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import host.AlgoDataSet;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    private GroupbyDataSet add(String function, String field, String alias) {
        String e = AlgoDataSet.expr(source, field);
        if ("sum".equals(function) || "avg".equals(function)) {
            e = "cast(" + e + " as decimal(38,10))";
        }
        aggregates.add(function + "(" + e + ") as " + AlgoDataSet.quote(alias == null ? field : alias));
        return this;
    }

    public GroupbyDataSet count() {
        aggregates.add("count(*) as \"count\"");
        return this;
    }

    public GroupbyDataSet count(String field) {
        return add("count", field, null);
    }

    public GroupbyDataSet count(String field, String alias) {
        return add("count", field, alias);
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field, null);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias);
    }

    public GroupbyDataSet avg(String field) {
        return add("avg", field, null);
    }

    public GroupbyDataSet avg(String field, String alias) {
        return add("avg", field, alias);
    }

    public GroupbyDataSet max(String field) {
        return add("max", field, null);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add("max", field, alias);
    }

    public GroupbyDataSet min(String field) {
        return add("min", field, null);
    }

    public GroupbyDataSet min(String field, String alias) {
        return add("min", field, alias);
    }

    /** The max of valueField over the rows whose predicateField is 1. */
    public GroupbyDataSet maxP(String predicateField, String valueField, String alias) {
        aggregates.add("max(case when " + AlgoDataSet.expr(source, predicateField) + " = 1 then "
            + AlgoDataSet.expr(source, valueField) + " end) as " + AlgoDataSet.quote(alias));
        return this;
    }

    public DataSet finish() {
        List<String> select = new ArrayList<>();
        for (String key : keys) {
            select.add(AlgoDataSet.expr(source, key) + " as " + AlgoDataSet.quote(key));
        }
        select.addAll(aggregates);
        String by = keys.length == 0 ? ""
            : " group by " + Arrays.stream(keys).map(k -> AlgoDataSet.expr(source, k)).collect(Collectors.joining(", "));
        return AlgoDataSet.sql(source, "select " + String.join(", ", select) + " from %s" + by);
    }
}
