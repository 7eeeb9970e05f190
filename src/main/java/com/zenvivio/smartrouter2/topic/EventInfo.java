/*
 * Serializable, cloneable event record with timing, range, action and status fields. It has two
 * static helpers: one turns a millisecond time into seconds, and one writes a string list as a
 * JSON-style array. copy duplicates the range array but shares action and the other references.
 */
package com.zenvivio.smartrouter2.topic;

import android.util.Log;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class EventInfo implements Serializable, Cloneable {
    public long startTime;
    public int  eventType;
    public int[]  range;
    public long deadline;
    public ActionInfo action;
    public int status;
    public long timestamp;
    public String title;
    public String description;
    public boolean active;
    public String location;
    public String repeatRule;

    public String sceneName = null;
    public String roomName = null;
    public String deviceName = null;

    public EventInfo() {

            startTime = 0;
            eventType = -1;
            range = new int[] {0,0};
            status = -1;
            deadline = -1;
            active = false;
            action = null;
            // timestamp is the creation moment in milliseconds, so each new instance carries its
            // own time.
            timestamp = Calendar.getInstance().getTimeInMillis();
    }

    public static long localTimeToUtc(long time) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Changing the zone keeps the same instant, so time2 equals time and the result is time
        // divided by 1000, e.g. 1500 gives 1.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        long time2 = cal.getTimeInMillis();
        Log.e("EventInfo", "LocalTime2UTC: "+cal.getTime()+" "+time+"/"+time2);
        return time2/1000;
    }

    public static String toJsonArray(List<String> list) {

        int len = list.size();
        String result = "[";
        // Each item is wrapped in double quotes, and a comma follows every item but the last. E.g.
        // a and b give ["a","b"], and an empty list gives [].
        for (int i = 0; i<len; i++) {

            result+="\""+list.get(i)+"\"";
            if (i<len-1) {

                result+=",";
            }
        }
        result+="]";
        return result;
    }

    public EventInfo copy() throws CloneNotSupportedException {
        // Copy the range array, so the clone can't change the range of the original
        EventInfo copy = (EventInfo) super.clone();
        if (range != null) {
            copy.range = range.clone();
        }
        return copy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
