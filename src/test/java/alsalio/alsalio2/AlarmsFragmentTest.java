/*
 * Drives the dashboard's alarms screen under Robolectric and checks both what the screen shows and
 * what the StandIn rule's server recorded for each alarm. Each test starts from openAlarms, which
 * logs in, waits for the dashboard's static alarm count to reach five and opens the alarms menu
 * item. Tests then go through the same helpers: touch turns a row into a tap or long press, type
 * commits a number picker value, shownDialog waits for a newly shown dialog, texts gathers a
 * dialog's visible strings, and lastAction reads the server's newest history entry. Because
 * loading is asynchronous, tests wait on DashboardActivity.totalAlarms or on views through
 * MainLooperWait.until rather than reading them at once.
 */
package alsalio.alsalio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import alsalio.alsalio2.adapter.AlarmAdapter;
import alsalio.alsalio2.alarm.Alarm;
import alsalio.alsalio2.alarm.Alarms;
import alsalio.alsalio2.fragment.AlarmsFragment;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ServerConnection;

/**
 * The alarms screen reached from the dashboard's menu, against the stand-in's seed: ana's open
 * alarms, newest first, are 8 (Cold store), 2 (Fridge room door), 1 (Vaccine fridge), 7 and 3.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsFragmentTest {

    /**
     * Supplies the account used to log in and the server whose alarm records, history and resolve
     * times the assertions read.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Built anew in openAlarms before every test; every helper finds its views through it.
     */
    private DashboardActivity dashboard;

    @Before
    public void openAlarms() throws Exception {
        User user = standIn.enterpriseUser("ana@north.example", "north-2024");
        // The User goes in as the "user" extra, the same key a later test reads back with
        // getSerializableExtra to call the server directly.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("user", user);
        // setup() runs create, start and resume and makes the activity visible, so its options
        // menu exists for clickMenuItem.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // The count is filled asynchronously from the server; waiting for all five open alarms
        // means the dashboard has its alarm data before the alarms screen opens.
        MainLooperWait.until(() -> DashboardActivity.totalAlarms == 5, 10_000);
        shadowOf(dashboard).clickMenuItem(R.id.menu_alarms);
    }

    private RecyclerView shownList() throws InterruptedException {
        // Runs what the menu click, a tab change or a search has posted to the main looper, so the
        // list looked up next is the current screen's.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dashboard.findViewById(R.id.recycler_view);
        // touch picks rows by child index, so the wait holds until the adapter is set and at least
        // one row is laid out.
        MainLooperWait.until(() -> list.getAdapter() != null && list.getChildCount() > 0, 10_000);
        return list;
    }

    /** A finger on the row: a tap, or held for a long press. */
    private static void touch(RecyclerView list, int row, boolean hold) {
        // getChildAt counts laid-out children, not adapter positions; row 0 is the topmost visible
        // row.
        View child = list.getChildAt(row);
        // The centre of the row in the list's coordinates, since a child's getX and getY are
        // relative to its parent.
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        // Both events share this down time, as events of one gesture do; only the up event's own
        // time moves on.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper's clock by a second between down and up lets the gesture detector's
        // delayed long-press message fire, which RecyclerItemClickListener reports as onLongClick.
        if (hold)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the tap posted, such as showing a dialog, before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a value into the picker's own text field, as the keyboard does. */
    private static void type(NumberPicker picker, String value) {
        // The cast relies on the picker's first child being its text field.
        EditText input = (EditText) picker.getChildAt(0);
        // The picker reads typed text into its value when the field loses focus, so focus is
        // gained first and cleared last; setText alone would leave the value unchanged.
        input.requestFocus();
        input.setText(value);
        input.clearFocus();
    }

    private static Dialog shownDialog(Dialog before) throws InterruptedException {
        // The previous dialog stays the latest one until a new one opens, so passing it as before
        // keeps it from ending the wait; with null any showing dialog ends it.
        MainLooperWait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing(), 10_000);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Collects texts depth-first, a view's own text before its children's, in child order;
     * editable fields count too, being TextViews.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private JSONObject lastAction(int alarmId) throws Exception {
        // Takes the last entry of the alarm's history array on the server as the action just sent;
        // an empty history makes getJSONObject(-1) throw JSONException.
        JSONArray history = standIn.server.alarm(alarmId).getJSONArray("history");
        return history.getJSONObject(history.length() - 1);
    }

    @Test
    public void anOpenAlarmIsSolvedWithACommentAndAResolutionTimeAndItsHistoryShowsIt() throws Exception {
        RecyclerView list = shownList();
        // All five open alarms are listed before any is validated.
        assertEquals(5, list.getAdapter().getItemCount());

        // Row 0 is alarm 8, the alarm whose history and resolve time are checked below.
        touch(list, 0, false);
        Dialog validation = shownDialog(null);
        Spinner comments = validation.findViewById(R.id.spinner_comments);
        // The comment choices arrive asynchronously; the wait holds until the spinner has an
        // adapter with more than one entry.
        MainLooperWait.until(() -> comments.getAdapter() != null && comments.getCount() > 1, 10_000);
        // Entry 2 is the choice sent as the comment "Sensor checked on site", as asserted below.
        comments.setSelection(2);
        // Lets the spinner's selection listener run before the dialog is used further.
        shadowOf(Looper.getMainLooper()).idle();
        // Shows the day, hour and minute pickers for the resolution time.
        validation.findViewById(R.id.validate_more_options).performClick();
        // Days are left untouched at 0, so hours 3 and minutes 45 give the resolve array
        // ["0","3","45"].
        type(validation.findViewById(R.id.picker_hours), "3");
        type(validation.findViewById(R.id.picker_minutes), "45");
        validation.findViewById(R.id.btn_alarm_solved).performClick();
        // Solving closes the alarm, so the dashboard's count drops from 5 to 4 once the server has
        // answered.
        MainLooperWait.until(() -> DashboardActivity.totalAlarms == 4, 10_000);

        JSONObject solved = lastAction(8);
        assertEquals("closed", solved.getString("status"));
        assertEquals("Sensor checked on site", solved.getString("comment"));
        // The resolve time is stored as three strings: days, hours, minutes.
        assertEquals("[\"0\",\"3\",\"45\"]", standIn.server.alarm(8).getJSONArray("resolve").toString());
        assertFalse(validation.isShowing());
        // Both the list and the dashboard's counter reflect the closed alarm.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("4", ((TextView) dashboard.findViewById(R.id.total_alarms)).getText().toString());

        // The history tab lists it first; a tap shows its history with the validation.
        ((TabLayout) dashboard.findViewById(R.id.tabLayout)).getTabAt(1).select();
        touch(shownList(), 0, false);
        // The closed validation dialog is passed as before, so only the history dialog ends the
        // wait.
        Dialog history = shownDialog(validation);
        // Lets the history dialog bind its rows before their texts are gathered.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(history.getWindow().getDecorView());
        // shown.toString() as the message prints every gathered text when an assertion fails.
        assertTrue(shown.toString(), shown.contains("Temperature - Cold store"));
        assertTrue(shown.toString(), shown.contains("Solved"));
        assertTrue(shown.toString(), shown.contains("Sensor checked on site"));
        assertTrue(shown.toString(), shown.contains("Ana Silva"));
    }

    @Test
    public void underAnalysisSendsARaisedResolutionTimeAndRefusesAShorterOne() throws Exception {
        // Alarm 8 is to be solved within 45 min: three more hours are given.
        touch(shownList(), 0, false);
        // The pickers start from the alarm's current resolution time, 0 days 0 hours 45 minutes
        // for alarm 8.
        Dialog validation = shownDialog(null);
        ((EditText) validation.findViewById(R.id.comment_alarm_validation)).setText("Waiting for the technician");
        validation.findViewById(R.id.validate_more_options).performClick();
        // Only the hours change, so 0 days, 3 hours and the kept 45 minutes go to the server as
        // ["0","3","45"].
        type(validation.findViewById(R.id.picker_hours), "3");
        validation.findViewById(R.id.btn_alarm_under_analysis).performClick();
        // Under analysis leaves the alarm open and the count unchanged, so the wait is on the
        // dialog closing instead.
        MainLooperWait.until(() -> !validation.isShowing(), 10_000);
        assertEquals("under_analysis", lastAction(8).getString("status"));
        assertEquals("[\"0\",\"3\",\"45\"]", standIn.server.alarm(8).getJSONArray("resolve").toString());

        // Alarm 3 (Delivery truck 7) is to be solved within a day: 5 hours are fewer minutes.
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("truck", true);
        // With the search "truck" only alarm 3 is listed, as row 0.
        touch(shownList(), 0, false);
        // The first dialog is passed as before, so the wait ends only on the new one.
        Dialog shorter = shownDialog(validation);
        ((EditText) shorter.findViewById(R.id.comment_alarm_validation)).setText("Waiting for the technician");
        shorter.findViewById(R.id.validate_more_options).performClick();
        // Alarm 3's current time is 1 day, 1440 minutes; 0 days and 5 hours with 0 minutes is 300
        // minutes, shorter, so the button must refuse it.
        type(shorter.findViewById(R.id.picker_days), "0");
        type(shorter.findViewById(R.id.picker_hours), "5");
        shorter.findViewById(R.id.btn_alarm_under_analysis).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A refused time keeps the dialog open and puts an error on the more-options view,
        // formatted with the current time 1, 0, 0.
        assertTrue(shorter.isShowing());
        assertEquals(dashboard.getString(R.string.alarm_validation_resolution_time_low, "1", "0", "0"),
                ((TextView) shorter.findViewById(R.id.validate_more_options)).getError().toString());
        // The server still holds ["1","0","0"], so nothing was sent.
        assertEquals("[\"1\",\"0\",\"0\"]", standIn.server.alarm(3).getJSONArray("resolve").toString());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aRowBoundAgainToAnAlarmWithoutAnOccurrenceDateShowsNoDateOfTheAlarmBefore() throws Exception {
        // The first row's holder, bound as on scrolling to an alarm whose occurrence date is unknown.
        RecyclerView list = shownList();
        // The shown list's adapter is an AlarmAdapter; getAlarm reads its alarms by position.
        AlarmAdapter adapter = (AlarmAdapter) list.getAdapter();
        // Alarm 1 loses its date, then is bound into the holder of row 0, which already shows a
        // date, so the check is that the old text is replaced by "-".
        adapter.getAlarm(1).setOccurrenceDate(null);
        // bindViewHolder is called through a raw Adapter type because the holder's generic type is
        // not known here, hence the suppressed warnings.
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(0));
        ((RecyclerView.Adapter) adapter).bindViewHolder(row, 1);
        assertEquals("-", ((TextView) row.itemView.findViewById(R.id.alarm_date)).getText().toString());

        // The same in the history of a closed alarm, for an entry without a date.
        ((TabLayout) dashboard.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The first row of the history tab is a closed alarm, whose history is fetched next.
        Alarm closed = ((AlarmAdapter) shownList().getAdapter()).getAlarm(0);
        AtomicReference<SparseArray<Alarms>> reply = new AtomicReference<>();
        // The callback receives a SparseArray keyed by result code; reply::set stores it for the
        // wait below.
        new ServerConnection().getDetailsAlarmClosed(dashboard, (User) dashboard.getIntent().getSerializableExtra("user"),
                closed.getSensorId(), closed.getId(), reply::set);
        MainLooperWait.until(() -> reply.get() != null, 10_000);
        // On success the history sits under the REQUEST_RESULT_OK key.
        Alarms history = reply.get().get(DashboardActivity.REQUEST_RESULT_OK);
        history.getAlarms().get(1).setOccurrenceDate(null);
        // showAlarmHistory builds its list from the altered history, so entry 1 has no date.
        RecyclerView entries = AlarmsFragment.showAlarmHistory(dashboard, closed, history).findViewById(R.id.recycler_alarm_history);
        shadowOf(Looper.getMainLooper()).idle();
        // As above, entry 1 is bound into the holder already showing entry 0.
        RecyclerView.ViewHolder entry = entries.getChildViewHolder(entries.getChildAt(0));
        ((RecyclerView.Adapter) entries.getAdapter()).bindViewHolder(entry, 1);
        assertEquals("-", ((TextView) entry.itemView.findViewById(R.id.alarm_date)).getText().toString());
    }

    @Test
    public void theHistoryTabAndATapOnAnAlarmWithTheServerDownLeaveBothTabsUsable() throws Exception {
        RecyclerView list = shownList();
        // Stopping the server makes both requests fail.
        standIn.server.stop();
        // The history tab and a tap on an open alarm in the same frame: the alarm's details come
        // after the list has gone.
        TabLayout tabs = dashboard.findViewById(R.id.tabLayout);
        // The tab change and the tap are sent without idling the looper between them, so both
        // requests start together.
        tabs.getTabAt(1).select();
        View row = list.getChildAt(0);
        long down = SystemClock.uptimeMillis();
        // Down and up share one time, so the gesture is a tap with no time held; the 10 pixel
        // offset lands inside row 0.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.getX() + 10, row.getY() + 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, row.getX() + 10, row.getY() + 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The progress circle is gone once the failing requests have ended.
        MainLooperWait.until(() -> dashboard.findViewById(R.id.progress_circular).getVisibility() == View.GONE, 10_000);
        // Real time lets work on other threads finish; the idle after it runs what that work
        // posted to the main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // The open alarms' tab takes taps again.
        assertTrue(((ViewGroup) tabs.getChildAt(0)).getChildAt(0).isEnabled());
    }

    @Test
    public void withASearchTextTheRowsShownAreSelectedAndValidatedInBulk() throws Exception {
        // The search view is the action view of the toolbar's search item, reached through the
        // toolbar's menu.
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("fridge", true);
        // The query "fridge" leaves alarms 2 and 1 in the list; alarm 8 is filtered out.
        RecyclerView list = shownList();
        AlarmAdapter adapter = (AlarmAdapter) list.getAdapter();
        assertEquals(2, adapter.getItemCount());

        // A long press ticks the row pressed; select-all ticks the rows shown, not alarm 8 hidden
        // above them in the full list.
        touch(list, 0, true);
        assertTrue(adapter.getAlarm(0).isChecked());
        assertFalse(adapter.getAlarm(1).isChecked());
        // Select all is looked up in the whole window's decor view rather than the dashboard's
        // content.
        dashboard.getWindow().getDecorView().findViewById(R.id.action_select_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.getAlarm(1).isChecked());

        // The bulk validation button opens one dialog for all ticked alarms.
        dashboard.findViewById(R.id.button_alarm_validation).performClick();
        Dialog validation = shownDialog(null);
        ((EditText) validation.findViewById(R.id.comment_alarm_validation)).setText("Door closed, fridge checked");
        validation.findViewById(R.id.btn_alarm_solved).performClick();
        // Both ticked alarms are closed, so the count drops from 5 to 3.
        MainLooperWait.until(() -> DashboardActivity.totalAlarms == 3, 10_000);

        // Each of the two shown alarms gets the same closing status and comment.
        for (int id : new int[] {2, 1}) {
            assertEquals("closed", lastAction(id).getString("status"));
            assertEquals("Door closed, fridge checked", lastAction(id).getString("comment"));
        }
        // Alarm 8, hidden by the search, keeps its open status.
        assertEquals("open", lastAction(8).getString("status"));
        // The search still applies, and both its rows are now closed, so the list empties.
        MainLooperWait.until(() -> adapter.getItemCount() == 0, 10_000);
        assertEquals("3", ((TextView) dashboard.findViewById(R.id.total_alarms)).getText().toString());
    }
}
