/*
 * roundTrip registers router AA01 as id 7 and builds a scene holding one lamp of the given model
 * and colour. It takes the scene's last action, the colour command, and feeds that topic through
 * TopicInfo.applyState to a new device of the same model. near lets each RGB channel differ by up
 * to 6, to absorb error from converting to xy and back.
 */
package com.zenvivio.smartrouter2.topic;

import static org.junit.Assert.assertTrue;

import com.zenvivio.smartrouter2.myApplication;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A lamp colour goes out in a scene action as CIE xy and comes back from the topic as RGB. */
@RunWith(RobolectricTestRunner.class)
public class ColorTopicTest {
    private int roundTrip(int rgb, String model) {
        myApplication.getInstance().saveRouters("{\"meta\":{\"totalCount\":1},\"objects\":[{\"id\":7,\"m2mSid\":\"AA01\"}]}");
        DeviceInfo lamp = new DeviceInfo();
        lamp.state = 1;
        lamp.routerIndex = 7;
        lamp.location = "0x00AB";
        lamp.firmwareVersion = model;
        lamp.colorValue = rgb;
        SceneItem scene = new SceneItem();
        scene.devices.add(lamp);
        List<String> actions = scene.buildActionList();
        // The colour command is the scene's last action. The prefix check confirms cluster 0x0300,
        // command 0x07, addressed to the lamp at 0x00AB under router AA01.
        String color = actions.get(actions.size() - 1);
        assertTrue(color, color.startsWith("/asrock/x10/AA01/zigbee/cmd/0x00AB/0x0300/0x07/0x"));
        DeviceInfo back = new DeviceInfo();
        back.firmwareVersion = model;
        new TopicInfo(color).applyState(back);
        return back.colorValue;
    }

    private static void near(int expected, int actual) {
        // Shifts 0, 8 and 16 pick blue, green and red. For example, 0xfa8444 against 0xff8040
        // passes, with differences of 4, 4 and 5.
        for (int shift = 0; shift <= 16; shift += 8) {
            int e = (expected >> shift) & 0xff, a = (actual >> shift) & 0xff;
            assertTrue(Integer.toHexString(actual), Math.abs(e - a) <= 6);
        }
    }

    @Test
    public void colourInsideTheLampGamutComesBack() {
        // The same model is used going out and coming back, so both conversions work in one lamp's
        // colour space.
        near(0xff8040, roundTrip(0xff8040, "LCT014"));
        near(0xffffff, roundTrip(0xffffff, "LCT014"));
    }
}
