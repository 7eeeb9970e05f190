/*
 * Each test registers one router, id 7 with sid AA01, from a JSON listing, because the sensors and
 * IR records here point at router 7. Events recorded through myApplication are read back onto a
 * fresh DeviceInfo that has the same location and router. IR records are listed after a
 * placeholder for each known router. A rule is written with saveRules and read back with getRule.
 */
package com.zenvivio.smartrouter2.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvivio.smartrouter2.myApplication;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.IrCode;
import com.zenvivio.smartrouter2.topic.IrDevice;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.topic.SceneInfo;
import com.zenvivio.smartrouter2.topic.Schedule;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events, IR records and rules in the app's database, through myApplication where the app goes that way. */
@RunWith(RobolectricTestRunner.class)
public class SmartRouterDatabaseTest {
    private myApplication app;
    private SmartRouterDatabase db;

    @Before
    public void router() {
        app = myApplication.getInstance();
        db = SmartRouterDatabase.getInstance(app);
        // Saved before every test, so routerIndex 7 in sensor() and format 7 in ir() always name a
        // known router.
        app.saveRouters("{\"meta\":{\"totalCount\":1},\"objects\":[{\"id\":7,\"m2mSid\":\"AA01\",\"name\":\"Hub\",\"status\":\"online\"}]}");
    }

    private DeviceInfo sensor(String location) {
        DeviceInfo dev = new DeviceInfo();
        dev.location = location;
        dev.routerIndex = 7;
        return dev;
    }

    @Test
    public void lastRecordedStatesComeBackOntoTheDevice() {
        DeviceInfo dev = sensor("0x1234");
        app.recordBattery(dev, 55);
        app.recordOnOff(dev, 0);
        app.recordMotion(dev, 1);
        // A new object with the same location shows that the values come from the stored events,
        // not from fields left on dev.
        DeviceInfo fresh = sensor("0x1234");
        app.updateIotStateByLastEvent(fresh);
        // The battery level of 55 lands in deviceType, as in AccessoryReportsTest's battery
        // report.
        assertEquals(55, fresh.deviceType);
        assertEquals(false, fresh.online);
        // Type 29 is the motion event type, the same one AccessoryReportsTest's motion report
        // waits for.
        assertEquals(Integer.valueOf(1), app.getEventValue(fresh, 29));
        // After recording and updating, pendingDevices holds true for this location.
        assertTrue(app.pendingDevices.get("0x1234"));
    }

    @Test
    public void noEventLeavesTheValueUnknown() {
        app.recordMotion(sensor("0x5678"), 0);
        // Only a motion event exists for this location, so type 22 gives null, while
        // getEventLongValue gives 0 rather than null.
        assertNull(app.getEventValue(sensor("0x5678"), 22));
        assertEquals(0, app.getEventLongValue(sensor("0x5678")));
    }

    private IrCode ir(int router, String name) {
        IrCode code = new IrCode();
        code.device = new IrDevice("1", "TV", "Television");
        code.pairedDevice = new IrDevice("9", "Acme", "Acme");
        code.code = "0011AA";
        code.format = router;
        code.name = name;
        return code;
    }

    @Test
    public void irRecordsOfKnownRoutersFollowOnePlaceholderPerRouter() {
        db.insertIrRecord(ir(7, "first"));
        db.insertIrRecord(ir(99, "orphan"));
        IrCode second = ir(7, "second");
        // The value insertIrRecord returns is kept in time, which updateIrRecord uses to find the
        // row; it reports one row changed.
        second.time = db.insertIrRecord(second);
        second.code = "22BB";
        assertEquals(1, db.updateIrRecord(second));
        List<IrCode> all = db.getAllIrRecords();
        // Three entries remain: router 7's placeholder and its two records. The record for router
        // 99, which no saved router has, is not listed.
        assertEquals(3, all.size());
        // The placeholder comes before its router's records and carries no code.
        assertNull(all.get(0).code);
        assertEquals(7, all.get(0).format);
        assertEquals(2, all.stream().filter(c -> c.code != null).count());
        assertTrue(all.stream().anyMatch(c -> "second".equals(c.name) && "22BB".equals(c.code)));
    }

    /** A rule of the given id and trigger type, enabled, with no actions; the caller stores it with saveRules. */
    static ItemInfo rule(long id, String title, int type) {
        ItemInfo rule = new ItemInfo();
        // startTime serves as the rule id that getRule looks up.
        rule.startTime = id;
        rule.title = title;
        rule.device = new Schedule();
        rule.device.type = type;
        rule.scene = new SceneInfo();
        rule.enabled = true;
        return rule;
    }

    @Test
    public void storedRuleIsReadWithItsTriggerAndDays() {
        ItemInfo wake = rule(5, "Wake", 1);
        wake.device.actionType = 7;
        wake.device.mode = 30;
        // Flags Monday and Sunday in the 0-Monday numbering. The array comparison also checks that
        // the five other days stay false.
        wake.device.repeatDays[0] = wake.device.repeatDays[6] = true;
        db.saveRules(List.of(wake));
        ItemInfo rule = db.getRule(5);
        assertEquals("Wake", rule.title);
        assertEquals(1, rule.device.type);
        assertEquals(7, rule.device.actionType);
        assertEquals(30, rule.device.mode);
        assertArrayEquals(new boolean[]{true, false, false, false, false, false, true}, rule.device.repeatDays);
        assertTrue(rule.enabled);
        // An id that was never stored gives null, not an empty rule.
        assertNull(db.getRule(6));
    }
}
