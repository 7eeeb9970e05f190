package com.zenvivio.smartrouter2.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zenvivio.smartrouter2.Idle;
import com.zenvivio.smartrouter2.topic.TopicDetails;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Servers;

/** The account API over https through the obfuscated HTTP client stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    private final List<Object> got = new ArrayList<>();

    @Before
    public void servers() {
        Servers.reset();
    }

    private void login(String password) {
        TopicDetails cre = new TopicDetails();
        cre.key = Servers.USER;
        cre.label = password;
        AccountManager.getInstance().login(cre, (ok, token, code) -> {
            got.add(ok);
            got.add(token);
            got.add(code);
        });
        Idle.until(() -> got.size() == 3);
    }

    @Test
    public void loginTakesTheTokenFromTheAuthorizationHeader() {
        login(Servers.PASSWORD);
        assertEquals(true, got.get(0));
        assertNotNull(got.get(1));
        assertEquals(200, got.get(2));
    }

    @Test
    public void wrongPasswordGivesNoTokenAnd401() {
        login("wrong-password");
        assertEquals(false, got.get(0));
        assertNull(got.get(1));
        assertEquals(401, got.get(2));
    }

    @Test
    public void unauthorizedComesAfterTheFailedResult() {
        new HttpGetTask("https://cloud.example/1/device/", new HttpGetTask.Callback() {
            @Override
            public void onResult(boolean success, String result) {
                got.add(success);
            }

            @Override
            public void onUnauthorized() {
                got.add("401");
            }
        }).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        Idle.until(() -> got.size() == 2);
        assertEquals(List.of(false, "401"), got);
    }

    @Test
    public void sessionTokenComesFromTheSignInEnvelope() {
        TopicDetails cre = new TopicDetails();
        cre.key = Servers.USER;
        cre.label = Servers.PASSWORD;
        AccountManager.getInstance().getSessionToken(cre, (ok, token) -> {
            got.add(ok);
            got.add(token);
        });
        Idle.until(() -> got.size() == 2);
        assertEquals(true, got.get(0));
        assertNotNull(got.get(1));
    }
}
