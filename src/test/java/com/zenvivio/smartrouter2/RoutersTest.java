package com.zenvivio.smartrouter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.smartrouter2.manager.AccountManager;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.topic.TopicDetails;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Phone;
import host.Servers;

/** The routers of the main screen: list, add on the current Wi-Fi, rename, info, remove, choose; local URL. */
@RunWith(RobolectricTestRunner.class)
public class RoutersTest {
    private Phone p;

    @After
    public void end() {
        if (p != null) p.end();
    }

    /** From the start: what's new, sign in, the main screen's router list loaded and probed. */
    private void signIn(String email, String password) {
        // The app's session from an earlier test is unknown to the reset cloud: end it.
        TopicDetails cre = new TopicDetails();
        cre.key = email;
        List<Boolean> ended = new ArrayList<>();
        AccountManager.getInstance().logout(cre, null, null, (ok, msg, code) -> ended.add(ok));
        Idle.until(() -> !ended.isEmpty());
        p = Phone.start();
        until(() -> p.find("Continue") != null);
        p.tap("Continue");
        p.type("account_field", email);
        p.type("password_field", password);
        p.tap("btn_login");
        until(() -> p.top() instanceof ActivityRouters && !((SwipeRefreshLayout) p.find("laySwipe")).isRefreshing()
                && !p.screen().contains("Connecting"));
    }

