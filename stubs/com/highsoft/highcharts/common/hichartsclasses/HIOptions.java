/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

import java.util.ArrayList;

/**
 * All options of one chart, as handed to HIChartView.setOptions.
 */
public class HIOptions {
    private HIChart chart;
    private HIPlotOptions plotOptions;
    private HIExporting exporting;
    private HITitle title;
    private HICredits credits;
    private HILegend legend;
    private HITooltip tooltip;
    private ArrayList<HIXAxis> xAxis;
    private ArrayList<HIYAxis> yAxis;
    private ArrayList<HISeries> series;

    public void setChart(HIChart chart) {
        this.chart = chart;
    }

    public HIChart getChart() {
        return chart;
    }

    public void setPlotOptions(HIPlotOptions plotOptions) {
        this.plotOptions = plotOptions;
    }

    public HIPlotOptions getPlotOptions() {
        return plotOptions;
    }

    public void setExporting(HIExporting exporting) {
        this.exporting = exporting;
    }

    public HIExporting getExporting() {
        return exporting;
    }

    public void setTitle(HITitle title) {
        this.title = title;
    }

    public HITitle getTitle() {
        return title;
    }

    public void setCredits(HICredits credits) {
        this.credits = credits;
    }

    public HICredits getCredits() {
        return credits;
    }

    public void setLegend(HILegend legend) {
        this.legend = legend;
    }

    public HILegend getLegend() {
        return legend;
    }

    public void setTooltip(HITooltip tooltip) {
        this.tooltip = tooltip;
    }

    public HITooltip getTooltip() {
        return tooltip;
    }

    public void setXAxis(ArrayList<HIXAxis> xAxis) {
        this.xAxis = xAxis;
    }

    public ArrayList<HIXAxis> getXAxis() {
        return xAxis;
    }

    public void setYAxis(ArrayList<HIYAxis> yAxis) {
        this.yAxis = yAxis;
    }

    public ArrayList<HIYAxis> getYAxis() {
        return yAxis;
    }

    public void setSeries(ArrayList<HISeries> series) {
        this.series = series;
    }

    public ArrayList<HISeries> getSeries() {
        return series;
    }
}
