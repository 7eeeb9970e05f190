package com.zenvivio.smartrouter2.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvivio.smartrouter2.Idle;
import com.zenvivio.smartrouter2.myApplication;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.EventInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import host.Hub;
import host.Servers;

/** What MQTTService makes of the hub's reports, per kind of accessory, and after its link to the broker broke. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryReportsTest {
    myApplication app;
    ServiceController<MQTTService> service;

    /** Signed in with the seeded accessories and those of kinds, MQTTService subscribed to the hub. */
    void listening(String... kinds) {
        app = IotListTest.signIn();
        for (String k : kinds) Servers.addAccessory(k, k);
        boolean[] loaded = {false};
        app.loadDevices(ok -> loaded[0] = true);
        Idle.until(() -> loaded[0]);
        MQTTService.learnedIrRunning = false;
        service = Robolectric.buildService(MQTTService.class).create();
        service.withIntent(new Intent()).startCommand(0, 1);
        Idle.until(() -> MQTTService.learnedIrRunning);
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
    }

    DeviceInfo thing(String model) {
        for (DeviceInfo d : app.getThings()) if (model.equals(d.firmwareVersion)) return d;
        return null;
    }

    /** The newest event of type recorded for d (its row id), -1 for none. */
    long newest(DeviceInfo d, int type) {
        EventInfo e = SmartRouterDatabase.getInstance(app).findEventByType(d, type);
        return e == null ? -1 : e.startTime;
    }

    /** The hub reports value for (cluster, attribute) of the accessory of model; then the state the list shows. */
    DeviceInfo report(String model, String cluster, String attribute, String value, int eventType) {
        DeviceInfo d = thing(model);
        long before = newest(d, eventType), second = System.currentTimeMillis() / 1000;
        Idle.until(() -> System.currentTimeMillis() / 1000 > second); // events are stamped to the second
        Hub.sense(Servers.HUB_SID, d.location, cluster, attribute, value);
        Idle.until(() -> newest(d, eventType) > before);
        app.updateIotStateByLastEvent(d);
        return d;
    }

    @Test
    public void eachKindOfReportSetsItsState() {
        listening("leak", "climate", "motion");
        assertTrue(report("DW_SENSOR", "0x0500", "0x0002", "0x0031", 0).online); // door open
        assertFalse(report("DW_SENSOR", "0x0500", "0x0002", "0x0030", 1).online); // and closed
        assertTrue(report("MOTION_SENSOR", "0x0500", "0x0002", "0x0031", 29).online); // motion
        assertEquals(102, report("SZ-WTD02N_SF", "0x0500", "0x0002", "0x0021", 23).colorTempOffset); // wet
        assertEquals(101, report("SZ-WTD02N_SF", "0x0500", "0x0002", "0x0020", 23).colorTempOffset); // dry
        assertEquals(24, report("HT_SENSOR", "0x0402", "0x0000", "0x0960", 22).lightDelta); // 24.00 degrees
        assertEquals(45, report("HT_SENSOR", "0x0405", "0x0000", "0x1194", 23).colorTempOffset); // 45.00 %
        assertEquals(30, report("HT_SENSOR", "0x0001", "0x0020", "0x1E", 21).deviceType); // battery
        assertEquals(127, report("LCT007", "0x0008", "0x0000", "0x7F", 24).brightness); // lamp level
        assertTrue(report("PSMP5_00.00.03.11TC", "0x0006", "0x0000", "0x01", 28).online); // outlet on
    }

    @Test
    public void afterTheLinkBreaksReportsArriveAgain() {
        listening();
        Servers.dropMqtt();
        DeviceInfo door = thing("DW_SENSOR");
        long before = newest(door, 0);
        int[] tick = {0};
        // the client connects again by itself and subscribes again; until then a report can pass unseen
        Idle.until(() -> {
            if (tick[0]++ % 100 == 99) Hub.sense(Servers.HUB_SID, door.location, "0x0500", "0x0002", "0x0031");
            return newest(door, 0) > before;
        });
    }
}