    private void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out:\n" + p.screen(), System.currentTimeMillis() < end);
            p.settle(200);
        }
    }

    /** The texts of the dialog shown, one a line, or null. */
    private String dialog() {
        String s = p.screen();
        int i = s.indexOf("-- dialog\n");
        if (i < 0) return null;
        StringBuilder b = new StringBuilder();
        Matcher m = Pattern.compile("\"(.*)\"").matcher(s.substring(i));
        while (m.find()) b.append(b.length() > 0 ? "\n" : "").append(m.group(1));
        return b.toString();
    }

    private String text(String what) {
        return ((TextView) p.find(what)).getText().toString();
    }

    /** Adds the router of the Wi-Fi the phone is on; returns its model as the screen shows it. */
    private String addRouterNamed(String name) {
        p.menu("Add router");
        String model = text("addrouter_modelname");
        p.type("addrouter_routername", name);
        p.menu("Save");
        return model;
    }

    @Test
    public void listsTheRoutersWithTheirOnlineState() {
        Servers.reset();
        Servers.setOnline(Servers.HUB_SID, false);
        Servers.device(Servers.ROUTER_SID).reports = false;
        signIn(Servers.USER, Servers.PASSWORD);
        // The cloud lists the router offline, but the P2P probe reaches it.
        assertEquals("Living room router", text("primary_info#1"));
        assertEquals("Online", text("secondary_info2#1"));
        // The cloud lists the hub offline and the probe cannot reach it either.
        assertEquals("Home hub", text("primary_info#2"));
        assertEquals("Offline", text("secondary_info2#2"));
        // A later listing finds the tunnel up: the answer comes while the row binds, and the row still turns Online.
        Servers.setOnline(Servers.HUB_SID, true);
        p.pull();
        until(() -> !((SwipeRefreshLayout) p.find("laySwipe")).isRefreshing() && "Online".equals(text("secondary_info2#2")));
        p.settle(500);
        assertEquals("Online", text("secondary_info2#1"));
    }

    @Test
    public void addsTheRouterOfTheWifiThePhoneIsOn() {
        Servers.reset();
        signIn(Servers.USER, Servers.PASSWORD);
        p.wifi(Servers.NEW_ROUTER_SID);
        assertEquals("G10", addRouterNamed("Study router"));
        until(() -> p.top() instanceof ActivityRouters && p.find("Study router") != null);
        assertEquals(Servers.USER, Servers.device(Servers.NEW_ROUTER_SID).owner);
    }

    @Test
    public void addsTheRouterForAnAddressWithAPlus() {
        Servers.reset();
        Servers.cloud().addUser("first+home@example.com", "secret2", "First", true);
        signIn("first+home@example.com", "secret2");
        p.wifi(Servers.NEW_ROUTER_SID);
        addRouterNamed("Study router");
        until(() -> p.top() instanceof ActivityRouters && p.find("Study router") != null);
        assertEquals("first+home@example.com", Servers.device(Servers.NEW_ROUTER_SID).owner);
    }

    @Test
    public void removesTheHubThenAddsItBackOnItsWifi() {
        Servers.reset();
        signIn(Servers.USER, Servers.PASSWORD);
        p.tap("act_routerlist_more#2");
        p.tap("Delete router");
        p.tap("Remove");
        until(() -> p.find("Home hub") == null && p.find("Living room router") != null && dialog() == null);
        assertEquals("", Servers.device(Servers.HUB_SID).owner);
        // A hub is added by pairing key over its P2P tunnel, then by the router's web page and the cloud.
        p.wifi(Servers.HUB_SID);
        addRouterNamed("Hall hub");
        until(() -> p.top() instanceof ActivityRouters && p.find("Hall hub") != null);
        assertEquals(Servers.USER, Servers.device(Servers.HUB_SID).owner);
    }

    @Test
    public void renamesARouterAndShowsItsInfo() {
        Servers.reset();
        signIn(Servers.USER, Servers.PASSWORD);
        p.tap("act_routerlist_more#1");
        p.tap("Rename router");
        p.type("newname", "Den/1");
        p.tap("OK");
        assertTrue(dialog(), dialog().contains("A name may not contain"));
        p.back();
        assertEquals("Living room router", text("primary_info#1"));
        p.tap("act_routerlist_more#1");
        p.tap("Rename router");
        p.type("newname", "Den");
        p.tap("OK");
        until(() -> p.find("Den") != null);
        p.tap("act_routerlist_more#1");
        p.tap("Router info");
        assertEquals(List.of("Den", "G10", "RT1"), List.of(text("routername"), text("modelname"), text("serialnumber")));
    }

    @Test
    public void choosesTheRouterForAnAccessory() {
        Servers.reset();
        signIn(Servers.USER, Servers.PASSWORD);
        p.menu("Add accessory");
        assertTrue(p.top() instanceof ActivityRouterChooser);
        p.tap("Home hub");
        assertTrue(p.top() instanceof ActivityPairing);
        DeviceInfo dev = (DeviceInfo) p.top().getIntent().getSerializableExtra("iot");
        assertEquals(myApplication.getInstance().getRouterByMac(Servers.HUB_SID).type, dev.routerIndex);
    }

    @Test
    public void routersOfAnotherAccountAreRefused() {
        Servers.reset();
        Servers.cloud().addUser("other@example.com", "secret2", "Other", true);
        signIn("other@example.com", "secret2");
        p.wifi(Servers.ROUTER_SID);
        addRouterNamed("Mine");
        until(() -> "Could not add router\nThe router could not be added.\nOK".equals(dialog()));
        p.back();
        p.back();
        // The hub refuses the pairing request of an account that is not its owner.
        p.wifi(Servers.HUB_SID);
        addRouterNamed("Mine too");
        until(() -> String.valueOf(dialog()).contains("did not accept the pairing request"));
        assertEquals(Servers.USER, Servers.device(Servers.ROUTER_SID).owner);
        assertEquals(Servers.USER, Servers.device(Servers.HUB_SID).owner);
    }

    private String localUrl(RouterInfo router) {
        List<String> got = new ArrayList<>();
        AccountManager.getInstance().getLocalUrl(p.top(), router, 80, (ok, url) -> got.add(ok + " " + url));
        until(() -> !got.isEmpty());
        return got.get(0);
    }

    private static String read(String url) throws IOException {
        try (InputStream in = new URL(url + "/cgiapp?action=read").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void localUrlIsTheGatewayOnTheRoutersWifiElseAP2PTunnelThatCanBeLost() throws Exception {
        Servers.reset();
        signIn(Servers.USER, Servers.PASSWORD);
        RouterInfo router = myApplication.getInstance().getRouterByMac(Servers.ROUTER_SID);
        String tunnel = localUrl(router);
        assertTrue(tunnel, tunnel.matches("true http://127\\.0\\.0\\.1:4\\d{4}"));
        String url = tunnel.substring(5);
        assertTrue(read(url).contains("SID: " + Servers.ROUTER_SID));
        // The router goes off line: the tunnel is lost, and a new one cannot be had.
        Servers.setOnline(Servers.ROUTER_SID, false);
        until(() -> !ZenvivioP2PManager.getInstance().getP2PManager(Servers.ROUTER_SID, 9).isPortMapped());
        try {
            read(url);
            throw new AssertionError("tunnel still open");
        } catch (IOException expected) {
        }
        assertEquals("false null", localUrl(router));
        // On the router's own Wi-Fi it is reached directly at the gateway.
        Servers.setOnline(Servers.ROUTER_SID, true);
        p.wifi(Servers.ROUTER_SID);
        assertEquals("true http://127.0.0.1:80", localUrl(router));
    }

    @Test
    public void modelTellsRoutersFromHubs() {
        RouterInfo r = new RouterInfo();
        int[] types = new int[4];
        String[] models = {"G10-AC", "x10", "X10 G10", "n/a"};
        for (int i = 0; i < 4; i++) {
            r.model = models[i];
            types[i] = r.getModelType();
        }
        assertEquals("[0, 1, 0, -1]", java.util.Arrays.toString(types));
    }
}
