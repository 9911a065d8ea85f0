// Stand-in for the host platform's chart Axis: keeps what the plug-in sets, printed with the chart.
package kd.bos.form.chart;

import java.util.Arrays;

/**
 * Keeps the axis settings and prints them for the journal; min and interval print only when max is
 * set.
 */
public class Axis {
    private final String name;
    private final AxisType type;
    private String[] categorys;
    private Object max;
    private Object min;
    private Object interval;

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = categorys;
    }

    public void setMax(Object max) {
        this.max = max;
    }

    public void setMin(Object min) {
        this.min = min;
    }

    public void setInterval(Object interval) {
        this.interval = interval;
    }

    @Override
    public String toString() {
        return type + (name == null || name.isEmpty() ? "" : " " + name)
            + (categorys == null ? "" : " " + Arrays.toString(categorys))
            + (max == null ? "" : " min=" + min + " max=" + max + " interval=" + interval);
    }
}
