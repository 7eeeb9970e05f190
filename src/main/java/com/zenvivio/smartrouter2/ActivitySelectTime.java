/*
 * Builds a time trigger Schedule of type 1 from hour and minute pickers, an AM/PM pair and seven
 * weekday toggles, and returns it as the "trigger_selection" extra when the save menu item is
 * tapped and selection.isValid() holds. The Schedule fields carry other meanings here: hour keeps
 * the router's type, actionType the hour picker value, mode the minute picker value and deviceKind
 * the AM/PM index. With a "RuleInfo" extra, its device values are copied into a new Schedule
 * instead of editing the rule in place.
 */
package com.zenvivio.smartrouter2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.topic.Schedule;

import net.simonvt.numberpicker.NumberPicker;
import net.simonvt.numberpicker.NumberPicker2;

/**
 * Screen that picks a time, AM/PM and weekdays for a time trigger (type 1). A RouterInfo
 * extra under RouterInfo.TAG is required, otherwise the screen closes at once.
 */
public class ActivitySelectTime extends BaseActivity {
    private NumberPicker hourPicker;
    private NumberPicker2 minutePicker;

    private ItemInfo ruleInfo;
    private RouterInfo trigger;

    private Schedule selection = new Schedule();
    /**
     * Matched to selection.repeatDays by index, Monday first. The loop runs over repeatDays.length, so that
     * array must not have more than these seven entries.
     */
    private int[] dayIds = {
            R.id.selecttime_monday,
            R.id.selecttime_tuesday,
            R.id.selecttime_wednesday,
            R.id.selecttime_thursday,
            R.id.selecttime_friday,
            R.id.selecttime_saturday,
            R.id.selecttime_sunday,
    };
    /**
     * The index in this array is the value stored in selection.deviceKind.
     */
    private int[] ampmIds = {
            R.id.numberPicker_am,
            R.id.numberPicker_pm,
    };
    private boolean fromRule = false;

    /**
     * Counts the true entries; {true, false, true} gives 2.
     */
    private int countChecked(boolean[] items) {
        int n = 0;
        for (boolean item : items) {
            if (item) ++n;
        }
        return n;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ruleInfo = (ItemInfo) getIntent().getSerializableExtra("RuleInfo");
        if (ruleInfo != null) {
            fromRule = true;
        }

        trigger = (RouterInfo) getIntent().getSerializableExtra(RouterInfo.TAG);
        if (trigger == null) {
            finish();
            return;
        }
        selection.hour = trigger.type;
        selection.type = 1;
        // Primary marks the chosen AM/PM label and white the other one.
        final int white = ContextCompat.getColor(this, R.color.white_text);
        final int primary = ContextCompat.getColor(this, R.color.colorPrimary);
        setContentView(R.layout.activity_select_time);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.a(true);
        actionBar.b(true);

        hourPicker = (NumberPicker) findViewById(R.id.numberPicker_hour);
        minutePicker = (NumberPicker2) findViewById(R.id.numberPicker_min);

        // Picker values are restored only when editing. Otherwise the pickers keep their defaults.
        if (fromRule) {
            hourPicker.setValue(ruleInfo.device.actionType);
            minutePicker.setValue(ruleInfo.device.mode);
        }
        // A new rule starts on index 0, the first entry in ampmIds.
        selection.deviceKind = (fromRule) ? (ruleInfo.device.deviceKind) : 0;

        for (int i = 0; i < selection.repeatDays.length; ++i) {
            // A new rule starts with every day on. When editing, the rule's own days are copied.
            selection.repeatDays[i] = (fromRule) ? (ruleInfo.device.repeatDays[i]) : true;

            View day = findViewById(dayIds[i]);
            day.setBackgroundResource(selection.repeatDays[i] ? R.drawable.ic_solid_oval_red : R.drawable.ic_solid_oval_grey);
            final int j = i;
            day.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // keep at least one day selected
                    if (countChecked(selection.repeatDays) == 1 && selection.repeatDays[j])
                        return;
                    // Example: with Monday and Friday on, tapping Friday turns it off, and a later
                    // tap on Monday returns early, leaving Monday on.
                    selection.repeatDays[j] = !selection.repeatDays[j];

                    view.setBackgroundResource(selection.repeatDays[j] ? R.drawable.ic_solid_oval_red : R.drawable.ic_solid_oval_grey);
                }
            });
        }

        for (int i = 0; i < ampmIds.length; ++i) {
            TextView view = (TextView) findViewById(ampmIds[i]);
            if (i == selection.deviceKind)
                view.setTextColor(primary);
            else
                view.setTextColor(white);
        }
        for (int i = 0; i < ampmIds.length; ++i) {
            View view = findViewById(ampmIds[i]);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped view is found by comparing ids, so deviceKind becomes its index
                    // in ampmIds and the labels are recoloured to match.
                    for (int j = 0; j < ampmIds.length; ++j) {
                        TextView view1 = (TextView) findViewById(ampmIds[j]);
                        if (view1.getId() == v.getId()) {
                            selection.deviceKind = j;
                            view1.setTextColor(primary);
                        } else
                            view1.setTextColor(white);
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else if (id == R.id.menu_save) {
            // The pickers are read only here, at save time, not while they change.
            selection.actionType = hourPicker.getValue();
            selection.mode = minutePicker.getValue();
            if (selection.isValid()) {
                Intent intent = new Intent();
                intent.putExtra("trigger_selection", selection);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        // handled stays false on the save branch, so the save item is also passed to
        // super.onOptionsItemSelected, even after finish().
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


}
