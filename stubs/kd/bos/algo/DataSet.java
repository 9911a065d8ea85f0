// Stand-in for the host platform's algo DataSet: rows in memory; select, filter, order and group run as SQL over them.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    /** Columns and expressions, comma separated ("id, case when a = 1 then b end c"). */
    DataSet select(String fields);

    DataSet select(String... fields);

    /** Rows for which the SQL condition holds. */
    DataSet filter(String condition);

    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String... keys);

    DataSet distinct();

    DataSet top(int n);

    DataSet copy();

    boolean isEmpty();

    @Override
    void close();
}
