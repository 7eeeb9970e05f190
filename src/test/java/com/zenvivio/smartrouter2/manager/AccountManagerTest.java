/*
 * Checks the order in which HttpGetTask reports a request the servers refuse: the test records
 * each callback into one list and expects onResult with false to arrive before onUnauthorized.
 */
package com.zenvivio.smartrouter2.manager;

import static org.junit.Assert.assertEquals;

import com.zenvivio.smartrouter2.Idle;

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
        // Runs before each test, so the request meets freshly reset servers rather than state left
        // by an earlier test.
        Servers.reset();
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
        // The task runs on AsyncTask's thread pool, so the test polls until both callbacks have
        // added an entry instead of asserting at once.
        Idle.until(() -> got.size() == 2);
        // List equality also compares order, so an onUnauthorized reported before the false result
        // fails here.
        assertEquals(List.of(false, "401"), got);
    }
}
