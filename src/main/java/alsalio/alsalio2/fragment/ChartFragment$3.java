package alsalio.alsalio2.fragment;

import com.highsoft.highcharts.common.hichartsclasses.HIPlotBands;
import com.highsoft.highcharts.common.hichartsclasses.HIXAxis;

import java.util.ArrayList;

/**
 * Removes each listed plot band from the axis, both by id through removePlotBand and from the
 * axis's own plot band list, so the two stay in step.
 */
class ChartFragment$3 implements Runnable {
    final ChartFragment this$0;
    final ArrayList val$plotBandsToRemove;
    final HIXAxis val$xAxis;

    ChartFragment$3(ChartFragment fragment, ArrayList plotBandsToRemove, HIXAxis xAxis) {
        this.this$0 = fragment;
        this.val$plotBandsToRemove = plotBandsToRemove;
        this.val$xAxis = xAxis;
    }

    @Override
    public void run() {
        for (int i = 0; i < this.val$plotBandsToRemove.size(); i++) {
            this.val$xAxis.removePlotBand(((HIPlotBands) this.val$plotBandsToRemove.get(i)).getId());
            // Removing only by id would leave the band object in getPlotBands, where a later
            // redraw could show it again.
            this.val$xAxis.getPlotBands().remove(this.val$plotBandsToRemove.get(i));
        }
    }
}
