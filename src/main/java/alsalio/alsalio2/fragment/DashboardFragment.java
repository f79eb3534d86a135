/*
 * Shows the user's dashboard widgets as a grid that fills page by page and updates live.
 * onCreateView reads the user, tab and network flag from the arguments, registers with
 * GlobalEventBus and asks ServerConnection for page 1. onWidgets keeps the returned Favorites and
 * builds the grid, or shows a hint or an error. On tab 0 the grid's scroll listener appends later
 * pages, and every scroll re-subscribes the live-update channel to the sensors of visible items.
 * onAutoUpdate writes incoming values into matching favorites on the main thread, and onDestroy
 * removes the listener and drops the channels.
 */
package alsalio.alsalio2.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.adapter.DashboardAdapter;
import alsalio.alsalio2.autoUpdate.AutoUpdateListener;
import alsalio.alsalio2.autoUpdate.AutoUpdateService;
import alsalio.alsalio2.autoUpdate.GlobalEventBus;
import alsalio.alsalio2.autoUpdate.MessageAutoUpdate;
import alsalio.alsalio2.favorite.Favorite;
import alsalio.alsalio2.favorite.Favorites;
import alsalio.alsalio2.parameter.ParameterType;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ErrorMessage;
import alsalio.alsalio2.utils.ServerConnection;

public class DashboardFragment extends Fragment implements AutoUpdateListener {

    /**
     * Rebuilt on every drawGridView call and refreshed after each page or live update.
     */
    private DashboardAdapter dashboardAdapter;
    /**
     * Null until a page arrives with an OK code; later pages are appended to its list rather than
     * replacing it.
     */
    private Favorites favorites;
    private FrameLayout frameLayout;
    /**
     * True asks the server only for favourites; onCreateView clears it on tab 1 so all widgets are
     * requested.
     */
    private boolean isFavorites = true;
    /**
     * Read from the arguments. When false no request is made, and setInfoMessage falls back to the
     * no-network hint.
     */
    private boolean networkStatus;
    /**
     * One-based number of the last page requested, raised by the scroll listener when the end of
     * the grid is reached.
     */
    private int currentPage = 1;
    /**
     * Set while the next page is on its way, so reaching the end again before it arrives asks for
     * no further page.
     */
    private boolean isPageLoading;
    private RecyclerView recyclerView;
    private ServerConnection serverConnection = new ServerConnection();
    /**
     * Tab 0 keeps favourites-only requests and is the only tab that loads further pages; it also
     * chooses the empty-list hint.
     */
    private int tabSelected;
    private User user;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments the user stays null, the tab 0 and the network flag false, so the
        // no-network hint is shown and nothing is requested.
        if (getArguments() != null) {
            this.user = (User) getArguments().getSerializable("user");
            this.tabSelected = getArguments().getInt("tabSelected");
            this.networkStatus = getArguments().getBoolean("networkStatus");
        }

        // Registered before any data exists; onAutoUpdate ignores messages until favorites is set,
        // and onDestroy removes it again.
        GlobalEventBus.addListener(this);

