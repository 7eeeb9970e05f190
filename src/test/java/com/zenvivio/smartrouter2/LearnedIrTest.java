package com.zenvivio.smartrouter2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import com.zenvivio.smartrouter2.manager.AccountManager;
import com.zenvivio.smartrouter2.manager.LearnedIRService;
import com.zenvivio.smartrouter2.topic.ActionInfo;
import com.zenvivio.smartrouter2.topic.TopicDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Phone;
import host.Router;
import host.Servers;

/** Learned IR codes of a router (local HTTP) and a hub (MQTT): list, learn, test, save, fire, rename, clear. */
@RunWith(RobolectricTestRunner.class)
public class LearnedIrTest {
    private static final String CODE = "0x20DF10EF";
    private Phone p;

    @After
    public void end() {
        if (p != null) p.end();
    }

    /** From the start: sign in to the main screen. */
    private void signIn() {
        TopicDetails cre = new TopicDetails();
        cre.key = Servers.USER;
        List<Boolean> ended = new ArrayList<>();
        AccountManager.getInstance().logout(cre, null, null, (ok, msg, code) -> ended.add(ok));
        Idle.until(() -> !ended.isEmpty());
        LearnedIRService.commandCache.clear();
        p = Phone.start();
        until(() -> p.find("Continue") != null);
        p.tap("Continue");
        p.type("account_field", Servers.USER);
        p.type("password_field", Servers.PASSWORD);
        p.tap("btn_login");
        // subscribed to the hub: its channels are cached
        until(() -> p.top() instanceof ActivityRouters && LearnedIRService.commandCache.containsKey(Servers.HUB_SID));
    }

    /** Opens the learned IR list of router through the main screen's menu. */
    private Router open(String router, String sid) {
        p.menu("Learned IR");
        until(() -> p.find(router) != null);
        p.tap(router);
        until(() -> p.find("Add a new control") != null && !p.screen().contains("Please wait"));
        return Servers.device(sid);
    }

