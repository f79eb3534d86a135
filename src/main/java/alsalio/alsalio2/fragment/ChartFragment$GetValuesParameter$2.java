package alsalio.alsalio2.fragment;

import android.util.SparseArray;

import alsalio.alsalio2.R;
import alsalio.alsalio2.utils.ErrorMessage;

/**
 * Reports a failed widget request, passing the server result code to the error message.
 */
class ChartFragment$GetValuesParameter$2 implements Runnable {
    final ChartFragment.GetValuesParameter this$1;
    final SparseArray val$result;

    ChartFragment$GetValuesParameter$2(ChartFragment.GetValuesParameter getValuesParameter, SparseArray result) {
        this.this$1 = getValuesParameter;
        this.val$result = result;
    }

    @Override
    public void run() {
        // keyAt(0) assumes the result holds at least one entry; its key is the result code.
        ErrorMessage.showErrorMessage(this.this$1.this$0.activity, Integer.valueOf(this.val$result.keyAt(0)), this.this$1.this$0.getString(R.string.error_get_widgets));
    }
}
