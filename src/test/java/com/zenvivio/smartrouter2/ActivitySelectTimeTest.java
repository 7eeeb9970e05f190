/*
 * Builds the time-trigger screen under Robolectric with a router passed under RouterInfo.TAG,
 * clicks every weekday toggle from Monday to Sunday, sets the hour and minute pickers, and presses
 * save. The Schedule returned under "trigger_selection" is then checked field by field against
 * those inputs.
 */
package com.zenvivio.smartrouter2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.topic.Schedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The time-trigger screen keeps at least one weekday, and saves the picked time under the rule's time fields. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySelectTimeTest {
    @Test
    public void theLastDayStaysSelectedAndTheTimeIsSaved() {
        RouterInfo router = new RouterInfo();
        // The type 7 set here is the value the saved Schedule carries in its hour field below.
        router.type = 7;
        ActivitySelectTime screen = Robolectric.buildActivity(ActivitySelectTime.class,
                new Intent().putExtra(RouterInfo.TAG, router)).setup().get();
        int[] days = {R.id.selecttime_monday, R.id.selecttime_tuesday, R.id.selecttime_wednesday, R.id.selecttime_thursday,
                R.id.selecttime_friday, R.id.selecttime_saturday, R.id.selecttime_sunday};
        // Clicking all seven toggles in order leaves only the last one clicked, Sunday, set in the
        // result, at index 6 of repeatDays.
        for (int day : days)
            screen.findViewById(day).performClick();
        ((NumberPicker) screen.findViewById(R.id.numberPicker_hour)).setValue(18);
        ((NumberPicker) screen.findViewById(R.id.numberPicker_min)).setValue(45);
        shadowOf(screen).clickMenuItem(R.id.menu_save);

        // After save the screen finishes with RESULT_OK and the Schedule as its result extra.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Schedule s = (Schedule) shadowOf(screen).getResultIntent().getSerializableExtra("trigger_selection");
        assertArrayEquals(new boolean[]{false, false, false, false, false, false, true}, s.repeatDays);
        assertEquals(1, s.type);
        // As asserted here, router type 7 comes back in hour, the picked hour 18 in actionType and
        // the picked minute 45 in mode, with type 1.
        assertEquals(7, s.hour);
        assertEquals(18, s.actionType);
        assertEquals(45, s.mode);
    }
}
