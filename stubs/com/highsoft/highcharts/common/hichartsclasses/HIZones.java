/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

/**
 * A zone of a series up to a value, with its dash style.
 */
public class HIZones {
    private Number value;
    private String dashStyle;

    public void setValue(Number value) {
        this.value = value;
    }

    public Number getValue() {
        return value;
    }

    public void setDashStyle(String dashStyle) {
        this.dashStyle = dashStyle;
    }

    public String getDashStyle() {
        return dashStyle;
    }
}
