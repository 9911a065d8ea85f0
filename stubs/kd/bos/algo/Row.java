// Stand-in for the host platform's algo Row: one row of a DataSet, read by column name or position.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String name);

    Object get(int index);

    String getString(String name);

    Long getLong(String name);

    Integer getInteger(String name);

    BigDecimal getBigDecimal(String name);

    Boolean getBoolean(String name);

    Date getDate(String name);

    String getString(int index);

    Long getLong(int index);

    Integer getInteger(int index);

    BigDecimal getBigDecimal(int index);
}
