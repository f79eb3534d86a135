/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

import com.highsoft.highcharts.common.HIColor;

import java.util.ArrayList;

/**
 * A series: its name, colour, points ([x, y] or [y] arrays), axis and look.
 */
public class HISeries {
    private String name;
    private HIColor color;
    private ArrayList<Number[]> data;
    private HITooltip tooltip;
    private Number yAxis;
    private Number zIndex;
    private Boolean showInLegend;
    private HIMarker marker;
    private HIEvents events;
    private String zoneAxis;
    private ArrayList<HIZones> zones;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setColor(HIColor color) {
        this.color = color;
    }

    public HIColor getColor() {
        return color;
    }

    public void setData(ArrayList<Number[]> data) {
        this.data = data;
    }

    public ArrayList<Number[]> getData() {
        return data;
    }

    public void setTooltip(HITooltip tooltip) {
        this.tooltip = tooltip;
    }

    public HITooltip getTooltip() {
        return tooltip;
    }

    public void setYAxis(Number yAxis) {
        this.yAxis = yAxis;
    }

    public Number getYAxis() {
        return yAxis;
    }

    public void setZIndex(Number zIndex) {
        this.zIndex = zIndex;
    }

    public Number getZIndex() {
        return zIndex;
    }

    public void setShowInLegend(Boolean showInLegend) {
        this.showInLegend = showInLegend;
    }

    public Boolean getShowInLegend() {
        return showInLegend;
    }

    public void setMarker(HIMarker marker) {
        this.marker = marker;
    }

    public HIMarker getMarker() {
        return marker;
    }

    public void setEvents(HIEvents events) {
        this.events = events;
    }

    public HIEvents getEvents() {
        return events;
    }

    public void setZoneAxis(String zoneAxis) {
        this.zoneAxis = zoneAxis;
    }

    public String getZoneAxis() {
        return zoneAxis;
    }

    public void setZones(ArrayList<HIZones> zones) {
        this.zones = zones;
    }

    public ArrayList<HIZones> getZones() {
        return zones;
    }
}
