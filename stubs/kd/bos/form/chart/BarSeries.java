// Stand-in for the host platform's chart BarSeries: keeps its name, colour and data.
package kd.bos.form.chart;

import java.util.Arrays;

public class BarSeries {
    private final String name;
    private String color;
    private Number[] data;

    public BarSeries(String name) {
        this.name = name;
    }

    public void setBarWidth(String width) {
    }

    public void setLabel(Object label) {
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return name + " " + Arrays.toString(data);
    }
}
