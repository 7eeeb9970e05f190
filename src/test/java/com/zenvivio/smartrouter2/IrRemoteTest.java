/*
 * Drives the app end to end under Robolectric against the host servers. Each test signs in afresh,
 * opens the IR tab and adds appliances through the hub by walking the type, brand and model
 * pickers. Appliances are read back from the app database with saved(), and hubGot, the hub
 * device's irSent list, records each frame the hub receives. The tests count and compare frames in
 * that list, and the last test calls the hex and payload helpers directly.
 */
package com.zenvivio.smartrouter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridaza.IRKit.IRKit;
import com.pridaza.bomeansremote.RemoteGeneralACActivity;
import com.pridaza.bomeansremote.RemoteGeneralActivity;
import com.zenvivio.smartrouter2.manager.SmartRouterDatabase;
import com.zenvivio.smartrouter2.topic.IrBlaster;
import com.zenvivio.smartrouter2.topic.IrCode;

import java.time.Duration;
import java.util.List;

import host.Phone;
import host.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IR appliances from the IR database: added, edited, deleted, and a TV and an AC driven through the hub. */
@RunWith(RobolectricTestRunner.class)
public class IrRemoteTest {
    /** The frame of the Sunly SUN-TV1 power key as the hub gets it. */
    static final String TV_POWER = "70 94 19 06 0A 14 28 23 30 02 94 11 9A 06 30 02 20 4E CA 08 00 11 21 31 40 1C 00 10 11 11 12 21 22 22 21 22 22 12 22 32 34";
    Phone p;
    List<String> hubGot;

    @After
    public void end() {
        // JUnit runs end() even if signIn fails before Phone.start assigns p, so p can still be
        // null here.
        if (p != null) p.end();
    }

    @Before
    public void signIn() {
        Servers.startAll();
        Servers.reset();
        // The hub's received frames are held in one list for the whole test, so later sizes count
        // every press since sign-in.
        hubGot = Servers.device(Servers.HUB_SID).irSent;
        p = Phone.start();
        p.settle(4000);
        p.tap("Continue");
        p.type("account_field", Servers.USER);
        p.type("password_field", Servers.PASSWORD);
        p.tap("btn_login");
        p.settle(3000);
        p.tap("tab_ir");
    }

    /** Adds an appliance through the hub: type, brand and model (each found with the search box). */
    void add(String type, String brand, String model, String name) throws Exception {
        p.menu("menu_add_ir");
        p.tap("Home hub");
        p.tap("selectir_click");
        p.settle(2000);
        p.tap(type);
        p.settle(2000);
        // Only the first three letters are typed, so "Sunly" searches "Sun". A brand shorter than
        // three characters would throw here.
        p.type("search_view", brand.substring(0, 3));
        p.tap(brand);
        p.settle(2000);
        // The part after the first four characters is typed, so "SUN-TV2" searches "TV2".
        p.type("search_view", model.substring(4));
        p.tap(model);
        p.type("addir_name", name);
        p.tap("toolbar_save");
    }

    List<IrCode> saved() {
        return SmartRouterDatabase.getInstance(p.top()).getAllIrRecords();
    }

    @Test
    public void addAnApplianceFromTheDatabase() throws Exception {
        add("TV", "Sunly", "SUN-TV2", "Living room");
        assertTrue(p.top() instanceof ActivityRouters);
        assertTrue(p.screen().contains("\"Sunly,2017\""));
        // Index 2 is the appliance just added, because the database already holds two records; the
        // edit test's counts of 3 and then 2 show the same.
        IrCode tv = saved().get(2);
        // As asserted, the model ends up in name and the typed name in code, while the brand ids
        // "1" and "12" sit on device and pairedDevice.
        assertEquals("1", tv.device.brand);
        assertEquals("12", tv.pairedDevice.brand);
        assertEquals("SUN-TV2", tv.name);
        assertEquals("Living room", tv.code);
    }

