// Stand-in for the host platform's algo GroupbyDataSet: aggregates collected per group, then run as SQL by finish().
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet count();

    GroupbyDataSet count(String field);

    GroupbyDataSet count(String field, String alias);

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet avg(String field);

    GroupbyDataSet avg(String field, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String field, String alias);

    GroupbyDataSet min(String field);

    GroupbyDataSet min(String field, String alias);

    /** The max of valueField over the rows whose predicateField is 1. */
    GroupbyDataSet maxP(String predicateField, String valueField, String alias);

    DataSet finish();
}
