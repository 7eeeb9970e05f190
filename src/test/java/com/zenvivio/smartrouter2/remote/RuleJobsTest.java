package com.zenvivio.smartrouter2.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvivio.smartrouter2.Idle;
import com.zenvivio.smartrouter2.myApplication;
import com.zenvivio.smartrouter2.manager.AccountManager;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.TopicDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Hub;
import host.Phone;
import host.Servers;

/** Rules and scenes made, changed and run from the main screen, and the rules the phone runs itself. */
@RunWith(RobolectricTestRunner.class)
public class RuleJobsTest {
    private Phone p;

    @After
    public void end() {
        if (p != null) p.end();
    }

    void signedIn() throws Exception {
        Servers.reset();
        p = Phone.start();
        TopicDetails cre = new TopicDetails(); // a session kept from an earlier test is unknown to the reset cloud
        cre.key = Servers.USER;
        List<Boolean> done = new ArrayList<>();
        AccountManager.getInstance().logout(cre, null, null, (ok, msg, code) -> done.add(ok));
        Idle.until(() -> !done.isEmpty());
        run(p, "wait 3000", "tap Continue", "type account_field " + Servers.USER, "type password_field " + Servers.PASSWORD,
                "tap btn_login", "wait 2000", "tap tab_devices", "wait 2000");
    }

    static void run(Phone p, String... commands) throws Exception {
        for (String c : commands) p.command(c);
    }

    /** The on/off state of the hub's n-th accessory (0 lamp, 1 door, 2 outlet). */
    static Hub.Accessory hub(int n) {
        return Servers.device(Servers.HUB_SID).accessories().get(n);
    }

    static String power(int n) {
        return hub(n).attr.get("0x0006/0x0000");
    }

    /** The app's own state of the hub's n-th accessory. */
    static DeviceInfo live(int n) {
        return myApplication.getInstance().getDeviceByZbId(hub(n).zb);
    }

    static void door(String value) {
        Hub.sense(Servers.HUB_SID, hub(1).zb, "0x0500", "0x0002", value);
    }

    @Test
    public void timeRuleAlarmTurnsTheLampOn() throws Exception {
        signedIn();
        // Two minutes ahead: before the cloud's own clock runs the rule, within the receiver's due window.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        if (soon.get(Calendar.MINUTE) < 2) { // the rule's hour would not be the hour it is checked in
            Thread.sleep(((2 - soon.get(Calendar.MINUTE)) * 60 + 1 - soon.get(Calendar.SECOND)) * 1000L);
            soon = Calendar.getInstance();
            soon.add(Calendar.MINUTE, 2);
        }
        boolean sunday = soon.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY; // the day left out is not the rule's day
        run(p, "tap tab_rules", "wait 1500", "menu menu_add_rule", "type addrule_rulename Wake",
                "tap addrute_selecttrigger_click", "tap trigger_time", "tap Living room router",
                "type numberPicker_hour " + soon.get(Calendar.HOUR_OF_DAY), "type numberPicker_min " + soon.get(Calendar.MINUTE),
                "tap " + (sunday ? "selecttime_saturday" : "selecttime_sunday"), "menu Save", "tap addrute_selectaction_click", "wait 1000", "tap chk_tick",
                "tap act_iotlist_open", "tap iot_desklamp_switch", "tap toolbar_save", "tap toolbar_save", "wait 1500");
        assertTrue(p.screen(), p.screen().contains(sunday ? "/Mon,Tue,Wed,Thu,Fri,Sun" : "/Mon,Tue,Wed,Thu,Fri,Sat"));
        assertEquals("0x00", power(0));
        p.alarm();
        Idle.until(() -> "0x01".equals(power(0)));
    }

    @Test
    public void placeRuleRunsOnThePhoneAndInTheCloudWhenThePhoneArrives() throws Exception {
        signedIn();
        run(p, "location 25.0330 121.5654", "tap tab_rules", "wait 1500", "menu menu_add_rule", "type addrule_rulename Home",
                "tap addrute_selecttrigger_click", "tap trigger_location", "tap Living room router", "tap map",
                "tap chk_approach", "tap toolbar_save", "tap toolbar_save", "tap addrute_selectaction_click", "wait 1000",
                "tap switch_enbale_notification", "tap chk_tick#3", "tap act_iotlist_open#3", "tap togglebutton",
                "tap toolbar_save", "tap toolbar_save", "wait 1500", "location 25.10 121.70");
        assertTrue(p.screen(), p.screen().contains("When I arrive, Living room router"));
        assertEquals("0x00", power(2));
        Idle.until(() -> Boolean.FALSE.equals(Servers.automation().inside(Servers.USER))); // the cloud has the fix away
        p.location(25.0330, 121.5654);
        Idle.until(() -> "0x01".equals(power(2)) && Servers.cloud().user(Servers.USER).pushes.size() == 1);
        assertTrue(p.screen().contains("Home"));
    }

    @Test
    public void eventRuleRunsUntilSwitchedOffAndIsEditedAndDeleted() throws Exception {
        signedIn();
        run(p, "tap tab_rules", "wait 1500", "menu menu_add_rule", "type addrule_rulename Door",
                "tap addrute_selecttrigger_click", "tap trigger_event", "tap Front door", "tap togglebutton", "tap toolbar_save",
                "tap addrute_selectaction_click", "wait 1000", "tap chk_tick", "tap act_iotlist_open", "tap iot_desklamp_switch",
                "tap toolbar_save", "tap toolbar_save", "wait 1500");
        assertTrue(p.screen(), p.screen().contains("Front door, Open"));
        assertFalse(live(1).hidden); // the trigger's Open was chosen for a copy, not for the app's door
        assertFalse(live(0).online); // the action editor chose "on" for a copy, not for the app's lamp
        door("0x0001");
        Idle.until(() -> "0x01".equals(power(0)));
        run(p, "tap act_more", "tap Edit", "type addrule_rulename Door open", "tap toolbar_save", "wait 1500",
                "tap act_more", "tap myswitch", "wait 1500");
        assertTrue(p.screen(), p.screen().contains("Door open"));
        hub(0).attr.put("0x0006/0x0000", "0x00");
        door("0x0000");
        door("0x0001");
        p.settle(2000);
        assertEquals("0x00", power(0));
        run(p, "tap act_more", "tap Delete", "tap OK", "wait 1500");
        assertFalse(p.screen(), p.screen().contains("Door open"));
    }

    @Test
    public void sceneIsMadeRunEditedAndDeleted() throws Exception {
        signedIn();
        run(p, "tap tab_scenes", "wait 1500", "menu menu_add_scene", "type addscene_scenename Evening", "tap chk_tick#3",
                "tap act_iotlist_open#3", "tap togglebutton", "tap toolbar_save", "wait 1500");
        assertFalse(live(2).online); // the scene editor chose "on" for a copy, not for the app's outlet
        p.tap("Evening");
        Idle.until(() -> "0x01".equals(power(2)));
        run(p, "tap act_routerlist_more", "tap Edit", "type addscene_scenename Draft", "tap chk_tick", "back",
                "tap act_routerlist_more", "tap Edit");
        assertTrue(p.screen(), p.screen().contains("#addscene_scenename \"Evening\"")); // Back left the edit in the editor's copy
        run(p, "type addscene_scenename Night", "tap toolbar_save", "wait 1500");
        assertTrue(p.screen(), p.screen().contains("Night"));
        run(p, "tap act_routerlist_more", "tap Delete", "tap OK", "wait 1500");
        assertFalse(p.screen(), p.screen().contains("Night"));
    }
}
