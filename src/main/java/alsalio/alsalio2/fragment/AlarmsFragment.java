/*
 * Shows a user's alarms in a list, either open alarms (tab 0) or closed-alarm history (tab 1),
 * loaded from the server with the user, sort order, search text and tab taken from the fragment
 * arguments. While the list loads, manageClicksOnTabs disables the other tab, and getAlarms
 * enables all tabs again once any reply has been handled. Tapping an open alarm fetches its
 * details and opens a validation alert, while tapping a history row fetches that alarm's closed
 * records and shows them in a dialog. A long press on an open alarm starts a contextual action
 * mode for ticking up to 20 alarms and validating them together through the validation button.
 * When that mode ends, its callback clears every tick and hides the button.
 */
package alsalio.alsalio2.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.text.MessageFormat;

import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.account.AuditAuthentication;
import alsalio.alsalio2.adapter.AlarmAdapter;
import alsalio.alsalio2.adapter.AlarmHistoryAdapter;
import alsalio.alsalio2.alarm.Alarm;
import alsalio.alsalio2.alarm.AlarmState;
import alsalio.alsalio2.alarm.Alarms;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.AlarmValidation;
import alsalio.alsalio2.utils.ErrorMessage;
import alsalio.alsalio2.utils.RecyclerItemClickListener;
import alsalio.alsalio2.utils.ServerConnection;

import static android.util.TypedValue.COMPLEX_UNIT_PX;
import static alsalio.alsalio2.DashboardActivity.REQUEST_RESULT_OK;

public class AlarmsFragment extends Fragment  {

    /**
     * Tab bar owned by the hosting activity, not by this fragment's layout; manageClicksOnTabs
     * enables and disables its tab views directly.
     */
    private TabLayout tabLayout;
    private FrameLayout frameLayout;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Set in getAlarms only when a non-empty list arrives; the click handlers and the action mode
     * read rows through it, so row positions refer to its filtered rows.
     */
    private AlarmAdapter adapter;

    /**
     * Built in code rather than inflated, then added to frameLayout to show a hint when there is
     * no network or no alarms to list.
     */
    private TextView txt_error;
    /**
     * Found in the hosting activity and handed to AlarmValidation.createValidationAlert with every
     * single or bulk validation.
     */
    private TextView txt_totalAlarms;

    /**
     * Last closed-alarm history dialog opened from this list; onPause dismisses it if it is still
     * showing.
     */
    private Dialog dialog;
    /**
     * Shown when selection mode starts and hidden in onDestroyActionMode; a long press reads its
     * GONE state to decide whether to start a new action mode.
     */
    private Button btn_validation;

    /**
     * False until the first server reply for this view is handled; manageClicksOnTabs reads it to
     * choose between locking the other tab and enabling all tabs.
     */
    private boolean isAlarmsLoaded;

    /**
     * Search text used to filter the adapter every time the list is built or refreshed after a
     * validation.
     */
    private String textSearch;
    private String alarmsSort;
    private User user;
    /**
     * 0 means open alarms and 1 closed-alarm history; any other value falls to the default branch
     * of the tap handler, where a tap does nothing.
     */
    private int tabSelected;
    /**
     * Read from the arguments; when false, no request is made and only the no-network hint is
     * shown.
     */
    private boolean networkStatus;
    private ServerConnection serverConnection = new ServerConnection();
    /**
     * Full list behind the adapter, replaced by each non-empty server result; selection state
     * lives on its Alarm objects through isChecked.
     */
    private Alarms alarms = new Alarms();
    private int currentPage = 1;


    // multiple selection
    private boolean isSeveralSelected = false;
    /**
     * Counts alarms ticked in selection mode (long press, taps, select-all); tap handling uses it
     * to hold the selection at 20 and it is reset when the action mode ends.
     */
    private int totalAlarmsChecked = 0;
    /**
     * Non-null while selection mode is running; onDestroyActionMode sets it back to null, and
     * onDestroy finishes the mode if it is still open.
     */
    private ActionMode mActionMode;
    /**
     * Toggled by the select-all menu item, true after ticking and false after clearing, so each
     * press does the opposite of the one before.
     */
    private boolean isAlarmsSelected = false;

    public AlarmsFragment() {
        // Required empty public constructor
    }

