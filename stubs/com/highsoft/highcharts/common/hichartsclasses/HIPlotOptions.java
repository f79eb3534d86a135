/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

/**
 * Options shared by all series of a type, or by all series.
 */
public class HIPlotOptions {
    private HIColumn column;
    private HILine line;
    private HISeries series;

    public void setColumn(HIColumn column) {
        this.column = column;
    }

    public HIColumn getColumn() {
        return column;
    }

    public void setLine(HILine line) {
        this.line = line;
    }

    public HILine getLine() {
        return line;
    }

    public void setSeries(HISeries series) {
        this.series = series;
    }

    public HISeries getSeries() {
        return series;
    }
}