    @Test
    public void editThenDeleteAnAppliance() throws Exception {
        add("TV", "Sunly", "SUN-TV1", "Den");
        p.tap("act_more");
        p.tap("Edit");
        // The edit screen shows the current brand and model joined with a comma.
        assertEquals("Sunly, SUN-TV1", ((TextView) p.find("secondary_info")).getText().toString());
        p.tap("selectir_click");
        p.settle(1000);
        p.tap("TV");
        p.settle(1000);
        p.tap("Orbix");
        p.settle(2000);
        p.tap("ORB-TV1");
        p.tap("toolbar_save");
        assertEquals(3, saved().size());
        // Choosing the Orbix model replaces the paired brand id, so "12" becomes "13", without
        // adding a record.
        assertEquals("13", saved().get(2).pairedDevice.brand);
        assertTrue(p.screen().contains("\"ORB-TV1\""));

        p.tap("act_more");
        p.tap("Delete");
        p.tap("Remove");
        assertEquals(2, saved().size());
        assertFalse(p.screen().contains("ORB-TV1"));
    }

    @Test
    public void aTvKeySendsItsFrameToTheHub() throws Exception {
        add("TV", "Sunly", "SUN-TV1", "TV");
        p.tap("SUN-TV1");
        p.settle(1000);
        assertTrue(p.top() instanceof RemoteGeneralActivity);
        p.tap("ir_key_power_toggle");
        p.settle(500);
        // One press sends one frame.
        assertEquals(List.of(TV_POWER), hubGot);
        p.tap("ir_key_volume_up");
        p.settle(500);
        assertEquals(2, hubGot.size());
        // The volume key sends a second frame that differs from the power frame.
        assertNotEquals(TV_POWER, hubGot.get(1));
    }

    /**
     * Child 0 of tvGrid is the clock, 1 the mode and 2 the temperature, as the AC tests read them.
     */
    TextView lcd(int i) {
        return (TextView) ((ViewGroup) p.find("tvGrid")).getChildAt(i);
    }

    @Test
    public void anAirConditionerIsDrivenAndKeepsItsState() throws Exception {
        add("Air Conditioner", "Sunly", "SUN-AC1", "Bedroom");
        p.tap("SUN-AC1");
        p.settle(1000);
        assertTrue(p.top() instanceof RemoteGeneralACActivity);
        // The first press sends one frame, and the temperature shows 25.
        p.tap("btnac1");
        assertEquals(1, hubGot.size());
        assertEquals("25", lcd(2).getText().toString());
        p.tap("btnspinner2");
        p.tap("22");
        p.settle(300);
        assertEquals("22", lcd(2).getText().toString());
        p.tap("btnspinner1");
        p.tap("Heat");
        p.settle(300);
        assertEquals("Heat", lcd(1).getText().toString());
        // Three frames in all: the first press, then one each for the temperature and the mode
        // change.
        assertEquals(3, hubGot.size());
        assertNotEquals(hubGot.get(1), hubGot.get(2));

        p.back();
        p.tap("SUN-AC1");
        p.settle(1000);
        // Reopening the same appliance restores 22 and Heat without sending a frame.
        assertEquals("22", lcd(2).getText().toString());
        assertEquals("Heat", lcd(1).getText().toString());
        assertEquals(3, hubGot.size());

        p.back();
        add("Air Conditioner", "Sunly", "SUN-AC2", "Hall");
        p.tap("SUN-AC2");
        p.settle(1000);
        p.tap("btnac1");
        // A second AC model does not take over the first one's Heat; after its first press it
        // shows Auto.
        assertEquals("Auto", lcd(1).getText().toString());
    }

    @Test
    public void theAcClockKeepsTime() throws Exception {
        add("Air Conditioner", "Sunly", "SUN-AC1", "Bedroom");
        p.tap("SUN-AC1");
        p.settle(1000);
        assertTrue(lcd(0).getText().toString().matches("\\d+:\\d+"));
        // The clock is blanked and the looper advanced 6 s, so the check passes only if a timer
        // rewrites the clock within that time.
        lcd(0).setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(lcd(0).getText().toString().matches("\\d+:\\d+"));
    }

    @Test
    public void aFrameIsSentAsItsSpacedPayload() {
        byte[] frame = {(byte) 0xFF, 0x61, 0x00, 0x03, 0x00, 0x21, (byte) 0xAB, 0x0C, 0x7F, 0x58, (byte) 0xF0};
        // toHex writes uppercase pairs without separators.
        assertEquals("FF6100030021AB0C7F58F0", IrBlaster.toHex(frame));
        // extractCode returns bytes 6 to 8 of that frame, AB 0C 7F, separated by spaces. A
        // five-byte string with none of those bytes returns "IR94BAD".
        assertEquals("AB 0C 7F", IrCode.extractCode(IrBlaster.toHex(frame)));
        assertEquals("IR94BAD", IrCode.extractCode("FF61000300"));
    }
}
