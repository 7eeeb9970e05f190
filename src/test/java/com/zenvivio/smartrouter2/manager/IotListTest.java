package com.zenvivio.smartrouter2.manager;

import static org.junit.Assert.assertEquals;

import com.zenvivio.smartrouter2.Idle;
import com.zenvivio.smartrouter2.myApplication;
import com.zenvivio.smartrouter2.topic.TopicDetails;

import java.util.ArrayList;
import java.util.List;

import host.Servers;

/** The manager tests' sign-in: the account's routers listed, then the accessories on them. */
public class IotListTest {
    /**
     * Signs in afresh (a session kept from an earlier test would be unknown to the reset cloud), lists the
     * account's routers, then loads their accessories.
     */
    static myApplication signIn() {
        Servers.reset();
        List<Object> got = new ArrayList<>();
        myApplication app = myApplication.getInstance();
        app.getSharedPreferences("smartrouter2", 0).edit().putString("smartrouter2_account", Servers.USER)
                .putString("smartrouter2_password", Servers.PASSWORD).putBoolean("smartrouter2_keelplogin", true).commit();
        TopicDetails cre = new TopicDetails();
        cre.key = Servers.USER;
        cre.label = Servers.PASSWORD;
        AccountManager.getInstance().logout(cre, null, null, (ok, msg, code) -> got.add(ok));
        Idle.until(() -> got.size() == 1);
        app.requestToken((ok, token, code) -> got.add(ok));
        Idle.until(() -> got.size() == 2);
        AccountManager.getInstance().listDevices((ok, code, routers) -> got.add(ok));
        Idle.until(() -> got.size() == 3);
        app.loadDevices(ok -> got.add(ok));
        Idle.until(() -> got.size() == 4);
        assertEquals(List.of(true, true, true), got.subList(1, 4));
        return app;
    }
}
