// Stand-in for the host platform's exporter of report rows: writes a file, returns its location.
package kd.bos.export;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;

public interface IExporter<T> {
    String export(List<T> columns, DynamicObjectCollection data, NumberFormatProvider provider);
}
