/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.highsoft.highcharts.common.hichartsclasses.HIOptions;

/**
 * A plain view that keeps the chart options it is given. Redrawing only invalidates the view.
 */
public class HIChartView extends View {
    private HIOptions options;

    public HIChartView(Context context) {
        super(context);
    }

    // Used when the view is inflated from a layout
    public HIChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only kept here; the Highcharts view draws the chart from these options.
     */
    public void setOptions(HIOptions options) {
        this.options = options;
    }

    public HIOptions getOptions() {
        return options;
    }

    // Asks the view to be drawn again; the options are not rendered
    public void redraw() {
        invalidate();
    }
}
