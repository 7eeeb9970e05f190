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
        DeviceInfo fresh = sensor("0x1234");
        app.updateIotStateByLastEvent(fresh);
        assertEquals(55, fresh.deviceType);
        assertEquals(false, fresh.online);
        assertEquals(Integer.valueOf(1), app.getEventValue(fresh, 29));
        assertTrue(app.pendingDevices.get("0x1234"));
    }

    @Test
    public void noEventLeavesTheValueUnknown() {
        app.recordMotion(sensor("0x5678"), 0);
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
        second.time = db.insertIrRecord(second);
        second.code = "22BB";
        assertEquals(1, db.updateIrRecord(second));
        List<IrCode> all = db.getAllIrRecords();
        assertEquals(3, all.size());
        assertNull(all.get(0).code);
        assertEquals(7, all.get(0).format);
        assertEquals(2, all.stream().filter(c -> c.code != null).count());
        assertTrue(all.stream().anyMatch(c -> "second".equals(c.name) && "22BB".equals(c.code)));
    }

    /** Stores a rule row (the app only reads rules) and returns its id. */
    static long insertRule(SmartRouterDatabase db, String values) throws Exception {
        java.lang.reflect.Field f = SmartRouterDatabase.class.getDeclaredField("db");
        f.setAccessible(true);
        android.database.sqlite.SQLiteDatabase sql = (android.database.sqlite.SQLiteDatabase) f.get(db);
        sql.execSQL("INSERT INTO rule_table (rule_id, rule_name, rule_tri_type, rule_tl_routerid, rule_tl_location_type,"
                + " rule_tl_lat, rule_tl_lon, rule_tt_weekday, rule_tt_am, rule_tt_hr, rule_tt_min, rule_te_iotid,"
                + " rule_te_active, rule_act_scenelist, rule_act_iotlist, rule_enabled, rule_notify_enabled)"
                + " VALUES (NULL, " + values + ")");
        return android.database.DatabaseUtils.longForQuery(sql, "SELECT max(rule_id) FROM rule_table", null);
    }

    @Test
    public void storedRuleIsReadWithItsTriggerAndDays() throws Exception {
        long id = insertRule(db, "'Wake', 1, 7, 0, 0, 0, '1000001', 0, 7, 30, -1, 0, '', '', 1, 0");
        ItemInfo rule = db.getRule(id);
        assertEquals("Wake", rule.title);
        assertEquals(1, rule.device.type);
        assertEquals(7, rule.device.actionType);
        assertEquals(30, rule.device.mode);
        assertArrayEquals(new boolean[]{true, false, false, false, false, false, true}, rule.device.repeatDays);
        assertTrue(rule.enabled);
        assertNull(db.getRule(id + 1));
    }
}
