package alsalio.alsalio2.fragment;

/**
 * Shows the progress bar above the charts, then validates the alarm.
 */
class ChartFragment$5 implements Runnable {
    final ChartFragment this$0;

    ChartFragment$5(ChartFragment fragment) {
        this.this$0 = fragment;
    }

    @Override
    public void run() {
        this.this$0.progressBar.setVisibility(0);
        // Brought to front so the spinner is not hidden behind the chart views.
        this.this$0.progressBar.bringToFront();
        this.this$0.validateAlarm();
    }
}