    private void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out:\n" + p.screen(), System.currentTimeMillis() < end);
            p.settle(200);
        }
    }

    private void shows(String text) {
        until(() -> p.screen().contains(text));
    }

    /** Adds a control named name in the first free slot and learns CODE into it; the panel is left open. */
    private void learn(String name, String learned) {
        p.tap("Add a new control");
        p.type("newname", name);
        p.tap("OK");
        until(() -> p.top() instanceof ActivityIRPanel);
        p.ircode("0x20DF906F"); // nothing is learning yet: this code is gone
        p.tap("txt_learn");
        until(Servers::learning);
        p.ircode(CODE);
        shows(learned);
        p.tap("OK");
    }

    /** Fires, renames and clears the saved code in slot 0 of d, then checks pull to refresh. */
    private void fireRenameClear(Router d, String name) {
        p.tap(name);
        until(() -> d.irSent.size() == 2);
        p.tap("act_more");
        p.tap("Rename router");
        p.type("newname", "Power");
        p.tap("OK");
        until(() -> d.slot(0) != null && "Power".equals(d.slot(0)[0]));
        p.tap("act_more");
        p.tap("Edit");
        until(() -> p.top() instanceof ActivityIRPanel);
        p.tap("txt_clear");
        until(() -> d.slot(0) == null);
        if (!d.hub) {
            shows("Done.");
            p.tap("OK");
        }
        p.back();
        until(() -> p.top() instanceof ActivityLearnedIR && !p.screen().contains("Please wait"));
        d.saveIr(1, "Mute", "0x20DF906F");
        p.pull();
        shows("Mute");
        assertTrue(!p.screen().contains("Power"));
    }

    @Test
    public void routerCodeIsLearnedSavedFiredRenamedAndClearedThroughTheTunnel() {
        Servers.reset();
        signIn();
        p.wifi(null); // off its Wi-Fi: the router is reached through the P2P tunnel
        Router r = open("Living room router", Servers.ROUTER_SID);
        learn("TV power", "The router learned the key.");
        p.tap("txt_test");
        shows("Done.");
        assertEquals(List.of(CODE), r.irSent);
        p.tap("txt_save");
        until(() -> p.top() instanceof ActivityLearnedIR && p.find("TV power") != null);
        assertArrayEquals(new String[]{"TV power", CODE}, r.slot(0));
        fireRenameClear(r, "TV power");
    }

    @Test
    public void hubCodeIsLearnedSavedFiredRenamedAndClearedByMqtt() {
        Servers.reset();
        signIn();
        Router hub = open("Home hub", Servers.HUB_SID);
        learn("Fan", "The IR code was learned.");
        p.tap("txt_test");
        until(() -> hub.irSent.size() == 1);
        p.tap("txt_save");
        until(() -> p.top() instanceof ActivityLearnedIR && p.find("Fan") != null);
        assertArrayEquals(new String[]{"Fan", CODE}, hub.slot(0));
        fireRenameClear(hub, "Fan");
    }

    @Test
    public void learningThatGetsNoCodeIsReportedOnTheRoutersWifi() {
        Servers.reset();
        signIn();
        p.wifi(Servers.ROUTER_SID);
        Router r = open("Living room router", Servers.ROUTER_SID);
        p.tap("Add a new control");
        p.tap("OK");
        p.tap("txt_learn");
        shows("No answer from the router. Please try again.");
        assertNull(r.slot(0));
    }

    @Test
    public void channelsOfTheHubAreCachedAfterSubscribingForTheActionPicker() {
        Servers.reset();
        Servers.device(Servers.HUB_SID).saveIr(3, "Lamp IR", CODE);
        signIn();
        List<ActionInfo> cached = LearnedIRService.commandCache.get(Servers.HUB_SID);
        assertEquals(1, cached.size());
        assertEquals("Lamp IR", cached.get(0).command);
        assertTrue(LearnedIRService.buildFireUrl(Servers.HUB_SID, cached.get(0)).endsWith("/" + Servers.HUB_SID + "/ir/cmd/fire/0x03"));
        p.menu("Add rule");
        p.tap("Select actions");
        until(() -> p.top() instanceof ActivityAddAction && p.find("Lamp IR") != null);
    }

    /** While the channels are still gathered, actions with only the notification switch are saved. */
    @Test
    public void actionsAreSavedWhileTheChannelsAreStillGathered() {
        Servers.reset();
        signIn();
        until(() -> !LearnedIRService.running);
        LearnedIRService.running = true;
        try {
            p.menu("Add rule");
            p.tap("Select actions");
            until(() -> p.top() instanceof ActivityAddAction);
            p.tap("switch_enbale_notification");
            p.tap("toolbar_save");
            until(() -> p.top() instanceof ActivityAddRule);
        } finally {
            LearnedIRService.running = false;
        }
    }

    /** The Learned IR screen asks for the hub's list, then the service that caches channels does: both get it. */
    @Test
    public void screenAndServiceAskingTogetherBothGetTheHubsList() throws Exception {
        bothGetTheHubsList(true);
    }

    /** The service asks first and the screen next: both get it. */
    @Test
    public void serviceAndScreenAskingTogetherBothGetTheHubsList() throws Exception {
        bothGetTheHubsList(false);
    }

    private void bothGetTheHubsList(boolean screenFirst) throws Exception {
        Servers.reset();
        String base = LearnedIRService.buildFireUrl(Servers.HUB_SID, new ActionInfo()).replace("cmd/fire/0x00", "");
        signIn();
        Servers.setOnline(Servers.HUB_SID, false); // the test answers in its place
        MqttClient c = new MqttClient("tcp://127.0.0.1:1883", "test", new MemoryPersistence());
        c.connect();
        List<String> asked = new CopyOnWriteArrayList<>();
        c.subscribe(base + "cmd/list", (t, m) -> asked.add(t));
        Runnable screen = () -> {
            p.menu("Learned IR");
            p.tap("Home hub");
        };
        Runnable service = () -> {
            LearnedIRService.running = false;
            p.top().startService(new Intent(p.top(), LearnedIRService.class)); // a new round of the service
        };
        (screenFirst ? screen : service).run();
        until(() -> asked.size() == 1);
        (screenFirst ? service : screen).run();
        until(() -> asked.size() == 2);
        long listed = SystemClock.uptimeMillis();
        c.publish(base + "event/listed", "{\"total\":0,\"channelid\":[]}".getBytes(), 0, false);
        until(() -> p.find("Add a new control") != null && !p.screen().contains("Please wait") && !LearnedIRService.running);
        assertTrue(SystemClock.uptimeMillis() - listed < 20000); // the service got the list, not its 60 s timeout
        c.disconnect();
    }

    /**
     * The hub's replies as the app reads them: listed ids outside 0..9 are skipped and get no name; names go to
     * the listed channels in turn, a failed getname giving "n/a"; a learned reply that is no JSON is a failure.
     */
    @Test
    public void hubRepliesAreReadAsListedNamedAndLearned() throws Exception {
        Servers.reset();
        String base = LearnedIRService.buildFireUrl(Servers.HUB_SID, new ActionInfo()).replace("cmd/fire/0x00", "event/");
        signIn();
        Router hub = open("Home hub", Servers.HUB_SID);
        Servers.setOnline(Servers.HUB_SID, false); // the test answers in its place
        MqttClient c = new MqttClient("tcp://127.0.0.1:1883", "test", new MemoryPersistence());
        c.connect();
        p.pull();
        c.publish(base + "listed", "{\"total\":3,\"channelid\":[\"0x01\",\"0x0C\",\"0x04\"]}".getBytes(), 0, false);
        p.settle(300);
        c.publish(base + "getname", "{\"status\":\"success\",\"name\":\"TV\"}".getBytes(), 0, false);
        c.publish(base + "getname", "{\"status\":\"failure\"}".getBytes(), 0, false);
        until(() -> p.find("n/a") != null && !p.screen().contains("Please wait"));
        String s = p.screen();
        assertTrue(s, s.indexOf("\"TV\"") < s.indexOf("\"n/a\""));
        p.tap("Add a new control");
        p.tap("OK");
        p.tap("txt_learn");
        p.settle(500);
        c.publish(base + "learned", "busy".getBytes(), 0, false);
        shows("Learning the IR code failed.");
        assertTrue(p.top() instanceof ActivityIRPanel);
        c.disconnect();
        assertNull(hub.slot(0));
    }
}
