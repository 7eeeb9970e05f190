package com.zenvivio.smartrouter2.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvivio.smartrouter2.Idle;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Phone;
import host.Servers;

/** Rules and scenes made, changed and run from the main screen, and the rules the phone runs itself. */
@RunWith(RobolectricTestRunner.class)
public class RuleJobsTest {
    static Phone signedIn() throws Exception {
        Servers.reset();
        Phone p = Phone.start();
        for (String c : new String[]{"wait 3000", "tap Continue", "type account_field " + Servers.USER,
                "type password_field " + Servers.PASSWORD, "tap btn_login", "wait 2000", "tap tab_devices", "wait 2000"})
            p.command(c);
        return p;
    }

    static void run(Phone p, String... commands) throws Exception {
        for (String c : commands) p.command(c);
    }

    /** The on/off state of the hub's n-th accessory (0 lamp, 2 outlet). */
    static String power(int n) {
        return Servers.device(Servers.HUB_SID).accessories().get(n).attr.get("0x0006/0x0000");
    }

    @Test
    public void timeRuleAlarmTurnsTheLampOn() throws Exception {
        Phone p = signedIn();
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 1);
        run(p, "tap tab_rules", "wait 1500", "menu menu_add_rule", "type addrule_rulename Wake",
                "tap addrute_selecttrigger_click", "tap trigger_time", "tap Living room router",
                "type numberPicker_hour " + soon.get(Calendar.HOUR_OF_DAY), "type numberPicker_min " + soon.get(Calendar.MINUTE), "menu Save",
                "tap addrute_selectaction_click", "wait 1000", "tap chk_tick", "tap act_iotlist_open",
                "tap iot_desklamp_switch", "tap toolbar_save", "tap toolbar_save", "wait 1500");
        assertTrue(p.screen(), p.screen().contains("/Every day"));
        assertEquals("0x00", power(0));
        p.alarm();
        Idle.until(() -> "0x01".equals(power(0)));
    }

    @Test
    public void placeRuleRunsWhenThePhoneArrives() throws Exception {
        Phone p = signedIn();
        run(p, "location 25.0330 121.5654", "tap tab_rules", "wait 1500", "menu menu_add_rule", "type addrule_rulename Home",
                "tap addrute_selecttrigger_click", "tap trigger_location", "tap Living room router", "tap map",
                "tap chk_approach", "tap toolbar_save", "tap toolbar_save",
                "tap addrute_selectaction_click", "wait 1000", "tap chk_tick#3", "tap act_iotlist_open#3", "tap togglebutton",
                "tap toolbar_save", "tap toolbar_save", "wait 1500", "location 25.10 121.70");
        assertTrue(p.screen(), p.screen().contains("When I arrive, Living room router"));
        assertEquals("0x00", power(2));
        p.location(25.0330, 121.5654);
        Idle.until(() -> "0x01".equals(power(2)));
    }
}
