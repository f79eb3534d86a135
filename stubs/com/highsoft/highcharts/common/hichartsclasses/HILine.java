/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

/**
 * A line series.
 */
public class HILine extends HISeries {
    private String step;

    public void setStep(String step) {
        this.step = step;
    }

    public String getStep() {
        return step;
    }
}
