/*
 * Builds a per-router cache of learned IR commands and maps incoming IR topics back to them.
 * onStartCommand starts a pass only when none is running and a login is kept. In a pass,
 * queueHandler message 0 queues every connected router of model type 1, and each message 1 takes
 * one router and calls bindAndFetch. bindAndFetch binds MQTTService and asks it for the router's
 * IR list. It then stores the enabled commands under the router's mac in commandCache, unbinds and
 * posts message 1 again, or a 60 second timeout unbinds and moves on.
 */
package com.zenvivio.smartrouter2.manager;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zenvivio.smartrouter2.topic.ActionInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.myApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class LearnedIRService extends Service {

    public class LocalBinder extends Binder {
    }

    private SharedPreferences preferences = null;
    private String account;
    private String password;
    /**
     * True when keep-login is off or the account or password is absent; onStartCommand then starts
     * no pass, even if the service is not yet stopped.
     */
    private boolean loginMissing = false;
    private final IBinder binder = new LocalBinder();

    private BlockingQueue pendingQueue = new ArrayBlockingQueue<RouterInfo>(1024);

    private MQTTService mqttService;
    private ServiceConnection connection;

    /**
     * Static, so it outlives a single service instance; onCreate and onDestroy reset it, and
     * message 1 clears it when the queue runs dry.
     */
    public static boolean running = false;
    /**
     * Keyed by router mac; each list holds only that router's enabled commands, each with key set
     * to the mac. onCreate empties it.
     */
    public static HashMap<String, List<ActionInfo>> commandCache = new HashMap<>();

    public Handler queueHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    pendingQueue.clear();

                    List<RouterInfo> rtrList = myApplication.getInstance().getRouters();
                    for (RouterInfo r : rtrList) {
                        if (r.connected && r.getModelType() == 1) {
                            try {
                                pendingQueue.put(r);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    queueHandler.sendEmptyMessage(1);
                    break;
                }
                case 1: {
                    // Only one router is in flight at a time; the next message 1 comes from the
                    // list callback or from timeoutTask.
                    if (!pendingQueue.isEmpty()) {
                        try {
                            final RouterInfo r = (RouterInfo)(pendingQueue.take());
                            bindAndFetch(r);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        running = false;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };


    private Handler timeoutHandler = new Handler();
    /**
     * Fires 60 seconds after a bind unless a list arrived first; it unbinds and advances, so a
     * router that never answers cannot stall the pass.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connection != null) {
                unbindService(connection);
                connection = null;
            }
            queueHandler.sendEmptyMessage(1);
        }
    };


    private void bindAndFetch(final RouterInfo r) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mqttService = ((MQTTService.LocalBinder)service).getService();

                // A request still waiting (the Learned IR screen's) keeps its answer: it gets this
                // list too.
                final ServiceConnection self = this;
                final MQTTService.IrListCallback waiting = mqttService.irListCallback;
                mqttService.requestIrList(r, new MQTTService.IrListCallback() {
                    @Override
                    public void onListed(final boolean success, final List<ActionInfo> commands) {
                        if (waiting != null) waiting.onListed(success, commands);
                        timeoutHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // An answer for a connection already dropped by timeoutTask, or
                                // replaced by the next router's, is ignored, so the queue never
                                // advances twice for one router.
                                if (connection != self) return;
                                mqttService.irListCallback = null;

                                // Cancels the pending timeout so it cannot unbind the next
                                // router's connection.
                                timeoutHandler.removeCallbacks(timeoutTask);

                                if (connection != null) unbindService(connection);
                                connection = null;

                                if (success) {
                                    List<ActionInfo> cmds = new ArrayList<>();
                                    for (ActionInfo cmd : commands) {
                                        cmd.key = r.mac;
                                        if (cmd.enabled) cmds.add(cmd);
                                    }
                                    // Only a successful list replaces the cache entry; on failure
                                    // the mac keeps its previous commands, or none.
                                    commandCache.put(r.mac, cmds);
                                }

                                queueHandler.sendEmptyMessage(1);
                            }
                        });
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mqttService = null;
            }
        };

        Intent intent = new Intent(LearnedIRService.this, MQTTService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);

        // Armed right after bindService, so a bind that never connects still lets the pass
        // advance.
        timeoutHandler.postDelayed(timeoutTask, 60 * 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("LearnedIRService", "onBind LearnedIRService");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = false;

        preferences = this.getSharedPreferences("smartrouter2", Context.MODE_PRIVATE);
        account = preferences.getString("smartrouter2_account", null);
        password = preferences.getString("smartrouter2_password", null);

        boolean keepLogin = preferences.getBoolean("smartrouter2_keelplogin", false);
        loginMissing = !keepLogin || account == null || password == null;

        commandCache.clear();

        if (!keepLogin) {
            Log.v("LearnedIRService", "KeepLogin false.");
            stopSelf();
        } else if (account == null || password == null){
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running && !loginMissing) {
            running = true;
            queueHandler.sendEmptyMessage(0);
        }
        // START_NOT_STICKY: if the process is killed the service is not recreated, and a new start
        // is needed to run another pass.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        timeoutHandler.removeCallbacksAndMessages(null);
        queueHandler.removeCallbacksAndMessages(null);
        if (connection != null) {
            unbindService(connection);
            connection = null;
        }
        running = false;
        super.onDestroy();
    }

    /**
     * Example: mac "aa" and level 10 give "/asrock/x10/aa/ir/cmd/fire/0x0A"; the level is printed
     * as uppercase hex with at least two digits.
     */
    public static String buildFireUrl(String mac, ActionInfo action) {
        String url = "/asrock/x10" + "/" + mac + "/ir/cmd/fire";
        return String.format("%s/%s", url, String.format("0x%02X", action.level));
    }

    /**
     * Splitting "/asrock/x10/aa/ir/..." on "/" gives an empty segment 0, so segment 4 is "ir"; a
     * null topic or fewer than five segments yields false through the caught exception.
     */
    public static boolean isIrTopic(String topic) {
        boolean isIr = false;
        try {
            String parts[] = topic.split("/");
            isIr = parts[4].equalsIgnoreCase("ir");
        }
        catch (Exception e) {}
        return isIr;
    }

    /**
     * Reads the mac from segment 3 and the code from segment 7 after its two-character prefix, so
     * ".../fire/0x0A" gives level 10. Returns a copy of the cached command with that mac and
     * level, or null when nothing is cached, nothing matches or the topic does not parse.
     */
    public static ActionInfo parseIrCommand(String topic) {
        try {
            String [] parts = topic.split("/");
            ActionInfo inComing = new ActionInfo();
            inComing.enabled = true;
            inComing.key = parts[3];
            inComing.level = Integer.parseInt(parts[7].substring(2), 16);

            List<ActionInfo> cmds = LearnedIRService.commandCache.get(inComing.key);
            if (cmds != null && !cmds.isEmpty()) {
                for (ActionInfo cmd : cmds) {
                    if (cmd.level == inComing.level) {
                        return cmd.copy();
                    }
                }
            }
        }
        catch (Exception e) {
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("LearnedIRService", "onUnbind LearnedIRService");
        return super.onUnbind(intent);
    }
}
