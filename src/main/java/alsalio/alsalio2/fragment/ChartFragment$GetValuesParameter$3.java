package alsalio.alsalio2.fragment;

import alsalio.alsalio2.R;
import alsalio.alsalio2.utils.ErrorMessage;

/**
 * Reports a failed widget request when no result code is available.
 */
class ChartFragment$GetValuesParameter$3 implements Runnable {
    final ChartFragment.GetValuesParameter this$1;

    ChartFragment$GetValuesParameter$3(ChartFragment.GetValuesParameter getValuesParameter) {
        this.this$1 = getValuesParameter;
    }

    @Override
    public void run() {
        // Null code because the request gave no result to read a code from.
        ErrorMessage.showErrorMessage(this.this$1.this$0.activity, null, this.this$1.this$0.getString(R.string.error_get_widgets));
    }
}
