package com.zenvivio.smartrouter2.manager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zenvivio.smartrouter2.Idle;
import com.zenvivio.smartrouter2.myApplication;
import com.zenvivio.smartrouter2.topic.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import host.Hub;
import host.Servers;

/** A lamp turned on through MQTTService goes on at the hub, and the state the hub reports is recorded. */
@RunWith(RobolectricTestRunner.class)
public class MQTTServiceTest {
    @Test
    public void turnOnReachesTheHubAndItsReportIsRecorded() {
        myApplication app = IotListTest.signIn();
        DeviceInfo lamp = null;
        for (DeviceInfo d : app.getThings()) if (d.state == 1) lamp = d;
        Hub.Accessory atHub = Servers.device(Servers.HUB_SID).find(lamp.location);

        ServiceController<MQTTService> service = Robolectric.buildService(MQTTService.class).create();
        service.withIntent(new Intent()).startCommand(0, 1);
        // Until the service has subscribed to the hub, a report can pass unseen: the command is sent again.
        Intent turnOn = new Intent().putExtra("cmd", "cmd_turn_on").putExtra("iot", lamp);
        final DeviceInfo on = lamp;
        int[] tick = {0};
        Idle.until(() -> {
            if (tick[0]++ % 100 == 0) service.withIntent(turnOn).startCommand(0, 2 + tick[0]);
            return Integer.valueOf(1).equals(app.getEventValue(on, 28));
        });
        assertEquals("0x01", atHub.attr.get("0x0006/0x0000"));
        service.destroy();
    }
}
