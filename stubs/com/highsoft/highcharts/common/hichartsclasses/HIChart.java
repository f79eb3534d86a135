/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

/**
 * Chart-wide settings: series type, zoom, height and events.
 */
public class HIChart {
    private String type;
    private String zoomType;
    private Number height;
    private HIEvents events;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setZoomType(String zoomType) {
        this.zoomType = zoomType;
    }

    public String getZoomType() {
        return zoomType;
    }

    public void setHeight(Number height) {
        this.height = height;
    }

    public Number getHeight() {
        return height;
    }

    public void setEvents(HIEvents events) {
        this.events = events;
    }

    public HIEvents getEvents() {
        return events;
    }
}
