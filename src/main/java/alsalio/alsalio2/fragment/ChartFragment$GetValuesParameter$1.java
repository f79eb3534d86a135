package alsalio.alsalio2.fragment;

/**
 * Runs once values are loaded: applies the final height to both charts, hides the spinner and
 * marks data as loaded.
 */
class ChartFragment$GetValuesParameter$1 implements Runnable {
    final ChartFragment.GetValuesParameter this$1;

    ChartFragment$GetValuesParameter$1(ChartFragment.GetValuesParameter getValuesParameter) {
        this.this$1 = getValuesParameter;
    }

    @Override
    public void run() {
        this.this$1.this$0.mainChart.setHeight(this.this$1.this$0.finalHeight);
        this.this$1.this$0.mainChartView.redraw();
        // Visibility 0 is VISIBLE; only a shown secondary chart gets resized.
        if (this.this$1.this$0.secondaryChartView.getVisibility() == 0) {
            this.this$1.this$0.secondaryChart.setHeight(this.this$1.this$0.finalHeight);
            this.this$1.this$0.secondaryChartView.redraw();
        }
        this.this$1.this$0.progressBar.setVisibility(8);
        // Set last, after both charts are redrawn.
        ChartFragment.isDataLoaded = true;
    }
}
