// Stand-in for the host platform's BarChart control: axes and series are kept; updateView of the chart is journalled by the view.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import host.Journal;
import kd.bos.form.control.Control;

public class BarChart extends Control {
    private final List<Axis> axes = new ArrayList<>();
    private final List<BarSeries> series = new ArrayList<>();

    public Axis createXAxis(String name, AxisType type) {
        // A chart is drawn anew from its x axis on.
        axes.clear();
        series.clear();
        Axis axis = new Axis(name, type);
        axes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        axes.add(axis);
        return axis;
    }

    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public void setMargin(Position position, String value) {
    }

    public void setShowTooltip(boolean show) {
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        Journal.log("chart " + getKey() + " axes " + axes + " series " + series);
    }
}