        final View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        this.frameLayout = view.findViewById(R.id.dashboard_layout);
        final ProgressBar progressBar = this.frameLayout.findViewById(R.id.progress_circular);
        // Stays visible until onWidgets or the offline branch below hides it.
        progressBar.setVisibility(View.VISIBLE);
        this.recyclerView = view.findViewById(R.id.recycler_view);
        // Without an activity nothing is requested; without network the no-network hint shows.
        if (getActivity() != null) {
            if (this.networkStatus) {
                //On the second tab, request all widgets instead of only the favorites
                if (tabSelected == 1) {
                    isFavorites = false;
                }
                // The inflated view goes to the callback so the grid can be sized from that view's
                // current configuration.
                serverConnection.getWidgets(getActivity(), user, isFavorites, currentPage, result -> onWidgets(result, view, progressBar));
            } else {
                setInfoMessage();
                progressBar.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The grid is only rebuilt once a non-empty list exists; otherwise the hint already shown
        // stays.
        if (this.favorites != null && !this.favorites.getFavorites().isEmpty()) {
            drawGridView(newConfig);
        }
    }

    private void drawGridView(Configuration newConfig) {
        // For example, landscape on a large screen gives 4 columns, landscape on a smaller one 3,
        // portrait on a large one 3, and anything else 2.
        int spanCount;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if ((newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                // large or bigger screen, span count is 4
                spanCount = 4;
            } else {
                spanCount = 3;
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && (newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            spanCount = 3;
        } else {
            // default
            spanCount = 2;
        }

        // Each call makes a new manager and adapter; the adapter gets this.favorites, so appended
        // pages show up on refresh.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        this.recyclerView.setLayoutManager(gridLayoutManager);
        gridLayoutManager.setMeasuredDimension(50, 50);
        dashboardAdapter = new DashboardAdapter(getActivity(), this.user, this.favorites, this.tabSelected);

        this.recyclerView.setAdapter(dashboardAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (getActivity() != null && tabSelected == 0) {
                    //Load the next page when the last item is visible and there are several pages
                    if (!isPageLoading && favorites.getTotalPages() > 1 && gridLayoutManager.findLastVisibleItemPosition() == gridLayoutManager.getItemCount() - 1) {
                        currentPage++;
                        // currentPage is raised before this check, so once it passes the total,
                        // reaching the end requests nothing.
                        if (currentPage <= favorites.getTotalPages()) {
                            // Cleared first thing in the callback whatever the outcome, so the
                            // next scroll to the end can try again.
                            isPageLoading = true;
                            serverConnection.getWidgets(getActivity(), user, isFavorites, currentPage, result -> {
                                isPageLoading = false;
                                if (result != null && result.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                                    // The new page's favourites are added to the end of the same
                                    // list the adapter was given.
                                    favorites.getFavorites().addAll(result.get(DashboardActivity.REQUEST_RESULT_OK).getFavorites());
                                    dashboardAdapter.notifyDataSetChanged();
                                } else if (result != null) {
                                    // A failed later page is only logged with its code; the user
                                    // sees no message.
                                    Log.i("ErrorCode", String.valueOf(result.keyAt(0)));
                                } else if (getActivity() != null) {
                                    Log.i("Error", getString(R.string.error_get_widgets));
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll event recalculates the subscribed sensors from the newly visible
                // items.
                defineAutoUpdateChannelName();
            }
        });


    }

    private void onWidgets(SparseArray<Favorites> result, View view, ProgressBar progressBar) {
        // The result maps a status code to the Favorites; only its first key is checked.
        if (result != null && result.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
            if (result.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                this.favorites = result.get(DashboardActivity.REQUEST_RESULT_OK);
                // An OK result with an empty list leads to setInfoMessage, which then picks an
                // empty-list hint instead of the no-network one.
                if (this.favorites != null && !this.favorites.getFavorites().isEmpty()) {
                    drawGridView(view.getResources().getConfiguration());
                } else {
                    setInfoMessage();
                }
            }
        } else if (getActivity() != null) {
            Integer resultCode = null;
            if (result != null) {
                resultCode = result.keyAt(0);
            }

            // Code stays null when no result came back. A failure that comes after the user left
            // the screen is not shown.
            ErrorMessage.showErrorMessage(getActivity(), resultCode, getString(R.string.error_get_widgets));
        }
        // The spinner is hidden on every path, including errors.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Allows to set an information message when the sensors list is not available
     */
    private void setInfoMessage() {
        // Each call adds another TextView to the frame; nothing removes an earlier one.
        if (getActivity() != null) {
            TextView textView = new TextView(getActivity());
            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorText));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.text_size));
            textView.setGravity(Gravity.CENTER);

            String textHint = getString(R.string.error_no_network);
            // With network and a loaded but empty list, tab 0 shows the empty-sensors hint and
            // other tabs the not-ok-widgets hint; otherwise the no-network text remains.
            if (this.networkStatus && this.favorites != null && this.favorites.getFavorites().isEmpty()) {
                textHint = getString(R.string.sensors_list_empty);
                if (tabSelected != 0) {
                    textHint = getString(R.string.dashboard_empty_not_ok_widgets);
                }
            }
            // The message is set as the hint, so it shows in hint styling while the text stays
            // empty.
            textView.setHint(textHint);
            textView.bringToFront();
            try {
                // Any exception from adding the view is only printed, and no hint appears.
                this.frameLayout.addView(textView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAutoUpdate(MessageAutoUpdate messageAutoUpdate) {
        // Only messages carrying both a value and a date, or an error event, are applied, once the
        // first page has arrived.
        if (messageAutoUpdate != null && favorites != null && ((messageAutoUpdate.getLastValue() != null && messageAutoUpdate.getLastDate() != null) || messageAutoUpdate.getLastErrorEventMessage() != null)) {
            // The list is read, and the favourite changed and the grid refreshed, on the main
            // thread, where pages are appended to it and favourites removed, as this message may
            // come on the live-update thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                // The loop does not stop at the first match, so every favorite with the same
                // sensor and parameter is updated.
                for (Favorite favorite : favorites.getFavorites()) {
                    //find the favorite element compared for ID Sensor and ID Parameter
                    if (favorite.getSensor().getId().equals(messageAutoUpdate.getSensorId()) && favorite.getParameter().getId().equals(messageAutoUpdate.getParameterId())) {

                        if (getActivity() != null) {
                            if (messageAutoUpdate.getLastErrorEventMessage() != null) {
                                // An error event takes priority: only the error is stored, and the
                                // last value, date and colour stay as they were.
                                favorite.getParameter().setLastErrorEvent(messageAutoUpdate.getLastErrorEventMessage());
                            } else if (favorite.getParameter().getParameterType().equals(ParameterType.counter) && (messageAutoUpdate.getLastValue().equals("-0.00") || messageAutoUpdate.getLastValue().equals("0.00"))) {
                                // A counter reading of 0.00 or -0.00 is logged and otherwise
                                // ignored, though the grid is still refreshed below.
                                Log.i("Error value", favorite.getSensor().getFullDescription() + ", " + favorite.getParameter().getName() + ": " + messageAutoUpdate.getLastValue());
                            } else {
                                // The message colour is used only for enabled sensors when one is
                                // sent; otherwise the no-data colour is set and the alarm flag is
                                // left unchanged.
                                if (favorite.getSensor().isEnable() && messageAutoUpdate.getColor() != null) {
                                    favorite.getParameter().setColorAlarmStatus(messageAutoUpdate.getColor());
                                    favorite.getParameter().setUnderAlarm(messageAutoUpdate.isUnderAlarm());
                                } else {
                                    favorite.getParameter().setColorAlarmStatus(ContextCompat.getColor(getActivity(), R.color.color_no_data));
                                }
                                if (favorite.getParameter().getParameterType().equals(ParameterType.binary)) {
                                    String lastValue = messageAutoUpdate.getLastValue();
                                    // A binary "1.00" or "0.00" is replaced by the first alarm
                                    // config's status text; any other string is stored as it came.
                                    if (lastValue.equals("1.00")) {
                                        lastValue = favorite.getParameter().getConfigsParameterAlarm().getConfigs().get(0).getStatusOne();
                                    } else if (lastValue.equals("0.00")) {
                                        lastValue = favorite.getParameter().getConfigsParameterAlarm().getConfigs().get(0).getStatusZero();
                                    }
                                    favorite.getParameter().setLastValue(lastValue);
                                } else {
                                    favorite.getParameter().setLastValue(messageAutoUpdate.getLastValue());
                                }
                                favorite.getParameter().setLastDate(messageAutoUpdate.getLastDate());
                                // A fresh value clears any error event stored earlier.
                                favorite.getParameter().setLastErrorEvent(null);
                            }
                            //Refresh the whole grid
                            dashboardAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void defineAutoUpdateChannelName() {
        // Reads this.favorites without a null check, so it depends on a list having been loaded
        // first, as it has been when the grid's scroll listener calls it.
        if (this.favorites.getFavorites() != null && !this.favorites.getFavorites().isEmpty()) {
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (manager != null) {
                int firstVisibleItem = manager.findFirstVisibleItemPosition();
                int lastVisibleItem = manager.findLastVisibleItemPosition();

                ArrayList<Integer> listSensorsId = new ArrayList<>();
                for (int i = 0; i < this.favorites.getFavorites().size(); i++) {
                    // Each item's adapter id is compared with the visible position range; when ids
                    // match positions, a visible range of 4 to 9 picks the sensors of items 4 to
                    // 9.
                    long index = this.dashboardAdapter.getItemId(i);
                    if (index >= firstVisibleItem && index <= lastVisibleItem) {
                        // A sensor id can be added more than once when several favorites share a
                        // sensor.
                        listSensorsId.add(this.favorites.getFavorites().get(i).getSensor().getId());
                    }
                }
                if (!listSensorsId.isEmpty()) {
                    // Subscribes with the user's time zone; when no item is visible, the current
                    // subscription is left as it is.
                    AutoUpdateService.subscribeChannel(getActivity(), this.user.getUserSettings().getTimeZone(), listSensorsId);
                }
            }
        } else {
            // With an empty list the grid is refreshed, a hint is added and the subscription is
            // replaced by one with no zone and no sensors.
            dashboardAdapter.notifyDataSetChanged();
            setInfoMessage();
            AutoUpdateService.subscribeChannel(getActivity(), null, new ArrayList<>());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GlobalEventBus.removeListener(this);
        // Listener removal and unsubscription happen here rather than in onDestroyView, so they
        // last until the fragment itself is destroyed.
        AutoUpdateService.unsubscribeChannels();
    }
}
