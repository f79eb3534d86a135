package alsalio.alsalio2.fragment;

import com.highsoft.highcharts.common.hichartsclasses.HIXAxis;

import java.util.ArrayList;

import alsalio.alsalio2.parameter.Parameter;

/**
 * Drops one clicked parameter and redraws the error event plot bands for the parameters still
 * selected.
 */
class ChartFragment$4 implements Runnable {
    final ChartFragment this$0;
    final Parameter val$parameterClicked;
    final ArrayList val$parametersClicked;

    ChartFragment$4(ChartFragment fragment, ArrayList parametersClicked, Parameter parameterClicked) {
        this.this$0 = fragment;
        this.val$parametersClicked = parametersClicked;
        this.val$parameterClicked = parameterClicked;
    }

    @Override
    public void run() {
        // Removes by id, so the list is matched on the parameter's id value rather than on the
        // Parameter object.
        this.val$parametersClicked.remove(this.val$parameterClicked.getId());
        this.this$0.drawPlotBandsWithErrorEvents(this.this$0.errorEventsList, (HIXAxis) this.this$0.mainChartOptions.getXAxis().get(0), this.val$parametersClicked);
    }
}
