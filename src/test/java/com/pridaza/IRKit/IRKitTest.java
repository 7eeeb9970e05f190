/*
 * Exercises IRKit and IRAPI end to end. Before the class runs, host.Servers serves the IR web API
 * and a WifiIrDevice listens for commands. setUp gives each test the same fake Wi-Fi, API key and
 * device address, plus a fresh capturing Blaster. Callbacks put asynchronous results into
 * AtomicReferences, and await polls them while running pending main-looper work. Tests check
 * either what the Blaster captured, split into UART commands by frames, or, after setIRHW(null),
 * what the device received. All tests share the device, so checks on its received list count from
 * a size taken beforehand.
 */
package com.pridaza.IRKit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pridaza.irapi.ACGUIFeatures;
import com.pridaza.irapi.IRAPI;
import com.pridaza.irapi.ICreateRemoteCallback;
import com.pridaza.irapi.IGetAvailableKeyListCallback;
import com.pridaza.irapi.IRRemote;
import com.pridaza.irapi.KeyInfo2;
import com.pridaza.irblaster.command.IRUARTCommand;
import com.pridaza.wifi2ir.ISmartLinkCallback;
import com.pridaza.wifi2ir.ModuleInfo;

import host.WifiIrDevice;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** The IR kit's jobs through IRKit / IRAPI, against the web API and Wi-Fi-to-IR device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IRKitTest {
    static WifiIrDevice device;

    /** An IR blaster given to setIRHW: keeps what it is asked to send. */
    static class Blaster implements BIRIRBlaster {
        /**
         * A copy-on-write list, safe to read from the test thread whatever thread IRKit sends on;
         * each array is stored as given, not copied.
         */
        final List<byte[]> sent = new CopyOnWriteArrayList<>();
        public int isConnection() { return 0; }
        public int sendData(byte[] data) { sent.add(data); return 0; }
        public void setReceiveDataCallback(BIRReceiveDataCallback callback) { }
    }

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * capture list.
     */
    Blaster blaster = new Blaster();

    @BeforeClass
    public static void startStandIns() throws Exception {
        host.Servers.startAll(); // serves the IR web API on port 80 beside the other stand-ins
        // Kept in a static field so every test talks to the same device; it is stopped after the
        // class.
        device = new WifiIrDevice().start();
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        device.stop();
    }

    @Before
    public void setUp() {
        // the phone's Wi-Fi: a one-address network on loopback, so broadcasts reach the device stand-in
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        // -1 sets every netmask bit, so the network holds a single address.
        dhcp.netmask = -1;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // Runs before every test, so a key cleared by one test (as webErrors does) is set again
        // for the next.
        IRKit.setup("test-key", RuntimeEnvironment.getApplication());
        IRKit.SetWifiToIRIp("127.0.0.1");
        // Installed again each time because several tests switch to setIRHW(null) to route sends
        // to the device.
        IRKit.setIRHW(blaster);
    }

    static <T> T await(Supplier<T> s) throws Exception {
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, then fails.
        for (int i = 0; i < 1000; i++) {
            // Idling the main looper runs callbacks that IRKit posts to the main thread, which
            // Robolectric otherwise leaves queued.
            shadowOf(Looper.getMainLooper()).idle();
            T v = s.get();
            // Both null and Boolean.FALSE count as not ready, so a Supplier can return a
            // condition; a callback that delivers false can never end the wait.
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Web call result as {result, error}. */
    static class Web implements IWebAPICallBack {
        /**
         * Holds {result, error} once onPostExecute fires, with the error boxed to Integer.
         */
        final AtomicReference<Object[]> r = new AtomicReference<>();
        public void onPreExecute() { }
        public void onProgressUpdate(Integer... p) { }
        public void onPostExecute(Object result, int error) { r.set(new Object[] { result, error }); }
        /**
         * Requires error code 0 before handing back the result.
         */
        Object ok() throws Exception { Object[] v = await(r::get); assertEquals(0, v[1]); return v[0]; }
        int error() throws Exception { return (Integer) await(r::get)[1]; }
    }

    static class Create implements IRemoteCreateCallBack {
        final AtomicReference<Object[]> r = new AtomicReference<>();
        public void onPreCreate() { }
        public void onProgressUpdate(Integer... p) { }
        public void onCreateResult(Object obj, int error) { r.set(new Object[] { obj, error }); }
        /**
         * Same pattern for remote creation: waits for the result, requires error 0 and casts it to
         * BIRRemote.
         */
        BIRRemote remote() throws Exception { Object[] v = await(r::get); assertEquals(0, v[1]); return (BIRRemote) v[0]; }
    }

    static BIRRemote create(String type, String brand, String model) throws Exception {
        Create c = new Create();
        IRKit.createRemote(type, brand, model, c);
        return c.remote();
    }

    /** The UART frames in one send (several when packed back to back). */
    static List<IRUARTCommand> frames(byte[] d) {
        List<IRUARTCommand> r = new ArrayList<>();
        for (int i = 0; i + 8 <= d.length; ) {
            // Frame length is a little-endian 16-bit count from bytes 3 and 4, plus 6; for
            // example, bytes 0x0A and 0x00 give a 16-byte frame. The loop stops once fewer than 8
            // bytes remain, so a shorter tail is ignored.
            int n = (d[i + 3] & 0xff) + ((d[i + 4] & 0xff) << 8) + 6;
            r.add(new IRUARTCommand(Arrays.copyOfRange(d, i, i + n)));
            i += n;
        }
        return r;
    }

    IRUARTCommand lastSent() {
        // The first frame of the most recent send.
        return frames(blaster.sent.get(blaster.sent.size() - 1)).get(0);
    }

    @Test
    public void webLookups() throws Exception {
        Web w = new Web();
        // For the "tw" request the test expects an English name and a localized locationName.
        IRKit.webGetTypeList("tw", w);
        TypeItem[] types = (TypeItem[]) w.ok();
        assertEquals("2", types[1].typeId);
        assertEquals("Air Conditioner", types[1].name);
        assertEquals("冷氣", types[1].locationName);

        w = new Web();
        IRKit.webGetBrandList("1", 1, 5, "en", null, w);
        assertEquals("13", ((BrandItem[]) w.ok())[0].brandId);
        w = new Web();
        IRKit.webGetTopBrandList("1", 0, 1, "en", false, w);
        BrandItem[] top = (BrandItem[]) w.ok();
        assertEquals(1, top.length);
        assertEquals("Orbix", top[0].name);

        w = new Web();
        IRKit.webGetRemoteModelList("1", "12", w);
        ModelItem[] models = (ModelItem[]) w.ok();
        assertEquals(3, models.length);
        assertEquals("43B2", models[1].machineModel);

        AtomicReference<List<KeyInfo2>> keys = new AtomicReference<>();
        // Called straight through IRAPI, whose callback gets either the key list or an error code;
        // an error fails the test.
        IRAPI.getAvailableKeyList("1", "cn", false, new IGetAvailableKeyListCallback() {
            public void onDataReceived(List<KeyInfo2> k) { keys.set(k); }
            public void onError(int errorCode) { fail("error " + errorCode); }
        });
        assertEquals("菜单", await(keys::get).get(3).keyNameLocalized);

        w = new Web();
        IRKit.webGetSmartPickerKeysByType("1", true, w);
        assertEquals(Arrays.asList("IR_KEY_POWER_TOGGLE", "IR_KEY_VOLUME_UP", "IR_KEY_MENU"), Arrays.asList((String[]) w.ok()));

        w = new Web();
        IRKit.webVSearch("Sunly TV volume up", "en", w);
        VoiceSearchResultItem found = (VoiceSearchResultItem) w.ok();
        assertEquals("1", found.typeItem.typeId);
        assertEquals("12", found.brandItem.brandId);
        assertEquals("IR_KEY_VOLUME_UP", found.keyItem.keyId);
    }

    @Test
    public void webErrors() throws Exception {
        Web w = new Web();
        // An unknown brand id is expected to give error code 9, and an empty API key error 6.
        IRKit.webGetRemoteModelList("1", "99", w);
        assertEquals(9, w.error());
        // The empty key lasts only for this test, because setUp sets the key again.
        IRKit.setAPIKey("");
        w = new Web();
        IRKit.webGetTypeList("en", true, w);
        assertEquals(6, w.error());
    }

    @Test
    public void tvRemoteTransmits() throws Exception {
        BIRRemote tv = create("1", "12", "SUN-TV1");
        assertEquals(Arrays.asList("IR_KEY_POWER_TOGGLE", "IR_KEY_VOLUME_UP", "IR_KEY_VOLUME_DOWN", "IR_KEY_MENU"), Arrays.asList(tv.getAllKeys()));
        assertArrayEquals(new String[] { "32A1", "40A1" }, tv.getMachineModels());
        // transmitIR returns 0 when the key is sent; a key the remote lacks is expected to return
        // 16.
        assertEquals(0, tv.transmitIR("IR_KEY_VOLUME_UP", null));
        IRUARTCommand sent = lastSent();
        assertEquals(IRUARTCommand.IR_UART_COMMAND_FRAME_DATA_TX, sent.getCommandID());
        // The first two payload bytes, read as a little-endian value, must equal 38000.
        assertEquals(38000, (sent.getPayload()[0] & 0xff) | ((sent.getPayload()[1] & 0xff) << 8));
        assertEquals(16, tv.transmitIR("IR_KEY_NO_SUCH", null));

        // A null model gives the remote the test calls combined; its send packs three frames back
        // to back, the last a multi-frame command.
        BIRRemote combined = create("1", "12", null);
        assertEquals("Sunly", combined.getBrandName());
        assertEquals(0, combined.transmitIR("IR_KEY_MENU", null));
        List<IRUARTCommand> all = frames(blaster.sent.get(blaster.sent.size() - 1));
        assertEquals(3, all.size());
        assertEquals(IRUARTCommand.IR_UART_COMMAND_MULTI_FRAME_DATA_TX, all.get(2).getCommandID());
    }

    IRRemote createAc(String model) throws Exception {
        AtomicReference<IRRemote> r = new AtomicReference<>();
        // Built through IRAPI instead of IRKit; waits for the callback and fails on an error code.
        IRAPI.createRemote("2", "12", model, false, new ICreateRemoteCallback() {
            public void onRemoteCreated(IRRemote remote) { r.set(remote); }
            public void onError(int errorCode) { fail("error " + errorCode); }
        });
        return await(r::get);
    }

    @Test
    public void acRemoteKeepsState() throws Exception {
        IRRemote ac = createAc("SUN-AC1");
        assertSame(ACGUIFeatures.DisplayMode.getDisplayMode(1), ac.acGetGuiFeatures().displayMode);
        assertArrayEquals(new String[] { "SA-09", "SA-12" }, ac.getModels());
        assertEquals(7, ac.acGetActiveKeys().length);
        // Before POWER_ON is sent the temperature key is refused, and afterwards it is accepted.
        assertFalse(ac.transmitIR("IR_ACKEY_TEMP"));
        assertTrue(ac.transmitIR("IR_ACKEY_POWER", "IR_ACOPT_POWER_ON"));
        assertEquals(7, ac.acGetActiveKeys().length);
        assertArrayEquals(new String[] { "IR_ACKEY_ONTIMER", "IR_ACKEY_OFFTIMER" }, ac.acGetTimerKeys());

        // The key leaves the temperature at 26 here; the frame and the state snapshot taken now
        // become the reference.
        assertTrue(ac.transmitIR("IR_ACKEY_TEMP"));
        assertEquals("IR_ACSTATE_TEMP_26", ac.acGetKeyOption("IR_ACKEY_TEMP").options[ac.acGetKeyOption("IR_ACKEY_TEMP").currentOption]);
        byte[] frame26 = blaster.sent.get(blaster.sent.size() - 1);
        byte[] state = ac.acGetStateData();
        assertTrue(ac.transmitIR("IR_ACKEY_MODE", "IR_ACOPT_MODE_DRY"));
        assertFalse(Arrays.equals(frame26, blaster.sent.get(blaster.sent.size() - 1)));
        // Restoring the snapshot undoes the DRY mode change, so the mode option is back at index
        // 0.
        assertTrue(ac.acSetStateData(state));
        assertEquals(0, ac.acGetKeyOption("IR_ACKEY_MODE").currentOption);
        ac.acSetOnTime(1, 30, 0);
        // With the on-timer off, the restored state sends exactly the 26-degree frame again;
        // turning the on-timer on, with the time set by acSetOnTime, changes the bytes.
        assertTrue(ac.transmitIR("IR_ACKEY_ONTIMER", "IR_ACOPT_ONTIMER_OFF"));
        assertArrayEquals(frame26, blaster.sent.get(blaster.sent.size() - 1));
        assertTrue(ac.transmitIR("IR_ACKEY_ONTIMER", "IR_ACOPT_ONTIMER_ON"));
        assertFalse(Arrays.equals(frame26, blaster.sent.get(blaster.sent.size() - 1)));

        BIRRemote combined = create("2", "12", null);
        assertArrayEquals(new String[] { "SA-09", "SA-12", "SB-18" }, combined.getMachineModels());
        assertEquals(0, combined.transmitIR("IR_ACKEY_POWER", "IR_ACOPT_POWER_ON"));
        // The combined AC remote sends two frames for one key.
        assertEquals(2, frames(blaster.sent.get(blaster.sent.size() - 1)).size());
    }

    @Test
    public void tvSmartPickerFindsTheRemote() throws Exception {
        BIRRemote mine = create("1", "12", "SUN-TV2");
        Create c = new Create();
        IRKit.createSmartPicker("1", "12", false, c);
        BIRTVPicker picker = (BIRTVPicker) (Object) await(c.r::get)[0];
        String key = picker.begin();
        int result = 1;
        // Each round compares the picker's candidate bytes with what the real SUN-TV2 remote sends
        // for the same key and answers with whether they match. keyResult is expected to return 1
        // to continue, 0 once a model is found and 2 when none is left.
        while (result == 1) {
            picker.transmitIR();
            byte[] tried = blaster.sent.get(blaster.sent.size() - 1);
            // Sends the same key from the known remote so the two latest captures can be compared
            // byte for byte.
            mine.transmitIR(key, null);
            result = picker.keyResult(Arrays.equals(tried, blaster.sent.get(blaster.sent.size() - 1)));
            key = picker.getNextKey();
        }
        assertEquals(0, result);
        assertEquals("SUN-TV2", picker.getPickerResult()[0].modelID);

        picker.begin();
        while ((result = picker.keyResult(false)) == 1) ;
        assertEquals(2, result);
        assertNull(picker.getPickerResult());
    }

    @Test
    public void acSmartPickerStepsThroughModels() throws Exception {
        AtomicReference<ACSmartPicker> r = new AtomicReference<>();
        IRKit.createAcSmartPicker("2", "12", false, new IRemoteACCreateCallBack() {
            public void onError(int errorCode) { fail("error " + errorCode); }
            public void onDataReceived(ACSmartPicker picker) { r.set(picker); }
        });
        ACSmartPicker picker = await(r::get);
        ACSmartInfo info = picker.begin();
        assertEquals("IR_ACKEY_POWER", info.key);
        assertEquals("SUN-AC1", info.remote.model);
        // The supplier transmits on each poll until the Blaster has captured something, so it may
        // send more than once.
        await(() -> { picker.transmitIR(); return !blaster.sent.isEmpty(); });
        // A no moves to the next model and a yes to the next key. The expected order is SUN-AC1
        // then SUN-AC2, and POWER then MODE. After the last yes the result is 0 with SUN-AC2
        // chosen, and a no after that returns 2.
        assertEquals(1, picker.keyResult(false));
        assertEquals("SUN-AC2", picker.getNextModel().model);
        assertEquals(1, picker.keyResult(true));
        assertEquals("IR_ACKEY_MODE", picker.getNextKey());
        assertEquals(1, picker.keyResult(true));
        assertEquals(0, picker.keyResult(true));
        assertEquals("SUN-AC2", picker.getPickerResult().modelID);
        assertEquals(2, picker.keyResult(false));
    }

    @Test
    public void readerLearnsAKeyAndFindsItsRemote() throws Exception {
        // With no blaster installed, sends and firmware requests go to the Wi-Fi device at the
        // address set in setUp.
        IRKit.setIRHW(null);
        AtomicReference<String> version = new AtomicReference<>();
        IRKit.getIrBlasterFirmwareVersion(version::set);
        assertEquals(WifiIrDevice.VERSION, await(version::get));
        AtomicReference<Boolean> sleep = new AtomicReference<>();
        // The first toggle is expected to report true.
        IRKit.toggleSleepMode(sleep::set);
        assertTrue(await(sleep::get));
        sleep.set(null);
        // The second toggle is expected to report the opposite; negating it lets await, which
        // ignores false, see true.
        IRKit.toggleSleepMode(b -> sleep.set(!b));
        assertTrue(await(sleep::get));

        BIRRemote tv = create("1", "12", "SUN-TV3");
        int before = device.received.size();
        tv.transmitIR("IR_KEY_MENU", null);
        // Waits until the device has logged this MENU send before the reader is created.
        await(() -> device.received.size() > before);

        AtomicReference<BIRReader> reader = new AtomicReference<>();
        IRKit.createIRReader(false, new BIRReaderCallback() {
            public void onReaderCreated(BIRReader r) { reader.set(r); }
            public void onReaderCreateFailed() { fail(); }
        });
        AtomicReference<List<BIRReader.ReaderMatchResult>> learned = new AtomicReference<>();
        AtomicReference<List<BIRReader.RemoteMatchResult>> remotes = new AtomicReference<>();
        await(reader::get).startLearningAndSearchCloud(true, BIRReader.PREFER_REMOTE_TYPE.TV, new BIRReader.BIRReaderRemoteMatchCallback() {
            public void onFormatMatchSucceeded(List<BIRReader.ReaderMatchResult> result) { learned.set(result); }
            public void onFormatMatchFailed(BIRReader.FormatParsingErrorCode code) { fail(code.name()); }
            public void onRemoteMatchSucceeded(List<BIRReader.RemoteMatchResult> result) { remotes.set(result); }
            public void onRemoteMatchFailed(BIRReader.CloudMatchErrorCode code) { fail(code.name()); }
        });
        BIRReader.ReaderMatchResult key = await(learned::get).get(0);
        // The learned key is expected as format SON_40K with custom code 0x01 and key code 0x60,
        // and the cloud search is expected to name SUN-TV3 first.
        assertEquals("SON_40K", key.formatId);
        assertEquals(0x01, key.customCode);
        assertEquals(0x60, key.keyCode);
        assertEquals("SUN-TV3", await(remotes::get).get(0).remoteName);
        // Clears the receive callback on the hardware IRKit now holds, so nothing from this reader
        // reacts in later tests.
        IRKit._irHw.setReceiveDataCallback(null);
    }

    @Test
    public void readerTellsAnAcFormat() throws Exception {
        IRKit.setIRHW(null);
        BIRRemote ac = create("2", "12", "SUN-AC2");
        int before = device.received.size();
        ac.transmitIR("IR_ACKEY_POWER", null);
        // The device must log the AC POWER send before learning starts.
        await(() -> device.received.size() > before);

        AtomicReference<BIRReader> reader = new AtomicReference<>();
        IRKit.createIRReader(false, new BIRReaderCallback() {
            public void onReaderCreated(BIRReader r) { reader.set(r); }
            public void onReaderCreateFailed() { fail(); }
        });
        AtomicReference<BIRReader.ReaderMatchResult> match = new AtomicReference<>();
        await(reader::get).startLearningAndGetData(BIRReader.PREFER_REMOTE_TYPE.AC, new BIRReader.BIRReaderFormatMatchCallback() {
            public void onLearningDataReceived(byte[] data) { }
            public void onLearningDataFailed(BIRReader.LearningErrorCode code) { fail(code.name()); }
            public void onFormatMatchSucceeded(BIRReader.ReaderMatchResult result) { match.set(result); }
            public void onFormatMatchFailed(BIRReader.FormatParsingErrorCode code) { fail(code.name()); }
        });
        // With AC preferred, the match is expected to report an AC format, AC_SUN_38K.
        assertTrue(await(match::get).isAc());
        assertEquals("AC_SUN_38K", match.get().formatId);
        IRKit._irHw.setReceiveDataCallback(null);
    }

    @Test
    public void wifiModuleIsFoundAndDriven() throws Exception {
        AtomicReference<ModuleInfo> found = new AtomicReference<>();
        AtomicReference<Integer> state = new AtomicReference<>();
        IRKit.wifi2IrIsConnect(new ISmartLinkCallback() {
            // State 6 is skipped so the wait ends on the next state, expected to be 7, by which
            // point the module's address has been reported.
            public void onStateChanged(int s) { if (s != 6) state.set(s); }
            public void onDeviceFound(ModuleInfo info) { found.set(info); }
        }, 1000);
        assertEquals(7, (int) await(state::get));
        assertEquals("127.0.0.1", found.get().getModuleIP());

        IRKit.setIRHW(null);
        int n = device.received.size();
        IRKit.wifiIRLed_Color(1f, 0f, 0.5f);
        await(() -> device.received.size() > n);
        // The device is expected to receive 255, 0 and 127, where 127 matches 0.5 * 255 = 127.5
        // truncated; entries n, n+1 and n+2 follow the order of sends made after n was read.
        assertArrayEquals(new byte[] { (byte) 255, 0, 127 }, device.received.get(n).getPayload());
        IRKit.wifiIRSwitch_OnOff(true);
        await(() -> device.received.size() > n + 1);
        assertEquals(IRUARTCommand.IR_UART_COMMAND_SWITCH_ON, device.received.get(n + 1).getCommandID());

        BIRRemote tv = create("1", "13", "ORB-TV1");
        IRKit.wifiIR_setRfRelayMode(true, 0x1234);
        tv.transmitIR("IR_KEY_POWER_TOGGLE", null);
        await(() -> device.received.size() > n + 2);
        IRUARTCommand rf = device.received.get(n + 2);
        assertEquals(IRUARTCommand.IR_UART_COMMAND_2P4G_TX, rf.getCommandID());
        // In relay mode the TV key goes out as a 2.4G transmit command whose payload bytes 1 and 2
        // carry 0x1234 low byte first.
        assertArrayEquals(new byte[] { 0x34, 0x12, (byte) 0x90 }, Arrays.copyOfRange(rf.getPayload(), 1, 4));
        // Switched back off at the end, since all tests share the device.
        IRKit.wifiIR_setRfRelayMode(false, 0);
    }
}
