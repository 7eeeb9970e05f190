/*
 * Runs each accessory task through the phone's screens against a reset hub. devices seeds the hub,
 * starts the app, signs in and waits until MQTTService is running and the accessory list shows.
 * Each test then taps, types and uses menus, and checks the result both on screen and in the hub's
 * accessory attributes. Waiting goes through until, which settles the phone in 200 ms steps and
 * fails after 30 seconds with the current screen in the message. end closes the phone after every
 * test that started one.
 */
package com.zenvivio.smartrouter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvivio.smartrouter2.manager.AccountManager;
import com.zenvivio.smartrouter2.manager.MQTTService;
import com.zenvivio.smartrouter2.manager.SmartRouterDatabase;

import com.zenvivio.smartrouter2.topic.TopicDetails;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Hub;
import host.Phone;
import host.Router;
import host.Servers;

/** The accessory jobs, each from the start through the main screen, as the phone runs them. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryJobsTest {
    Phone p;
    Router hub;

    @After
    public void end() {
        // p stays null if a test failed before Phone.start, and then there is nothing to close.
        if (p != null) p.end();
    }

    static void until(Phone p, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out on\n" + p.screen(), System.currentTimeMillis() < end);
            p.settle(200);
        }
    }

    /** Signs in from the start, waits for MQTTService to subscribe, opens the accessories tab. */
    void devices(String... kindAndName) {
        Servers.reset();
        hub = Servers.device(Servers.HUB_SID);
        // Arguments come in kind and name pairs; an odd count pushes the last i + 1 index past the
        // end of the array.
        for (int i = 0; i < kindAndName.length; i += 2) Servers.addAccessory(kindAndName[i], kindAndName[i + 1]);
        // Cleared so that the wait after sign-in only passes once the service started for this
        // phone has set the flag again.
        MQTTService.learnedIrRunning = false;
        p = Phone.start();
        // the session an earlier test signed in with ended (the cloud was reset)
        AccountManager.getInstance().logout(new TopicDetails(), null, null, null);
        until(p, () -> p.find("Continue") != null);
        p.tap("Continue");
        p.type("account_field", Servers.USER);
        p.type("password_field", Servers.PASSWORD);
        p.tap("btn_login");
        until(p, () -> MQTTService.learnedIrRunning && p.find("tab_devices") != null);
        p.tap("Devices");
        until(p, () -> p.find("Outlet") != null);
    }

    /**
     * The first accessory on the hub with exactly that model, or null when there is none, which
     * the tests use to check removal.
     */
    Hub.Accessory at(String model) {
        for (Hub.Accessory a : hub.accessories()) if (a.model.equals(model)) return a;
        return null;
    }

    /**
     * A substring check against the screen dump, where a row's name is followed by its indicator
     * on the next, indented line.
     */
    boolean shows(String text) {
        return p.screen().contains(text);
    }

    void pair(String name) {
        p.menu("Add accessory");
        p.tap("Home hub");
        until(p, () -> p.find("device_name") != null);
        p.type("device_name", name);
        p.menu("Save");
        // Saving returns to ActivityRouters, and the named row must appear there before pairing
        // counts as done.
        until(p, () -> p.top() instanceof ActivityRouters && p.find(name) != null);
    }

    void more(String row, String item) {
        p.tap(row);
        p.tap("iot_more_layout");
        p.tap(item);
    }

    @Test
    public void pairAnAccessoryNearTheHub() {
        devices();
        pair("Hall motion");
        assertTrue(at("MOTION_SENSOR") != null);
        assertTrue(shows("\"Hall motion\"\n        TextView #iot_list_ind \"No motion\""));
    }

    @Test
    public void leavingAFoundAccessoryUnsavedUnpairsIt() {
        devices();
        p.menu("Add accessory");
        p.tap("Home hub");
        until(p, () -> p.find("device_name") != null && at("MOTION_SENSOR") != null);
        // Going back without saving must remove the accessory that the search found from the hub.
        p.back();
        until(p, () -> p.top() instanceof ActivityRouters && at("MOTION_SENSOR") == null);
    }

    @Test
    public void accessoriesAreListedWithTheirLiveState() {
        devices();
        assertTrue(shows("\"Front door\"\n        TextView #iot_list_ind \"Closed\""));
        p.sense(at("DW_SENSOR").zb, "0x0500", "0x0002", "0x0001");
        // Tapping Devices again reloads the list, so the state from the sensed report shows.
        p.tap("Devices");
        until(p, () -> shows("\"Front door\"\n        TextView #iot_list_ind \"Open\""));
    }

    @Test
    public void lampAndOutletAreControlled() {
        devices();
        Hub.Accessory lamp = at("LCT007"), plug = at("PSMP5_00.00.03.11TC");
        p.tap("Desk lamp");
        p.tap("iot_desklamp_switch");
        until(p, () -> "0x01".equals(lamp.attr.get("0x0006/0x0000")));
        p.tap("colorSeek@0.5,0.5");
        until(p, () -> "0x7F".equals(lamp.attr.get("0x0008/0x0000")));
        p.tap("colorPicker@0.95,0.5");
        // Only checks that the colour attribute moved away from 0x5000 after the tap near the
        // picker's edge.
        until(p, () -> !"0x5000".equals(lamp.attr.get("0x0300/0x0003")));
        p.tap("act_iotlist_open#3");
        p.tap("togglebutton");
        until(p, () -> "0x01".equals(plug.attr.get("0x0006/0x0000")));
        p.settle(1100); // events are stamped to the second: the reload's come after the row's query
        p.tap("Devices");
        until(p, () -> shows("\"Desk lamp\"\n        TextView #iot_list_ind \"On\"") && shows("\"Outlet\"\n        TextView #iot_list_ind \"On\""));
    }

    @Test
    public void sirenAndTunableLampAreControlled() {
        devices("tunable", "Ceiling", "siren", "Alarm");
        p.tap("Alarm");
        p.tap("sirent_start");
        until(p, () -> "0x13000A".equals(at("BX_00.00.02.02TC").attr.get("0x0502/0x0000")));
        p.tap("Ceiling");
        p.tap("iot_desklamp_switch"); // the slider works while the lamp is on
        p.tap("colorPicker2@0.5,0.5");
        until(p, () -> "0x0105".equals(at("LIGHTIFY A19 Tunable White").attr.get("0x0300/0x0007")));
    }

    @Test
    public void renameAnAccessory() {
        devices();
        more("Desk lamp", "Rename");
        p.type("newname", "");
        p.tap("OK"); // greyed out for an empty name: the dialog stays
        p.type("newname", "Reading lamp");
        p.tap("OK");
        until(p, () -> p.find("Reading lamp") != null && p.find("Desk lamp") == null);
    }

    @Test
    public void removeAnAccessory() {
        devices();
        // The ID is read before removal, because at returns null afterwards.
        String zb = at("DW_SENSOR").zb;
        more("Front door", "Remove accessory");
        p.tap("Remove");
        // the list reloads by itself after the remove
        until(p, () -> p.find("Outlet") != null && p.find("Front door") == null && at("DW_SENSOR") == null);
        // The app's own device lookup must also forget the removed accessory.
        assertEquals(null, myApplication.getInstance().getDeviceByZbId(zb));
    }

    @Test
    public void accessoryInfo() {
        devices();
        more("Front door", "Accessory info");
        assertEquals(at("DW_SENSOR").zb, String.valueOf(((android.widget.TextView) p.find("iotdevice_deviceid")).getText()));
        assertTrue(shows("#iotdevice_modelname \"DW_SENSOR\""));
    }

    @Test
    public void eventHistoryOfAnAccessoryByPageAndDay() {
        devices();
        // Twenty-two events alternating between the two values, sent straight from the hub rather
        // than through the phone.
        for (int i = 0; i < 22; i++) Hub.sense(Servers.HUB_SID, at("DW_SENSOR").zb, "0x0500", "0x0002", i % 2 == 0 ? "0x0001" : "0x0000");
        more("Front door", "Event activity");
        until(p, () -> p.top() instanceof ActivityActivity && p.find("primary_info#20") != null);
        // The first page ends by primary_info#20, and scrolling to its end must load the rest, up
        // to #22.
        p.scroll("recyclelist"); // the end of the first page: the next one is loaded
        until(p, () -> p.find("primary_info#22") != null);
        p.menu("Filter");
        p.type("datePicker", "2020-01-01");
        p.tap("OK");
        // A day with no events shows the empty view.
        until(p, () -> p.find("activity_empty") != null);
        p.menu("Filter");
        p.tap("OK"); // today
        until(p, () -> p.find("Front door alarm") != null);
    }

    @Test
    public void joiningTheHubsWifiRestartsTheServiceThatRecordsEvents() {
        devices();
        // instanceCount is read before the Wi-Fi switch, so the check below proves exactly one new
        // service instance.
        int before = MQTTService.instanceCount;
        MQTTService.learnedIrRunning = false;
        p.wifi(Servers.HUB_SID);
        until(p, () -> MQTTService.learnedIrRunning);
        assertEquals(before + 1, MQTTService.instanceCount);
        String zb = at("DW_SENSOR").zb;
        p.sense(zb, "0x0500", "0x0002", "0x0001");
        // event 0, a door opening, is recorded only from a hub report
        until(p, () -> SmartRouterDatabase.getInstance(p.top()).findEventByType(myApplication.getInstance().getDeviceByZbId(zb), 0) != null);
    }
}
