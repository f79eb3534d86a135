/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

import java.util.ArrayList;

/**
 * The x axis: type, ticks, date label formats, categories, range, plot bands and events.
 */
public class HIXAxis {
    private String type;
    private Number tickPixelInterval;
    private Number tickInterval;
    private HIDateTimeLabelFormats dateTimeLabelFormats;
    private Number offset;
    private HIEvents events;
    private ArrayList<String> categories;
    private Number min;
    private Number max;
    private ArrayList<HIPlotBands> plotBands;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setTickPixelInterval(Number tickPixelInterval) {
        this.tickPixelInterval = tickPixelInterval;
    }

    public Number getTickPixelInterval() {
        return tickPixelInterval;
    }

    public void setTickInterval(Number tickInterval) {
        this.tickInterval = tickInterval;
    }

    public Number getTickInterval() {
        return tickInterval;
    }

    public void setDateTimeLabelFormats(HIDateTimeLabelFormats dateTimeLabelFormats) {
        this.dateTimeLabelFormats = dateTimeLabelFormats;
    }

    public HIDateTimeLabelFormats getDateTimeLabelFormats() {
        return dateTimeLabelFormats;
    }

    public void setOffset(Number offset) {
        this.offset = offset;
    }

    public Number getOffset() {
        return offset;
    }

    public void setEvents(HIEvents events) {
        this.events = events;
    }

    public HIEvents getEvents() {
        return events;
    }

    public void setCategories(ArrayList<String> categories) {
        this.categories = categories;
    }

    public ArrayList<String> getCategories() {
        return categories;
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

    public void setPlotBands(ArrayList<HIPlotBands> plotBands) {
        this.plotBands = plotBands;
    }

    public ArrayList<HIPlotBands> getPlotBands() {
        return plotBands;
    }

    /**
     * Adds a band to the drawn chart. The stand-in draws no chart, so there is nothing to add
     * it to; the band list of these options is left to the caller (getPlotBands()).
     */
    public void addPlotBand(HIPlotBands plotBand) {
    }

    /**
     * Removes the band with this id from the drawn chart. The stand-in draws no chart, so there
     * is nothing to remove it from; the band list of these options is left to the caller
     * (getPlotBands()).
     */
    public void removePlotBand(String id) {
    }
}
