/*
 * Drives the IoT manager singleton against the servers in Servers, which are reset before each
 * test. It covers MQTT messaging through the Messenger calls, P2P tunnels opened by device SID,
 * CGI requests sent to a tunnel's local port or straight to a router, and account, device and
 * phone records through the sign-in service. Listeners report asynchronously into got, and the
 * tests wait with Idle.until or next before reading the entries in the order they were added.
 * Tunnel tests leave the connection code at index 0 and the manager at index 1.
 */
package com.zenvivio.liborbwebiot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.zenvivio.smartrouter2.Idle;
import com.zenvivio.smartrouter2.manager.AccountManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zenvivio.m2m.P2PManager;

import host.Router;
import host.Servers;

/** MQTT through the Messenger calls, the CGI frames over TCP and the sign-in service calls, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ZenvivioIOTManagerTest {
    /**
     * getInstance hands the same manager to every test, while got is fresh for each test instance
     * and collects listener results in arrival order.
     */
    private final ZenvivioIOTManager iot = ZenvivioIOTManager.getInstance();
    private final List<Object> got = new ArrayList<>();

    @Before
    public void servers() {
        Servers.reset();
    }

    @Test
    public void publishedMessageReachesTheSubscriber() {
        iot.MessengerCreate(RuntimeEnvironment.getApplication(), "tcp://mqtt.broker.example:1883", "test-phone",
                Servers.USER, Servers.PASSWORD, null, null, new ZenvivioIOTManager.MessengerClientListener() {
                    public void onConnectDone(boolean ok, Object client, String error) {
                        // The connect result is either the client object or the error text, so a
                        // failed connect still ends the wait, with the error text where the client
                        // would be.
                        got.add(ok ? client : error);
                    }

                    public void onReConnectDone(String data) {
                    }

                    public void connectionLost(String cause) {
                    }
                });
        Idle.until(() -> got.size() == 1);
        Object client = got.remove(0);
        iot.MessengerSubscribe(client, "/test/echo", new ZenvivioIOTManager.MessengerSubscribeListener() {
            public void onSubscribeDone(boolean ok, String error) {
                got.add(ok);
            }

            public void onMessageArrived(String topic, String message) {
                got.add(topic + " " + message);
            }
        });
        assertTrue(iot.MessengerPublish(client, "/test/echo", "hello"));
        // Two more entries are expected: the subscribe result, then the echo of the published
        // message on the same topic.
        Idle.until(() -> got.size() == 2);
        assertEquals(List.of(true, "/test/echo hello"), got);
        iot.MessengerFree(client);
    }

    @Test
    public void subscribingWithoutAClientIsRefused() {
        iot.MessengerSubscribe(null, "/test/echo", new ZenvivioIOTManager.MessengerSubscribeListener() {
            public void onSubscribeDone(boolean ok, String error) {
                got.add(ok + " " + error);
            }

            public void onMessageArrived(String topic, String message) {
            }
        });
        // There is no wait before this check, because with a null client the refusal is delivered
        // before MessengerSubscribe returns.
        assertEquals(List.of("false Invalid parameter."), got);
        assertFalse(iot.MessengerPublish(null, "/test/echo", "x"));
    }

    private P2PManager tunnel(String sid, String password) {
        List<Integer> ports = new ArrayList<>(List.of(80, 9001));
        // Adds the result code and then the manager, so the two-entry wait below sees both.
        ZenvivioP2PManager.P2P_OnConnectionReadyListener ready = (code, mgr) -> {
            got.add(code);
            got.add(mgr);
        };
        // Without a password, the overload that takes no user credentials is used.
        if (password == null)
            ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(RuntimeEnvironment.getApplication(), sid, 9,
                    "relay.example", ports, ready, null);
        else
            ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(RuntimeEnvironment.getApplication(), sid, 9,
                    "relay.example", ports, ready, null, Servers.USER, password);
        Idle.until(() -> got.size() == 2);
        return (P2PManager) got.get(1);
    }

    @Test
    public void tunnelAuthenticatesThenCarriesTheDeviceInfoFrame() {
        P2PManager mgr = tunnel(Servers.ROUTER_SID, Servers.PASSWORD);
        assertEquals(0, got.get(0));
        got.clear();
        // getLocalPort(9001) gives the local end of the tunnel for remote port 9001, one of the
        // two ports the tunnel was opened with.
        iot.CGI_GetDeviceInfo(mgr.getLocalPort(9001), (ok, info, data) -> {
            got.add(ok);
            got.add(info);
        });
        Idle.until(() -> got.size() == 2);
        CGIDeviceInfo info = (CGIDeviceInfo) got.get(1);
        Router router = Servers.device(Servers.ROUTER_SID);
        assertEquals(true, got.get(0));
        assertEquals(router.model, info.DeviceName);
        assertEquals(router.firmware, info.SoftwareVersion);
        assertTrue(info.SUPPORT_NOTIFY);
        assertFalse(info.SUPPORT_FISHEYE);
    }

    @Test
    public void tunnelWithAWrongPasswordIsRefused() {
        tunnel(Servers.HUB_SID, "wrong-password");
        assertEquals(-3, got.get(0));
    }

    @Test
    public void tunnelAuthenticatesWithABackslashInThePassword() {
        UserInfo user = signIn(Servers.PASSWORD);
        // A backslash in the new password must get through both the password change and the
        // tunnel's authentication.
        user.new_password = "pass\\word";
        iot.UserChangePassword(user, (ok, data) -> got.add(ok));
        assertEquals(true, next());
        tunnel(Servers.ROUTER_SID, user.new_password);
        assertEquals(0, got.get(0));
    }

    @Test
    public void unknownSidIsNotReached() {
        tunnel("FFFFFFFFFFFF", null);
        assertEquals(-5, got.get(0));
    }

    @Test
    public void pairingWithAnUnknownKeyReportsTheDeviceStatus() {
        P2PManager mgr = tunnel(Servers.NEW_ROUTER_SID, null);
        assertEquals(0, got.get(0));
        got.clear();
        // An unknown pairing key still gets an answer: the result is false with data 1.
        iot.CGI_SendPairingReq("no-such-key", Servers.USER, mgr.getLocalPort(9001), (ok, data) -> got.add(ok + " " + data));
        Idle.until(() -> got.size() == 1);
        assertEquals("false 1", got.get(0));
    }

    @Test
    public void closedPortReportsMinusOne() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing listens there when the request is
        // sent.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        iot.CGI_SendPairingReq("k", Servers.USER, port, (ok, data) -> got.add(ok + " " + data));
        Idle.until(() -> got.size() == 1);
        assertEquals("false -1", got.get(0));
    }

    /** The next result a listener has added. */
    @SuppressWarnings("unchecked")
    private <T> T next() {
        Idle.until(() -> !got.isEmpty());
        return (T) got.remove(0);
    }

    /** Signs the seeded user in with password: the signed-in user, or null when refused. */
    private UserInfo signIn(String password) {
        // init runs before every sign-in; a refused sign-in adds the string refused, which the
        // instanceof check turns into null.
        iot.init(false, null, AccountManager.clientKey);
        UserInfo user = new UserInfo();
        user.email = Servers.USER;
        user.password = password;
        iot.UserSignIn(user, (ok, info) -> got.add(ok ? info : "refused"));
        Object result = next();
        return result instanceof UserInfo ? (UserInfo) result : null;
    }

    @Test
    public void removedDeviceHasNoOwnerAndIsGone() {
        DeviceInfo dev = new DeviceInfo();
        dev.sid = Servers.ROUTER_SID;
        UserInfo user = signIn(Servers.PASSWORD);
        iot.DeviceRemove(user, dev, (ok, data) -> got.add(ok));
        assertEquals(true, next());
        // Removing the device clears its owner to the empty string on the server side, and a
        // second remove of the same device reports false.
        assertEquals("", Servers.device(Servers.ROUTER_SID).owner);
        iot.DeviceGetList(user, (ok, list, error) -> got.add(list.size()));
        assertEquals((Object) 1, next());
        iot.DeviceRemove(user, dev, (ok, data) -> got.add(ok));
        assertEquals(false, next());
    }

    @Test
    public void phoneInfoIsAddedUpdatedReadBackAndDeleted() {
        UserInfo user = signIn(Servers.PASSWORD);
        PhoneInfo phone = new PhoneInfo();
        phone.email = Servers.USER;
        phone.password = Servers.PASSWORD;
        phone.uuid = "phone-1";
        phone.phone_name = "Pixel";
        // The phone record is added with the user's e-mail and password, while the later update,
        // read and delete take the signed-in user.
        iot.PhoneAddInfo(phone, (ok, data) -> got.add(ok));
        assertEquals(true, next());
        phone.pushtoken = "push-1";
        iot.PhoneUpdateInfo(user, phone, (ok, data) -> got.add(ok));
        assertEquals(true, next());
        iot.PhoneGetInfo(user, phone, (ok, list) -> got.add(ok ? list : null));
        List<PhoneInfo> list = next();
        assertEquals(1, list.size());
        // The record read back carries the updated push token and the platform android, which the
        // test never set.
        assertEquals("Pixel push-1 android", list.get(0).phone_name + " " + list.get(0).pushtoken + " " + list.get(0).platform);
        iot.PhoneDelete(user, phone, (ok, data) -> got.add(ok));
        assertEquals(true, next());
        iot.PhoneGetInfo(user, phone, (ok, l) -> got.add(ok ? l.size() : null));
        assertEquals((Object) 0, next());
    }

    @Test
    public void changedPasswordSignsInAndADeletedUserCannot() {
        UserInfo user = signIn(Servers.PASSWORD);
        user.new_password = "secret2";
        iot.UserChangePassword(user, (ok, data) -> got.add(ok));
        assertEquals(true, next());
        // After the change the old password is refused and the new one signs in; once that user is
        // deleted, the new password is refused too.
        assertNull(signIn(Servers.PASSWORD));
        iot.UserDelete(signIn("secret2"), (ok, data) -> got.add(ok));
        assertEquals(true, next());
        assertNull(signIn("secret2"));
        assertEquals("", Servers.device(Servers.HUB_SID).owner); // the deleted user's devices are free
    }

    @Test
    public void uploadedFileReachesTheRouterWhole() throws Exception {
        // 2000 bytes counting 0 to 255 and wrapping, so a dropped, repeated or reordered chunk
        // changes the bytes the router stores.
        byte[] content = new byte[2000];
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upload.bin");
        Files.write(file.toPath(), content);
        Router router = Servers.device(Servers.ROUTER_SID);
        CgiRequest req = new CgiRequest();
        req.type = 1003;
        req.port = router.cgiPort();
        req.filePath = file.getPath();
        req.listener = (ok, data) -> got.add(ok + " " + data);
        // Runs the upload task on the thread pool; the listener's text joins the success flag with
        // the router's JSON reply.
        new CgiRequestTask(req).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertEquals("true {\"STATUS\":0}", next());
        assertArrayEquals(content, router.uploads.get(0));
    }
}
