// Stand-in for the host platform's AxisType: the kinds of chart axis.
package kd.bos.form.chart;

public enum AxisType {
    value, category, time, log
}
