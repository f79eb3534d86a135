/*
 * Shows a list of option strings in a ListView-style adapter, each with a checked or unchecked box
 * at its start. The constructor used decides how "checked" is judged. The array form checks a
 * value when it equals the array element at the same index. The string form checks a value when
 * the selected string contains it. getView takes the array branch whenever optionsSelected is
 * non-null.
 */
package alsalio.alsalio2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import alsalio.alsalio2.R;

public class PreferenceAdapter extends BaseAdapter {

    private Context context;
    /**
     * Parallel to values: row i is checked when optionsSelected[i] equals values.get(i), so the
     * array must be at least as long as values.
     */
    private String[] optionsSelected;
    /**
     * Used only when optionsSelected is null, and must then be non-null.
     */
    private String optionSelected;
    private List<String> values;

    public PreferenceAdapter(Context context, String[] optionsSelected, List<String> values){
        this.context = context;
        this.optionsSelected = optionsSelected;
        this.values = values;
    }

    public PreferenceAdapter(Context context, String optionSelected, List<String> values){
        this.context = context;
        this.optionSelected = optionSelected;
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Reuses the recycled row when given one; its drawable is overwritten below in every case.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.layout_preference_adapter, parent, false);
        }
        TextView txt_item = row.findViewById(R.id.preference_item);
        txt_item.setText(values.get(position));
        if(optionsSelected != null){
            if(values.get(position).equals(optionsSelected[position])) {
                txt_item.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.preference_checked),
                        null, null, null);
            } else {
                txt_item.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.preference_unchecked),
                        null, null, null);
            }
        } else {
            // This is a substring test. A selected string of "Mon,Tue" checks the rows "Mon" and
            // "Tue", and also "on".
            if(optionSelected.contains(values.get(position))) {
                txt_item.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.preference_checked),
                        null, null, null);
            } else {
                txt_item.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.preference_unchecked),
                        null, null, null);
            }
        }
        return row;
    }

}
