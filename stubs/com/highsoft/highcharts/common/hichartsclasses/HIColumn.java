/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

/**
 * A column series.
 */
public class HIColumn extends HISeries {
    private String stacking;

    public void setStacking(String stacking) {
        this.stacking = stacking;
    }

    public String getStacking() {
        return stacking;
    }
}
