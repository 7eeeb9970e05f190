/*
 * Covers three cases. A time rule saved through RuleManager reloads with its local hour, minute
 * and days, and the server's tick runs it only at the matching UTC minute and day. An event rule
 * on a lamp keeps its onState after the round trip through the cloud. AlarmRuleReceiver.isDue
 * accepts today's flagged minute and rejects both a minute three off and a different day. One test
 * changes the default time zone, and the @After restores it.
 */
package com.zenvivio.smartrouter2.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvivio.smartrouter2.Idle;
import com.zenvivio.smartrouter2.myApplication;
import com.zenvivio.smartrouter2.remote.RuleManager;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.topic.SceneInfo;
import com.zenvivio.smartrouter2.topic.Schedule;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Servers;

/** Rule triggers as they go to the cloud and come back, and the phone's own due check. */
@RunWith(RobolectricTestRunner.class)
public class RuleTriggerTest {
    /**
     * JUnit makes a new instance for each test, so this captures the zone that was default before
     * the test ran, for restoreZone to put back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Saves rule with a notification action, then loads the account's rules back. */
    private static ItemInfo saveAndLoad(myApplication app, ItemInfo rule) {
        rule.title = "R";
        rule.scene = new SceneInfo();
        rule.scene.modified = true;
        // device.hour is overwritten here with the router's type, so the tests give the rule's
        // time through actionType (hour) and mode (minute) instead.
        rule.device.hour = app.getRouterByMac(Servers.ROUTER_SID).type;
        List<Object> got = new ArrayList<>();
        new RuleManager().addRule(rule, (ok, r) -> got.add(ok));
        Idle.until(() -> got.size() == 1);
        assertEquals(true, got.get(0));
        // signIn reset the cloud, so the account has only the rule just added, and the first
        // loaded rule is that one.
        new RuleManager().loadRules(true, (ok, rules) -> got.add(rules));
        Idle.until(() -> got.size() == 2);
        // got holds a Boolean and then a list, hence the unchecked cast of its second entry.
        return ((List<ItemInfo>) got.get(1)).get(0);
    }

    @Test
    public void timeTriggerRunsAtItsLocalTimeAndDaysThoughTheCrontabIsUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        ItemInfo rule = new ItemInfo();
        rule.device = new Schedule();
        rule.device.type = 1;
        rule.device.actionType = 7; // 07:30 in Taipei is 23:30 UTC the day before
        rule.device.mode = 30;
        rule.device.repeatDays[0] = rule.device.repeatDays[2] = true; // Monday, Wednesday
        ItemInfo back = saveAndLoad(IotListTest.signIn(), rule);
        assertEquals(7, back.device.actionType);
        assertEquals(30, back.device.mode);
        assertArrayEquals(rule.device.repeatDays, back.device.repeatDays);
        List<String> pushes = Servers.cloud().user(Servers.USER).pushes;
        // Taipei is UTC+8. The Tuesday 07:30 tick is Monday 23:30 UTC, a day the shifted
        // Monday/Wednesday crontab (Sunday/Tuesday UTC) does not list. The Monday tick is Sunday
        // 23:30 UTC, which it does list.
        Servers.automation().tick(ZonedDateTime.parse("2026-12-15T07:30+08:00").toInstant().toEpochMilli()); // Tuesday
        // pushes is the account's own list, read after each tick, so its size counts the
        // notifications sent by rule runs.
        assertTrue(pushes.isEmpty());
        Servers.automation().tick(ZonedDateTime.parse("2026-12-14T07:30+08:00").toInstant().toEpochMilli()); // Monday
        assertEquals(1, pushes.size());
    }

    @Test
    public void eventTriggerOnALampTurningOnComesBackAsOn() {
        myApplication app = IotListTest.signIn();
        ItemInfo rule = new ItemInfo();
        rule.device = new Schedule();
        rule.device.type = 2;
        for (DeviceInfo d : app.getThings())
            if (d.state == 1) rule.device.timeMillis = d.createTime;
        rule.device.onState = true;
        assertTrue(saveAndLoad(app, rule).device.onState);
    }

    @Test
    public void alarmIsDueOnAFlaggedDayWithinTwoMinutes() {
        Calendar now = Calendar.getInstance();
        ItemInfo rule = new ItemInfo();
        rule.device = new Schedule();
        rule.device.actionType = now.get(Calendar.HOUR_OF_DAY);
        rule.device.mode = now.get(Calendar.MINUTE);
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Adding 5 mod 7 maps Monday 2 to 0 and
        // Sunday 1 to 6, the numbering of repeatDays.
        int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7; // 0 Monday
        rule.device.repeatDays[today] = true;
        assertTrue(AlarmRuleReceiver.isDue(rule));
        // Taking the result mod 60 keeps the minute valid past the hour, and three minutes lies
        // outside the two-minute window.
        rule.device.mode = (rule.device.mode + 3) % 60;
        assertFalse(AlarmRuleReceiver.isDue(rule));
        rule.device.mode = now.get(Calendar.MINUTE);
        rule.device.repeatDays[today] = false;
        rule.device.repeatDays[(today + 1) % 7] = true;
        // The time matches but only tomorrow is flagged, so the day check alone must reject it.
        assertFalse(AlarmRuleReceiver.isDue(rule));
    }
}
