/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

import com.highsoft.highcharts.core.HIFunction;

/**
 * Event callbacks of a chart, an axis, a series or a plot band.
 */
public class HIEvents {
    private HIFunction setExtremes;
    private HIFunction legendItemClick;
    private HIFunction load;
    private HIFunction click;

    public void setSetExtremes(HIFunction setExtremes) {
        this.setExtremes = setExtremes;
    }

    public HIFunction getSetExtremes() {
        return setExtremes;
    }

    public void setLegendItemClick(HIFunction legendItemClick) {
        this.legendItemClick = legendItemClick;
    }

    public HIFunction getLegendItemClick() {
        return legendItemClick;
    }

    public void setLoad(HIFunction load) {
        this.load = load;
    }

    public HIFunction getLoad() {
        return load;
    }

    public void setClick(HIFunction click) {
        this.click = click;
    }

    public HIFunction getClick() {
        return click;
    }
}
