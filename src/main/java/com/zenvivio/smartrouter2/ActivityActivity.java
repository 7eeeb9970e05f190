/*
 * Shows a paged event log for the device passed in the "IOTInfo" extra, filtered to that device's
 * location and optionally to one picked day. loadFromDate resets the paging state, loads scenes
 * and then rules, and then calls loadMore. loadMore fetches the next page of logs starting from
 * latestTimestamp, appends it to items and rebuilds the list adapter. Scrolling down to the end of
 * the list calls loadMore again while hasMore is true and no fetch is running. Each callback
 * compares the generation it captured with loadGeneration, so results that arrive after a newer
 * refresh or filter change are dropped.
 */
package com.zenvivio.smartrouter2;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.IotManager;
import com.zenvivio.smartrouter2.remote.RuleManager;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.EventInfo;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.topic.SceneItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ActivityActivity extends BaseActivity {

    /**
     * Required: without it the activity finishes at once, because loadFromDate reads its location.
     */
    private DeviceInfo iotInfo;
    private String filterJson;
    /**
     * -1 means no day is picked; otherwise this holds the local millisecond time set by the date
     * picker.
     */
    private long selectedDate = -1;
    private TextView emptyView;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity);
        iotInfo = (DeviceInfo)getIntent().getSerializableExtra("IOTInfo");
        if (iotInfo == null) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.a(true);
        actionBar.b(true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclelist);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The list starts empty; loadMore installs a new adapter each time a page arrives.
        recyclerView.setAdapter(null);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.laySwipe);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light);

        emptyView = (TextView) findViewById(R.id.activity_empty);
        recyclerView.a(new RecyclerView.m() {
            @Override
            public void a(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = layoutManager.v();
                    totalItemCount = layoutManager.F();
                    firstVisiblePosition = layoutManager.m();

                    // loadFinished is false while a fetch is running, so repeated scroll events do
                    // not start a second fetch of the same page.
                    if (loadFinished) {
                        // The end is reached when the visible count plus the first visible
                        // position reaches the total. For example, 5 + 15 >= 20 triggers a load on
                        // a 20-item list.
                        if ((visibleItemCount + firstVisiblePosition) >= totalItemCount) {
                            Log.v("ActivityActivity", "Last Item Wow !");
                            // Do pagination.. i.e. fetch new data
                            if (hasMore)
                                loadMore();
                        }
                    }
                }
            }
        });

        // selectedDate is still -1 here, so the first load has no date filter.
        loadFromDate(selectedDate);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
        }
        else {
            // The filter item opens the dialog and is still passed to super, whose return value
            // becomes the result.
            if (id == R.id.menu_filter) {
                showFilterDialog();
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Invalidates the menu and then reloads from page one with the current selectedDate.
     */
    private void applyFilter() {
        invalidateOptionsMenu();
        loadFromDate(selectedDate);
    }

    int visibleItemCount, firstVisiblePosition;
    int totalItemCount;
    /**
     * 0 means no date filter; otherwise it holds the UTC value that EventInfo.localTimeToUtc
     * computes from selectedDate.
     */
    long dateFilter;
    LinearLayoutManager layoutManager;
    private com.wdullaer.materialdatetimepicker.date.b_2 datePickerDialog;

    private void loadFromDate(long date) {
        // Builds a JSON array holding one string, the device location. A location of Kitchen gives
        // ["Kitchen"].
        filterJson = "[\"" + iotInfo.location + "\"]";
        // Resetting the cursor, hasMore and items, and bumping the generation, makes every earlier
        // pending callback stale.
        latestTimestamp = 0;
        hasMore = true;
        items.clear();
        loadGeneration++;
        final int generation = loadGeneration;
        // Any negative date, including -1, turns into dateFilter 0.
        if (date >= 0)
            dateFilter = EventInfo.localTimeToUtc(date);
        else
            dateFilter = 0;


        final RuleManager ruleManager = new RuleManager();

        showBusy(true);
        // The first log fetch waits until scenes and then rules finish loading. Neither success
        // flag nor either list is checked here.
        ruleManager.loadScenes(false, new RuleManager.SceneListCallback() {
            @Override
            public void onResult(boolean success, List<SceneItem> items) {
                ruleManager.loadRules(false, new RuleManager.RuleListCallback() {
                    @Override
                    public void onResult(boolean success, List<ItemInfo> rules) {
                        if (generation != loadGeneration)
                            return;
                        loadMore();
                    }
                });
            }
        });

    }

    private SwipeRefreshLayout swipeRefreshLayout;
    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The pull spinner is stopped at once; showBusy shows progress while the reload runs.
            swipeRefreshLayout.setRefreshing(false);
            loadFromDate(selectedDate);
        }
    };

    private RecyclerView recyclerView;
    /**
     * Cursor passed to fetchLogs. It is 0 for the first fetch after each reset and advances to the
     * timestamp each successful page returns.
     */
    private long latestTimestamp = 0;
    private List<EventInfo> items = new ArrayList<>();
    private boolean hasMore = true;
    /**
     * Bumped by every loadFromDate; callbacks that captured an older value return without touching
     * state.
     */
    private int loadGeneration = 0;

    private void loadMore() {
        final RuleManager ruleManager = new RuleManager();
        final int generation = loadGeneration;

        loadFinished = false;
        showBusy(true);
        IotManager.getInstance().fetchLogs(latestTimestamp, dateFilter, filterJson, new IotManager.LogListCallback() {
            @Override
            public void onResult(boolean success, List<EventInfo> infoList, long timestamp) {
                if (generation != loadGeneration)
                    return;

                // The current scroll position is read before the adapter is replaced and handed
                // back to the RecyclerView afterwards.
                final int scrollPos = layoutManager.m();
                if (success) {
                    // A newer timestamp keeps paging going. With latestTimestamp 1000, a reply of
                    // 1500 moves it to 1500; a second reply of 1500 sets hasMore false.
                    if (timestamp > latestTimestamp) {
                        latestTimestamp = timestamp;
                        hasMore = true;
                    }
                    else
                        hasMore = false;
                    items.addAll(infoList);
                }

                // The adapter is rebuilt even when the fetch failed; in that case items is
                // unchanged and loadFinished is still reset so scrolling can retry.
                recyclerView.setAdapter(new EventLogAdapter(ActivityActivity.this, items, emptyView, selectedDate, ruleManager));
                recyclerView.a(scrollPos);

                loadFinished = true;
                showBusy(false);
            }
        });
    }

    private boolean loadFinished = true;

    private void showFilterDialog() {
        // The dialog always opens on today's date, not on selectedDate.
        Calendar now = Calendar.getInstance();

        datePickerDialog = com.wdullaer.materialdatetimepicker.date.b_2.a(dateSetListener,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH),
                getString(R.string.activity_btn_reset));
        datePickerDialog.c(false);
        datePickerDialog.a(false);
        datePickerDialog.b(false);
        datePickerDialog.d(false);
        datePickerDialog.b(getResources().getColor(R.color.colorAccent));
        datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
        datePickerDialog.a(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clears the reference once the dialog closes.
                datePickerDialog = null;
            }
        });
    }

    private com.wdullaer.materialdatetimepicker.date.b_2.b_3 dateSetListener = new com.wdullaer.materialdatetimepicker.date.b_2.b_3() {
        @Override
        public void a() {
            selectedDate = -1;
            applyFilter();
        }

        @Override
        public void a(int action, int selectedItemPosition) {

        }

        @Override
        public void a(com.wdullaer.materialdatetimepicker.date.b_2 view, int year, int monthOfYear, int dayOfMonth) {
            // GregorianCalendar starts at the current time and set changes only the date fields.
            // The picked day therefore keeps the current time of day; monthOfYear is zero-based,
            // as Calendar expects.
            Calendar calendar = new GregorianCalendar();
            calendar.set(year, monthOfYear, dayOfMonth);

            selectedDate = calendar.getTimeInMillis();
            applyFilter();
        }
    };
}