    /**
     * Looks up the activity-owned views and locks the tabs before inflating the layout, then reads
     * the arguments, and only after that loads alarms or shows the no-network hint, since
     * getAlarms needs user, tab and sort order already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getActivity() instanceof DashboardActivity) {
            txt_totalAlarms = getActivity().findViewById(R.id.total_alarms);
            tabLayout = getActivity().findViewById(R.id.tabLayout);
        }
        // Reset on each view creation, so the tab that is not selected stays locked until this
        // load finishes.
        isAlarmsLoaded = false;
        manageClicksOnTabs();
        View view = inflater.inflate(R.layout.fragment_dashboard,container, false);
        frameLayout = view.findViewById(R.id.dashboard_layout);
        progressBar = view.findViewById(R.id.progress_circular);
        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        btn_validation = view.findViewById(R.id.button_alarm_validation);

        // Without arguments networkStatus stays false, so the no-network hint is shown and nothing
        // is requested.
        if (getArguments() != null) {
            user = (User) getArguments().getSerializable("user");
            textSearch = getArguments().getString("textSearch");
            alarmsSort = getArguments().getString("order");
            tabSelected = getArguments().getInt("tabSelected");
            networkStatus = getArguments().getBoolean("networkStatus");
        }

        // The hint label gets the app text colour and size only while an activity is attached;
        // getDimension returns pixels, which is why the pixel unit is used.
        txt_error = new TextView(getActivity());
        if (getActivity() != null) {
            txt_error.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorText));
            txt_error.setTextSize(COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.text_size));
        }
        txt_error.setGravity(Gravity.CENTER);

        if (networkStatus) {
            getAlarms();
        } else {
            txt_error.setHint(R.string.error_no_network);
            // addView throws if txt_error already has a parent; the exception is caught and
            // printed so view creation carries on.
            try {
                frameLayout.addView(txt_error);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Nothing is loaded offline, so the spinner is hidden at once.
            progressBar.setVisibility(View.GONE);
        }

        /*
         * On item click open open alarms or close alarms history
         */
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    // The position is a row of the adapter's filtered list, so the Alarm is taken
                    // from the adapter rather than indexed into alarms.
                    @Override public void onItemClick(View itemView, int position) {
                        final Alarm alarm = adapter.getAlarm(position);

                        switch (tabSelected) {
                            // On the open tab a tap either opens the details and validation flow
                            // or, in selection mode, toggles the tick; for example, with 20
                            // ticked, tapping an unticked alarm only shows the limit toast, while
                            // tapping a ticked one unticks it and drops the count to 19.
                            case 0:
                                if (!isSeveralSelected)
                                    getAlarmDetails(alarm);
                                else {
                                    // Add or Remove Alarm from the selection list
                                    if (alarm.isChecked()){
                                        alarm.setChecked(false);
                                        totalAlarmsChecked --;
                                    } else if (totalAlarmsChecked < 20) {
                                        alarm.setChecked(true);
                                        totalAlarmsChecked ++;
                                    }
                                    else {
                                        Toast.makeText(getActivity(), getString(R.string.alarm_validation_limit),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    // Redraws every row so the check marks follow the model after
                                    // any toggle, including a refused one.
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            // On the history tab a tap requests that alarm's closed records by
                            // sensor id and alarm id, showing the spinner until the reply is
                            // handled.
                            case 1:
                                if (getActivity()!= null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    serverConnection.getDetailsAlarmClosed(getActivity(), user,
                                            alarm.getSensorId(), alarm.getId(), result -> {

                                                // A reply that comes after the user left the screen
                                                // has no activity to show it in.
                                                if (getActivity() == null)
                                                    return;

                                                // Stays null when no result came back, so the error
                                                // message is shown without a code.
                                                Integer errorCode = null;

                                                // Success means a non-null result whose first key is
                                                // REQUEST_RESULT_OK; the payload is read from that
                                                // key, and any other result goes to the error
                                                // branch.
                                                if (result != null && result.keyAt(0) == REQUEST_RESULT_OK){
                                                    if (result.keyAt(0) == REQUEST_RESULT_OK) {
                                                        final Alarms alarmClosedDetails = result.get(REQUEST_RESULT_OK);

                                                        // An empty history is reported with the same error
                                                        // text as a failed request.
                                                        if (!alarmClosedDetails.getAlarms().isEmpty()) {

                                                            // Kept in the field so onPause can dismiss the
                                                            // dialog when the fragment pauses.
                                                            dialog = showAlarmHistory(getActivity(), alarm, alarmClosedDetails);

                                                        }
                                                        else {
                                                            ErrorMessage.showErrorMessage(getActivity(), null, getString(R.string.error_get_widgets));
                                                        }

                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                }
                                                else {
                                                    if (result != null)
                                                        errorCode = result.keyAt(0);

                                                    ErrorMessage.showErrorMessage(getActivity(), errorCode, getString(R.string.error_get_widgets));
                                                    progressBar.setVisibility(View.GONE);
                                                }

                                            });
                                }
                                break;
                                default:
                                    break;
                        }

                    }

                    // A long press acts only on the open tab; on the history tab it does nothing.
                    @Override public void onLongClick(View view, int position) {

                        // The position is a row of the adapter's filtered list, as in onItemClick.
                        final Alarm alarm = adapter.getAlarm(position);
                            if (tabSelected == 0) {
                                // A long press on an open alarm starts selection mode and ticks
                                // that alarm, unless it is ticked already or 20 are.
                                isSeveralSelected = true;
                                if (!alarm.isChecked() && totalAlarmsChecked < 20) {
                                    alarm.setChecked(true);
                                    totalAlarmsChecked++;
                                }
                                adapter.notifyDataSetChanged();

                                // The button's visibility serves as the flag, so a further long
                                // press while selection mode runs starts no second action mode.
                                if (getActivity() != null && btn_validation.getVisibility() == View.GONE) {
                                    mActionMode = getActivity().startActionMode(actionModeCallback);
                                    btn_validation.setVisibility(View.VISIBLE);
                                }

                                // The listener is set again on each long press, replacing the
                                // previous one; it reads the current ticks only when the button is
                                // pressed.
                                btn_validation.setOnClickListener(v -> {

                                    // Collects the alarms whose isChecked is set; the size picks
                                    // the path: several go to bulk validation, exactly one to the
                                    // single-alarm details flow, none to a toast.
                                    Alarms alarmsTemp = alarms.getAlarmsSelected();
                                    if (alarmsTemp.getAlarms().size() > 1) {
                                        // Above 20 the user is warned, then each ticked alarm at
                                        // index 20 or later of the full list is unticked and
                                        // removed from alarmsTemp; for example, with alarms 0 to
                                        // 24 all ticked, alarms 20 to 24 are dropped and 20
                                        // remain.
                                        if (alarmsTemp.getAlarms().size() > 20){
                                            Toast.makeText(getActivity(), getString(R.string.break_line,
                                                    getString(R.string.alarm_validation_limit), getString(R.string.alarm_validation_bulk_selection)),
                                                    Toast.LENGTH_SHORT).show();

                                            for (int j = 20; j < alarms.getAlarms().size(); j++) {
                                                if (alarms.getAlarms().get(j).isChecked()) {
                                                    alarmsTemp.getAlarms().remove(alarms.getAlarms().get(j));
                                                    alarms.getAlarms().get(j).setChecked(false);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                        // With audit active the password must be confirmed before
                                        // the validation alert opens; a failed confirmation does
                                        // nothing further here.
                                        if (user.isAuditActive()) {
                                            AuditAuthentication.confirmPassword(getActivity(), authenticated -> {
                                                if (authenticated) {
                                                    AlarmValidation.createValidationAlert(getActivity(), user, null,
                                                            alarmsTemp, txt_totalAlarms, result -> {
                                                                // On success the list is updated through
                                                                // AlarmValidation.updateAlarmsList, the number
                                                                // validated is shown, the adapter is filtered again
                                                                // with the current search text, and the action mode
                                                                // ends, which clears any remaining ticks.
                                                                if (result != null && result.keyAt(0) == REQUEST_RESULT_OK) {
                                                                    AlarmValidation.updateAlarmsList(alarms);

                                                                    // Fills the selection size into the placeholder of
                                                                    // the localized message text.
                                                                    String message = MessageFormat.format(getResources().getText(R.string.alarm_validation_several_updated).toString(),
                                                                            alarmsTemp.getAlarms().size());
                                                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                                                                    adapter.getFilter().filter(textSearch);

                                                                    mActionMode.finish();
                                                                } else if (!alarmsTemp.getAlarms().isEmpty()) {

                                                                    for (Alarm selectedAlarm : alarmsTemp.getAlarms()) {
                                                                        selectedAlarm.setChecked(false);
                                                                    }
                                                                    adapter.notifyDataSetChanged();

                                                                    mActionMode.finish();
                                                                }
                                                            });
                                                }
                                            });
                                        }
                                        else {
                                            // Same bulk validation as the audited path above,
                                            // without the password step.
                                            AlarmValidation.createValidationAlert(getActivity(), user, null,
                                                    alarmsTemp, txt_totalAlarms,result -> {
                                                        if (result != null && result.keyAt(0) == REQUEST_RESULT_OK){
                                                            AlarmValidation.updateAlarmsList(alarms);

                                                            String message = MessageFormat.format(getResources().getText(R.string.alarm_validation_several_updated).toString(),
                                                                    alarmsTemp.getAlarms().size());
                                                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                                                            adapter.getFilter().filter(textSearch);

                                                            mActionMode.finish();
                                                        }
                                                        else if (!alarmsTemp.getAlarms().isEmpty()){

                                                            for (Alarm selectedAlarm : alarmsTemp.getAlarms()) {
                                                                selectedAlarm.setChecked(false);
                                                            }
                                                            adapter.notifyDataSetChanged();

                                                            mActionMode.finish();
                                                        }
                                                    });
                                        }


                                    }
                                    else if (alarmsTemp.getAlarms().size() == 1) {
                                        // A single selection follows the same path as a plain tap,
                                        // using the list's own Alarm object found by id.
                                        final Alarm alarmById = alarms.getAlarmById(alarmsTemp.getAlarms().get(0).getId());

                                        getAlarmDetails(alarmById);
                                    }
                                    else {
                                        Toast.makeText(getActivity(), getString(R.string.alarm_validation_empty), Toast.LENGTH_SHORT).show();
                                    }


                                });
                            }

                    }

        }));

        return view;
    }

    /**
     * Get all alarms list
     * Update the recyclerView
     */
    private void getAlarms() {
        serverConnection.getAlarmsListByDates(getActivity(), user, tabSelected, alarmsSort, result -> {

            if (result != null) {
                if (result.keyAt(0) == REQUEST_RESULT_OK) {
                    final Alarms alarmsTemp = result.get(REQUEST_RESULT_OK);

                    if (!alarmsTemp.getAlarms().isEmpty()) {
                        // Adapter and selection handlers both work on this same list of Alarm
                        // objects, so ticks set through one are seen by the other.
                        alarms = alarmsTemp;
                        // Fill the recyclerView
                        adapter = new AlarmAdapter(getActivity(), alarms, tabSelected);
                        recyclerView.setAdapter(adapter);
                        adapter.getFilter().filter(textSearch);
                        adapter.notifyDataSetChanged();
                    } else {

                        if (tabSelected == 0) {
                            txt_error.setHint(R.string.empty_open_alarms_list);
                        } else {
                            txt_error.setHint(R.string.empty_history_alarms_list);
                        }


                        // As in onCreateView, a hint that is already attached makes addView throw;
                        // the error is logged and the screen stays as it is.
                        try {
                            frameLayout.addView(txt_error);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i("Error", "There aren't alarms");
                        }
                    }
                } else if (getActivity() != null) {
                    // A failing status code gets an error message only while an activity is
                    // attached, and no hint is added in this case.
                    ErrorMessage.showErrorMessage(getActivity(), result.keyAt(0), getString(R.string.error_get_widgets));
                }
            } else {
                if (tabSelected == 0)
                    txt_error.setHint(R.string.empty_open_alarms_list);
                else {
                    txt_error.setHint(R.string.empty_history_alarms_list);
                }
                try {
                    frameLayout.addView(txt_error);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("Error","It was not possible get alarms list");
                }
            }
            // Tabs are enabled again once any response, a null one included, has been handled.
            isAlarmsLoaded = true;
            manageClicksOnTabs();
            progressBar.setVisibility(View.GONE);
        });
    }

    /**
     * Force user to wait for alarms to be displayed before changing the tab
     */
    private void manageClicksOnTabs() {

        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabSize = vg.getChildCount();
        if (!isAlarmsLoaded) {

            int indexSelected =  tabLayout.getSelectedTabPosition() == 0 ? 1 : 0;

            for (int i = 0; i < tabSize; i++) {
                ViewGroup tab = (ViewGroup) vg.getChildAt(i);
                if (i == indexSelected) {
                    tab.setEnabled(false);
                }
            }
        } else {
            for (int i = 0; i < tabSize; i++) {
                ViewGroup tab = (ViewGroup) vg.getChildAt(i);
                tab.setEnabled(true);
            }
        }
    }

    /**
     * @param alarm; An alarm to close.
     * Get more details for an Alarm
     */
    private void getAlarmDetails(final Alarm alarm) {
        progressBar.setVisibility(View.VISIBLE);
        serverConnection.getAlarmDetails(getActivity(), user, alarm, result -> {

            // A reply that comes after the user left the screen has no activity to show it in.
            if (getActivity() == null)
                return;

            if (result != null && result.keyAt(0) == REQUEST_RESULT_OK) {
                final Alarm alarmDetail = result.get(REQUEST_RESULT_OK);
                // Fields are copied onto the existing object rather than replacing it, so the list
                // and the adapter keep the same reference.
                alarm.getParameter().setColorAlarmStatus(alarmDetail.getParameter().getColorAlarmStatus());
                alarm.getParameter().setLastValue(alarmDetail.getParameter().getLastValue());
                alarm.getParameter().setLastDate(alarmDetail.getParameter().getLastDate());
                alarm.getParameter().setLastErrorEvent(alarmDetail.getParameter().getLastErrorEvent());
                alarm.setResolutionTime(alarmDetail.getResolutionTime());
                alarm.setValue(alarmDetail.getValue());
                alarm.setOccurrenceDate(alarmDetail.getOccurrenceDate());
                alarm.setAlarmColor(alarmDetail.getAlarmColor());

                // The under-alarm flag is set when the detail reports it and left unchanged
                // otherwise.
                if (alarmDetail.getParameter().isUnderAlarm()){
                    alarm.getParameter().setUnderAlarm(true);
                }

                // With audit active, a failed password confirmation shows an error toast instead
                // of the alert.
                if (user.isAuditActive()){
                    AuditAuthentication.confirmPassword(getActivity(), authenticated -> {
                        if (authenticated){
                            AlarmValidation.createValidationAlert(getActivity(), user, alarm, null, txt_totalAlarms, validationResult -> {

                                if (validationResult != null && validationResult.keyAt(0) == REQUEST_RESULT_OK){
                                    AlarmState alarmState = validationResult.get(REQUEST_RESULT_OK).getStatus();
                                    // Closed alarms are removed from the list; filtering it again makes the rows
                                    // shown follow
                                    if (alarmState == AlarmState.closed)
                                        alarms.getAlarms().remove(alarm);

                                    // Runs after every successful validation, whether or not the
                                    // alarm was closed.
                                    adapter.getFilter().filter(textSearch);
                                    Toast.makeText(getActivity(), R.string.alarm_validation_updated,
                                            Toast.LENGTH_SHORT).show();
                                }

                            });
                        }
                        else
                            Toast.makeText(getActivity(), R.string.error_get_widgets, Toast.LENGTH_SHORT).show();
                    });
                }
                else {
                    AlarmValidation.createValidationAlert(getActivity(), user, alarm, null, txt_totalAlarms, validationResult -> {

                        if (validationResult != null && validationResult.keyAt(0) == REQUEST_RESULT_OK){
                            AlarmState alarmState = validationResult.get(REQUEST_RESULT_OK).getStatus();
                            // Closed alarms are removed from the list; filtering it again makes the rows
                            // shown follow
                            if (alarmState == AlarmState.closed)
                                alarms.getAlarms().remove(alarm);

                            adapter.getFilter().filter(textSearch);
                            Toast.makeText(getActivity(), R.string.alarm_validation_updated,
                                    Toast.LENGTH_SHORT).show();
                        }

                    });
                }


            } else {
                // A null result gives no error code; otherwise the first key is passed as the
                // code.
                Integer errorCode = null;
                if (result != null)
                    errorCode = result.keyAt(0);

                ErrorMessage.showErrorMessage(getActivity(), errorCode, getString(R.string.error_get_widgets));
            }
            // The spinner is hidden on both the success and the error path once the reply has been
            // handled.
            progressBar.setVisibility(View.GONE);
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mActionMode != null) {
            mActionMode.finish();
            if (getActivity() != null) {
                final ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.show();
                }
            }
            mActionMode = null;
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }


    /**
     * Drives selection mode: creates the select-all menu, hides the support action bar while the
     * mode is shown, toggles select-all, and on exit clears all selection state and ticks.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_select_all, menu);
            mode.setTitle(getString(R.string.alarm_validation_check_several_as_read));
            // Returning true lets the action mode start.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (getActivity() != null) {
                final ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.hide();
                }
            }
            // Returns false because the menu itself is not changed here; hiding the bar is the
            // only effect.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each press flips between ticking and clearing, and the icon shows the state reached
            // after the press.
            if (item.getItemId() == R.id.action_select_all) {
                if (getActivity() != null) {
                    Drawable icon = ContextCompat.getDrawable(getActivity(), android.R.drawable.checkbox_on_background);
                    boolean isChecked = true;
                    if (isAlarmsSelected) {
                        icon = ContextCompat.getDrawable(getActivity(), android.R.drawable.checkbox_off_background);
                        totalAlarmsChecked = 0;
                        isAlarmsSelected = false;
                        isChecked = false;
                    } else {
                        isAlarmsSelected = true;
                    }

                    item.setIcon(icon);

                    // Counts adapter rows, which are the filtered rows, not every alarm in the
                    // list.
                    int totalAlarms = adapter.getItemCount();

                    // Select-all ticks only the first 20 rows shown (the filtered list) and
                    // unticks the rest; with 25 rows, 0 to 19 are ticked and 20 to 24 cleared.
                    if (isAlarmsSelected && adapter.getItemCount() > 20 ) {
                        Toast.makeText(getActivity(), getString(R.string.break_line, getString(R.string.alarm_validation_limit),
                                getString(R.string.alarm_validation_bulk_selection)), Toast.LENGTH_SHORT).show();

                        totalAlarms = 20;

                        for (int j = 20; j < adapter.getItemCount(); j++) {
                            if (adapter.getAlarm(j).isChecked()) {
                                adapter.getAlarm(j).setChecked(false);
                            }
                        }
                    }

                    // Rows from 0 to totalAlarms minus 1 get the new state, so clearing unticks
                    // every shown row.
                    for (int i = 0; i < totalAlarms; i++) {
                        adapter.getAlarm(i).setChecked(isChecked);
                    }
                    // Taps after select-all count from the rows it ticked.
                    totalAlarmsChecked = isChecked ? totalAlarms : 0;
                    adapter.notifyDataSetChanged();

                }
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (getActivity() != null) {
                final ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.show();
                }
            }
            isSeveralSelected = false;
            totalAlarmsChecked = 0;
            mActionMode = null;
            for (int i = 0; i < alarms.getAlarms().size(); i++){
                if (alarms.getAlarms().get(i).isChecked())
                    alarms.getAlarms().get(i).setChecked(false);
            }
            adapter.notifyDataSetChanged();
            btn_validation.setVisibility(View.GONE);
        }
    };

    /**
     * Shows the history dialog of a closed alarm, from the alarms list or from a notification.
     */
    public static Dialog showAlarmHistory(Activity activity, Alarm alarm, Alarms alarmClosedDetails) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alarm_history);

        ImageView dismiss = dialog.findViewById(R.id.dismiss_alarm_dialog);
        TextView txt_sensor_location = dialog.findViewById(R.id.sensor_local_alarm);
        RecyclerView recyclerAlarm = dialog.findViewById(R.id.recycler_alarm_history);

        LinearLayoutManager layoutAlarm = new LinearLayoutManager(activity);
        recyclerAlarm.setLayoutManager(layoutAlarm);

        txt_sensor_location.setText(activity.getString(R.string.dashboard_sensor_location,
                alarm.getParameter().getName(), alarm.getRoomName()));

        AlarmHistoryAdapter alarmHistoryAdapter = new AlarmHistoryAdapter(activity,
                alarmClosedDetails, alarm.getParameter().getUnit());
        recyclerAlarm.setAdapter(alarmHistoryAdapter);

        dismiss.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
        // The window is resized after show(), to full width and to the height of its content.
        if (dialog.getWindow()!= null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
}
