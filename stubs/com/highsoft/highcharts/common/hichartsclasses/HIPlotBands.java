/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

import com.highsoft.highcharts.common.HIColor;

/**
 * A band on an axis between two values, with an id, colour, label and events.
 */
public class HIPlotBands {
    private String id;
    private Number from;
    private Number to;
    private HIColor color;
    private Number zIndex;
    private HILabel label;
    private HIEvents events;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setFrom(Number from) {
        this.from = from;
    }

    public Number getFrom() {
        return from;
    }

    public void setTo(Number to) {
        this.to = to;
    }

    public Number getTo() {
        return to;
    }

    public void setColor(HIColor color) {
        this.color = color;
    }

    public HIColor getColor() {
        return color;
    }

    public void setZIndex(Number zIndex) {
        this.zIndex = zIndex;
    }

    public Number getZIndex() {
        return zIndex;
    }

    public void setLabel(HILabel label) {
        this.label = label;
    }

    public HILabel getLabel() {
        return label;
    }

    public void setEvents(HIEvents events) {
        this.events = events;
    }

    public HIEvents getEvents() {
        return events;
    }
}
