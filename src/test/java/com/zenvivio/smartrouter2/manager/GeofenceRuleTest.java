/*
 * Stores a location rule, then passes the geofence service intents built with that rule's id as
 * the request id. After each transition it reads the newest type-17 event from the database to see
 * whether the rule fired. The exit is sent first, so the null check shows that an exit alone
 * records nothing for a rule that alerts on entering.
 */
package com.zenvivio.smartrouter2.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.zenvivio.smartrouter2.myApplication;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.EventInfo;
import com.zenvivio.smartrouter2.topic.ItemInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A geofence transition fires the location rule whose alert mode matches it, and records it. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceRuleTest {
    private EventInfo lastRuleEvent() {
        DeviceInfo none = new DeviceInfo();
        none.location = "n/a";
        return SmartRouterDatabase.getInstance(myApplication.getInstance()).findEventByType(none, 17);
    }

    private void transition(int transition, long ruleId) {
        Intent intent = GeofencingEvent.putTransition(new Intent(), transition, String.valueOf(ruleId));
        // setupService creates the service through Robolectric, and onHandleIntent is called
        // directly on the test thread. The event can therefore be read right after this call
        // returns.
        Robolectric.setupService(GeofenceTrasitionService.class).onHandleIntent(intent);
    }

    @Test
    public void enteringFiresAnEnterRuleButLeavingDoesNot() {
        SmartRouterDatabase db = SmartRouterDatabase.getInstance(myApplication.getInstance());
        ItemInfo home = SmartRouterDatabaseTest.rule(8, "Home", 0);
        home.device.minute = 0; // alert on entering
        db.saveRules(List.of(home));
        // The rule's startTime is its id, as SmartRouterDatabaseTest.rule sets it, and this id
        // becomes the transition's request id.
        long id = home.startTime;
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, id);
        assertNull(lastRuleEvent());
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, id);
        // The recorded event keeps the fired rule's id as text in roomName.
        assertEquals(String.valueOf(id), lastRuleEvent().roomName);
    }
}
