package alsalio.alsalio2.fragment;

class ChartFragment$6 implements Runnable {
    final ChartFragment this$0;

    ChartFragment$6(ChartFragment fragment) {
        this.this$0 = fragment;
    }

    @Override
    public void run() {
        this.this$0.mainChartView.redraw();
        // Visibility 8 is GONE; a hidden secondary chart is not redrawn.
        if (this.this$0.secondaryChartView.getVisibility() != 8) {
            this.this$0.secondaryChartView.redraw();
        }
    }
}
