/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

/**
 * Where an element is placed.
 */
public class HIAlignObject {
    private String align;
    private String verticalAlign;

    public void setAlign(String align) {
        this.align = align;
    }

    public String getAlign() {
        return align;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }
}
