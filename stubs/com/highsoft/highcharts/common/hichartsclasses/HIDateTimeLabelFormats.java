/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

/**
 * Date formats of a datetime axis, by unit.
 */
public class HIDateTimeLabelFormats {
    private HIHour hour;

    public void setHour(HIHour hour) {
        this.hour = hour;
    }

    public HIHour getHour() {
        return hour;
    }
}
