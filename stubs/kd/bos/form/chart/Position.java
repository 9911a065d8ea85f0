// Stand-in for the host platform's chart Position: the sides of a chart margin.
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
