/*
 * Lets the user pick one device from the application's device list as a rule trigger and returns
 * it as a Schedule. A row tap marks it in IotStateAdapter and enables the toolbar Save text. Save
 * copies fields from the selected device and its router into triggerSelection, whose type is fixed
 * at 2, and only when isValid() holds puts it under "trigger_selection" with RESULT_OK and
 * finishes.
 */
package com.zenvivio.smartrouter2;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.topic.Schedule;

public class ActivitySelectEvent extends BaseActivity {

    private IotStateAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView titleView, saveView;
    private boolean editing = false;
    /**
     * Filled in by the Save handler; type is set to 2 in onCreate before any selection.
     */
    private Schedule triggerSelection = new Schedule();
    private ItemInfo ruleInfo;
    private boolean hasRuleInfo = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "RuleInfo" extra is optional; hasRuleInfo records whether it was present.
        ruleInfo = (ItemInfo)getIntent().getSerializableExtra("RuleInfo");
        if (ruleInfo != null) {
            hasRuleInfo = true;
        }

        triggerSelection.type = 2;
        setContentView(R.layout.activity_select_event);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.a(true);
        actionBar.b(true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclelist);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter = new IotStateAdapter(this, myApplication.getInstance().getDevices()));

        recyclerView.a(new RouterTouchListener(this, new RouterTouchListener.TouchItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Log.v("ActivitySelectEvent", "onItemClick2 " + position);
                        // Save stays disabled until the first row tap, which enables it and turns
                        // its text white.
                        adapter.select(position);
                        saveView.setEnabled(true);
                        saveView.setTextColor(Color.WHITE);
                    }
                })
        );

        titleView = (TextView) findViewById(R.id.toolbar_title);
        saveView = (TextView) findViewById(R.id.toolbar_save);
        saveView.setEnabled(false);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no selected device, or no router for device.routerIndex, triggerSelection
                // keeps only its type and isValid alone decides.
                final DeviceInfo device = adapter.getSelected();
                if (device != null) {
                    RouterInfo router = myApplication.getInstance().getRouterByType(device.routerIndex);
                    if ( router != null ) {
                        // hour takes the router's type, timeMillis the device's createTime and
                        // onState the device's hidden flag.
                        triggerSelection.hour = router.type;
                        triggerSelection.timeMillis = device.createTime;
                        triggerSelection.onState = device.hidden;
                    }
                }

                // An invalid trigger leaves the screen open with nothing returned; Save can be
                // pressed again.
                if (triggerSelection.isValid()) {
                    final Intent data = new Intent();
                    data.putExtra("trigger_selection", triggerSelection);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow takes the Back path without setting a result.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
