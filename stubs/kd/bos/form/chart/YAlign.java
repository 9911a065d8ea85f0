// Stand-in for the host platform's chart YAlign: vertical legend alignment.
package kd.bos.form.chart;

public enum YAlign {
    top, middle, bottom
}
