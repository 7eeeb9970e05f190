package com.zenvivio.smartrouter2.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.myApplication;

import java.util.Calendar;

public class AlarmRuleReceiver extends BroadcastReceiver {

    /**
     * onReceive only posts the rule id here. The database lookup, the IoT commands and
     * saveRuleEvent run later in handleMessage, not inside onReceive.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: { //Alarm Managed by Android Manager.
                    ItemInfo rule = SmartRouterDatabase.getInstance(myApplication.getInstance()).getRule(msg.arg1);
                    // A rule that is gone, disabled, or whose device.type is not 1 has its
                    // alarm cancelled, so it stops firing.
                    if (rule == null || (!rule.enabled) || rule.device.type != 1) {
                        cancelAlarm(myApplication.getInstance(), msg.arg1);
                    }
                    else {
                        setAlarm(myApplication.getInstance(), rule);
                        if (isDue(rule)) {
                            Log.v("AlarmRuleReceiver", "Found Alarm Rule " + rule.title);

                            for (DeviceInfo iot : IotManager.extractIotList(rule)) {
                                IotManager.getInstance().sendIotCommand(myApplication.getInstance(), iot);
                            }
                            myApplication.getInstance().saveRuleEvent(rule);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Rebuilds the same PendingIntent (same component, ruleId as request code), so it matches the
     * one createPendingIntent handed out for this rule.
     */
    public static void cancelAlarm(Context context, int ruleId) {
        PendingIntent pendingIntent = AlarmRuleReceiver.createPendingIntent(context, ruleId);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * True when today's flag in rule.device.repeatDays is set (index 0 Monday through 6 Sunday)
     * and the time is near the alarm time. The alarm hour is device.actionType, plus 12 when
     * device.deviceKind is 1; the minute is device.mode. Example: actionType 7, deviceKind 0,
     * mode 30 gives 7:30, due from 7:28 to 7:32.
     */
    public static boolean isDue(ItemInfo rule) {
        boolean due = true;
        final Calendar alarm = Calendar.getInstance();
        final Calendar calendar = Calendar.getInstance();
        alarm.set(Calendar.HOUR_OF_DAY, 0);
        alarm.set(Calendar.AM_PM, Calendar.AM);
        alarm.set(Calendar.HOUR, rule.device.actionType + ((rule.device.deviceKind == 1 ? 1 : 0) * 12));
        alarm.set(Calendar.MINUTE, rule.device.mode * 1);
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                due &= rule.device.repeatDays[0];
                break;
            case Calendar.TUESDAY:
                due &= rule.device.repeatDays[1];
                break;
            case Calendar.WEDNESDAY:
                due &= rule.device.repeatDays[2];
                break;
            case Calendar.THURSDAY:
                due &= rule.device.repeatDays[3];
                break;
            case Calendar.FRIDAY:
                due &= rule.device.repeatDays[4];
                break;
            case Calendar.SATURDAY:
                due &= rule.device.repeatDays[5];
                break;
            case Calendar.SUNDAY:
                due &= rule.device.repeatDays[6];
                break;
            default:
                due = false;
                break;
        }

        due &= calendar.get(Calendar.HOUR) == alarm.get(Calendar.HOUR);
        // A difference below 3 allows at most 2 minutes either side.
        due &= Math.abs(calendar.get(Calendar.MINUTE) - alarm.get(Calendar.MINUTE)) < 3;
        return due;
    }

    /**
     * The rule id is the request code, so each rule gets its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes the extra on an existing one.
     */
    public static PendingIntent createPendingIntent(Context context, int ruleId) {
        Intent intent = new Intent(context.getApplicationContext(), AlarmRuleReceiver.class);
        intent.putExtra("RuleInfo", ruleId);
        return PendingIntent.getBroadcast(context.getApplicationContext(), ruleId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sets the next alarm of a time rule at its hour (device.actionType, 0-23) and minute
     * (device.mode); the receiver then checks the day and the rule and sets the following one.
     */
    public static void setAlarm(Context context, ItemInfo rule) {
        Calendar alarm = Calendar.getInstance();
        alarm.set(Calendar.HOUR_OF_DAY, rule.device.actionType);
        alarm.set(Calendar.MINUTE, rule.device.mode);
        alarm.set(Calendar.SECOND, 0);
        alarm.set(Calendar.MILLISECOND, 0);
        if (alarm.getTimeInMillis() <= System.currentTimeMillis())
            alarm.add(Calendar.DAY_OF_MONTH, 1);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), 2 * 60 * 1000L,
                createPendingIntent(context, (int) rule.startTime));
    }

    public AlarmRuleReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A missing extra yields -1, which is dropped below.
            long ruleId = intent.getIntExtra("RuleInfo", -1);
            if (ruleId >= 0) {
                handler.sendMessage(AlarmRuleReceiver.handler.obtainMessage(0, (int) ruleId, 0));
            }
        }
    }
}
