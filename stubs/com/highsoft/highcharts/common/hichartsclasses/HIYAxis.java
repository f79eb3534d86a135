/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

import com.highsoft.highcharts.common.HIColor;

import java.util.ArrayList;

/**
 * A y axis: labels, title, colour, side, range, ticks and plot bands.
 */
public class HIYAxis {
    private HILabels labels;
    private HITitle title;
    private HIColor lineColor;
    private Boolean opposite;
    private Number min;
    private Number max;
    private Number tickInterval;
    private Boolean showEmpty;
    private ArrayList<HIPlotBands> plotBands;

    public void setLabels(HILabels labels) {
        this.labels = labels;
    }

    public HILabels getLabels() {
        return labels;
    }

    public void setTitle(HITitle title) {
        this.title = title;
    }

    public HITitle getTitle() {
        return title;
    }

    public void setLineColor(HIColor lineColor) {
        this.lineColor = lineColor;
    }

    public HIColor getLineColor() {
        return lineColor;
    }

    public void setOpposite(Boolean opposite) {
        this.opposite = opposite;
    }

    public Boolean getOpposite() {
        return opposite;
    }

    public void setMin(Number min) {
        this.min = min;
    }

    public Number getMin() {
        return min;
    }

    public void setMax(Number max) {
        this.max = max;
    }

    public Number getMax() {
        return max;
    }

    public void setTickInterval(Number tickInterval) {
        this.tickInterval = tickInterval;
    }

    public Number getTickInterval() {
        return tickInterval;
    }

    public void setShowEmpty(Boolean showEmpty) {
        this.showEmpty = showEmpty;
    }

    public Boolean getShowEmpty() {
        return showEmpty;
    }

    public void setPlotBands(ArrayList<HIPlotBands> plotBands) {
        this.plotBands = plotBands;
    }

    public ArrayList<HIPlotBands> getPlotBands() {
        return plotBands;
    }
}
