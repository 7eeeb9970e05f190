/*
 * Runs a panel with four buttons (learn, test, clear, save) that teach, try, erase or store the
 * infrared code for one remote key on a router; the device and the key come from the launching
 * intent. Each click goes one of two ways, chosen by the device's model type. Type 0 resolves a
 * local base URL through AccountManager, builds a CGI query and posts it with a shared static
 * HttpPostTask, reporting through ResultCallback. Type 1 passes commands to MQTTService by
 * startService intents or, for learning, by binding and waiting for a callback guarded by a
 * 30-second timeout. A busy dialog covers the type 0 requests and the learning wait, and onDestroy
 * tears down the task, timeout, binding and receiver.
 */
package com.zenvivio.smartrouter2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.AccountManager;
import com.zenvivio.smartrouter2.manager.HttpPostTask;
import com.zenvivio.smartrouter2.manager.MQTTService;
import com.zenvivio.smartrouter2.topic.ActionInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.util.UiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ActivityIRPanel extends BaseActivity {
    /********************************************************************************
     ********                        Constants
     ********************************************************************************/

    public enum IrCommand {LEARN, TEST, CLEAR, SAVE, SEND, NONE}

    /**
     * Holds the one in-flight HTTP command for the whole process rather than per activity;
     * sendIrCommand cancels it before starting another, so a new command from any caller aborts
     * the previous one.
     */
    public static HttpPostTask irTask = null;

    /********************************************************************************
     ********                        Data members
     ********************************************************************************/
    private RouterInfo irDevice;
    /**
     * Both irDevice and this item are read from the intent in onCreate, and the activity finishes
     * if either is missing, so the click handlers can rely on them being non-null.
     */
    private ActionInfo irLearnItem;
    /**
     * Non-null only while a learn binding is active; the learn result, the timeout and onDestroy
     * each unbind and clear it, and their null checks keep unbindService from running twice.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set when the bound service connects and cleared on disconnect; onDestroy uses it to clear
     * the service's irLearnCallback field.
     */
    private MQTTService mqttService;

    /**
     * Each view id here gets buttonClickListener in onCreate, and the listener tells the buttons
     * apart by id.
     */
    private int[] buttonIds = new int[]{
            R.id.txt_learn,
            R.id.txt_test,
            R.id.txt_clear,
            R.id.txt_save
    };
    /**
     * Dispatches on model type: type 0 goes over HTTP with a busy dialog shown until the
     * ResultCallback arrives, type 1 goes through MQTTService. Any other model type makes a click
     * do nothing.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Log.v("ActivityIRPanel", "onClick " + v.getId());
            if (irDevice.getModelType() == 0) {

                // Shown before the request because every callback below clears it, on success and
                // failure alike.
                setBusy(true);
                if (v.getId() == R.id.txt_learn) {
                    sendIrCommand(ActivityIRPanel.this, IrCommand.LEARN, irDevice, irLearnItem, new ResultCallback() {
                        @Override
                        public void onResult(boolean b) {
                            setBusy(false);
                            if (b) {
                                UiUtils.showMessage(getString(R.string.ir_control_learn_ok), ActivityIRPanel.this);
                            } else {
                                UiUtils.showMessage(getString(R.string.ir_control_tryagain), ActivityIRPanel.this);
                            }
                        }
                    });
                } else if (v.getId() == R.id.txt_test) {
                    sendIrCommand(ActivityIRPanel.this, IrCommand.TEST, irDevice, irLearnItem, new ResultCallback() {
                        @Override
                        public void onResult(boolean b) {
                            setBusy(false);
                            if (b) {
                                UiUtils.showMessage(getString(R.string.ir_control_ok), ActivityIRPanel.this);
                            } else {
                                UiUtils.showMessage(getString(R.string.ir_control_tryagain), ActivityIRPanel.this);
                            }
                        }
                    });
                } else if (v.getId() == R.id.txt_clear) {
                    sendIrCommand(ActivityIRPanel.this, IrCommand.CLEAR, irDevice, irLearnItem, new ResultCallback() {
                        @Override
                        public void onResult(boolean b) {
                            setBusy(false);
                            if (b) {
                                UiUtils.showMessage(getString(R.string.ir_control_ok), ActivityIRPanel.this);
                            } else {
                                UiUtils.showMessage(getString(R.string.ir_control_tryagain), ActivityIRPanel.this);
                            }
                        }
                    });
                } else if (v.getId() == R.id.txt_save) {
                    sendIrCommand(ActivityIRPanel.this, IrCommand.SAVE, irDevice, irLearnItem, new ResultCallback() {
                        @Override
                        public void onResult(boolean b) {
                            setBusy(false);
                            // A successful save closes the panel; a failure keeps it open with a
                            // message so the user can try again.
                            if (b) {
                                ActivityIRPanel.this.finish();
                            } else {
                                UiUtils.showMessage(getString(R.string.ir_control_save_fail), ActivityIRPanel.this);
                            }
                        }
                    });
                }
            } else if (irDevice.getModelType() == 1) {
                // These MQTT paths show no dialog, except learning, which sets busy inside
                // startLearning.
                if (v.getId() == R.id.txt_learn) {
                    startLearning();
                } else if (v.getId() == R.id.txt_test) {
                    sendTestCommand();
                } else if (v.getId() == R.id.txt_clear) {
                    sendClearCommand();
                } else if (v.getId() == R.id.txt_save) {
                    sendSaveCommand();
                }
            }
        }
    };

    private Handler handler = new Handler();
    /**
     * Fires 30 seconds after startLearning if no learn result has come; it drops the binding,
     * clears the dialog and shows the learn error through UiUtils.showAlertThenFinish.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
            }

            setBusy(false);
            UiUtils.showAlertThenFinish(getString(R.string.dialog_notice_title),
                    getString(R.string.err_ir_learn), ActivityIRPanel.this);
        }
    };
    private MaterialDialog progressDialog = null;
    private boolean receiverRegistered = false;
    /**
     * Registered only by sendSaveCommand; for a type 1 device the save finishes the panel when a
     * broadcast with action x10.ir.saved arrives.
     */
    private BroadcastReceiver savedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("x10.ir.saved".equals(intent.getAction())) {
                finish();
            }
        }
    };

    /********************************************************************************
     ********                        Public
     ********************************************************************************/

    public static void sendIrCommand(final Context ctx, final IrCommand cmd,
                                     RouterInfo device, final ActionInfo item, final ResultCallback callback) {
        // Static so it can run without this activity; the result reaches the caller only through
        // callback, which may be null. Order: cancel the previous task, resolve the device's local
        // base URL for port 80, build the query, then post it. prefs supplies the account id for
        // the UserID parameter.
        final SharedPreferences prefs = ctx.getSharedPreferences("smartrouter2", Context.MODE_PRIVATE);

        // Cancelling first keeps irTask pointing only at the newest request.
        cancelPendingRequest();
        AccountManager.getInstance().getLocalUrl(ctx, device, 80, new AccountManager.UrlCallback() {
            @Override
            public void onUrlReady(boolean b, String urlBase) {
                // When no URL could be resolved, the callback gets false and no request is made.
                if (b) {
                    String url = buildCommandUrl(cmd, urlBase, item, prefs);
                    if (cmd == IrCommand.SAVE) {
                        // The SAVE query ends with an empty IRRemoteName, so the encoded
                        // item.command is appended as its value; URLEncoder turns spaces into '+',
                        // which is then rewritten to %20, so 'TV On' becomes TV%20On. If encoding
                        // throws, the name stays empty.
                        try {
                            url += URLEncoder.encode(item.command, "UTF-8").replaceAll("\\+", "%20");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // Only onResult reaches the caller, passing just the success flag; the
                    // response text and onUnauthorized are not forwarded.
                    irTask = new HttpPostTask(url, new HttpPostTask.Callback() {
                        @Override
                        public void onResult(boolean b, String s) {
                            if (callback != null) {
                                callback.onResult(b);
                            }
                        }

                        @Override
                        public void onUnauthorized() {
                        }
                    });
                    // Runs on the thread-pool executor so it does not queue behind other
                    // AsyncTasks on the serial default; the empty string is the task's single
                    // parameter.
                    irTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } else {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            }
        });
    }

    /**
     * Builds a query on irRemoteConfig.cgi for the command, reading item for every listed command.
     * The slot sent is item.level + 1, so level 2 goes out as 3: LEARN then gives
     * urlBase/ir-cgi/admin/irRemoteConfig.cgi?LearnIRRemote=3&IRRemoteLearnTime=15&nowait=0&UserID=
     * plus the URI-encoded account id, which defaults to empty. NONE reaches default and returns
     * null.
     */
    public static String buildCommandUrl(IrCommand cmd, String urlBase, ActionInfo item,
                                         SharedPreferences prefs) {
        String retval = null;

        String accountId = Uri.encode(prefs.getString("smartrouter2_account", ""));
        switch (cmd) {
            // Learning asks the device to listen for a fixed 15 seconds, well inside the 30-second
            // timeout used on the MQTT path.
            case LEARN:
                retval = urlBase + "/ir-cgi/admin/irRemoteConfig.cgi?"
                        + "LearnIRRemote=" + (item.level + 1)
                        + "&IRRemoteLearnTime=15"
                        + "&nowait=0"
                        + "&UserID=" + accountId;
                break;
            case TEST:
                retval = urlBase + "/ir-cgi/admin/irRemoteConfig.cgi?"
                        + "TestIRRemote=" + (item.level + 1)
                        + "&UserID=" + accountId;
                break;
            case CLEAR:
                retval = urlBase + "/ir-cgi/admin/irRemoteConfig.cgi?"
                        + "ClearIRRemote=" + (item.level + 1)
                        + "&UserID=" + accountId;
                break;
            // The name parameter is left open for sendIrCommand to append the encoded command.
            case SAVE:
                retval = urlBase + "/ir-cgi/admin/irRemoteConfig.cgi?"
                        + "SaveIRRemote=" + (item.level + 1)
                        + "&UserID=" + accountId
                        + "&IRRemoteName=";
                break;
            case SEND:
                retval = urlBase + "/ir-cgi/admin/irRemoteConfig.cgi?"
                        + "SendIRRemote=" + (item.level + 1)
                        + "&UserID=" + accountId;
                break;
            default:
                break;
        }

        return retval;
    }

    /**
     * Clears the static field after cancelling so a later call does nothing; both sendIrCommand
     * and onDestroy call it.
     */
    public static void cancelPendingRequest() {
        if (irTask != null) {
            irTask.cancelRequest();
            irTask = null;
        }
    }

    /********************************************************************************
     ********                         Private
     ********************************************************************************/
    private void sendClearCommand() {
        // The service receives the command name, device and item as extras; nothing here waits for
        // a reply or shows a dialog.
        Intent intent = new Intent(this, MQTTService.class);
        intent.putExtra("cmd", "ircmd_clear");
        intent.putExtra(RouterInfo.TAG, irDevice);
        intent.putExtra("IRLearnItem", irLearnItem);
        startService(intent);
    }

    /**
     * Binds to MQTTService and starts learning once connected; the result arrives through a
     * service callback. The timeout is posted right after binding, so the 30 seconds count from
     * the bind request, not from the learn start.
     */
    private void startLearning() {
        setBusy(true);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                MQTTService.LocalBinder binder = (MQTTService.LocalBinder) iBinder;
                mqttService = binder.getService();
                mqttService.startIrLearn(irDevice, irLearnItem, new MQTTService.IrLearnCallback() {
                    @Override
                    public void onResult(final boolean b) {
                        // Reposting runs the UI updates on the thread that created handler, which
                        // is the activity's main thread since handler is built at field
                        // initialisation.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the callback and removing the timeout first stops a
                                // late timeout from alerting after a result has been shown.
                                mqttService.irLearnCallback = null;
                                handler.removeCallbacks(timeoutRunnable);

                                // Skipped while finishing, since onDestroy then handles unbinding
                                // and the dialog.
                                if (!isFinishing()) {
                                    if (serviceConnection != null) {
                                        unbindService(serviceConnection);
                                    }

                                    serviceConnection = null;
                                    setBusy(false);
                                    if (b) {
                                        UiUtils.showMessage(getString(R.string.ir_learn_success), ActivityIRPanel.this);
                                    } else {
                                        UiUtils.showMessage(getString(R.string.err_ir_learn), ActivityIRPanel.this);
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mqttService = null;
            }
        };

        bindService(new Intent(this, MQTTService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // 30 * 1000 ms is the 30-second learn timeout; the learn result and onDestroy remove it.
        handler.postDelayed(timeoutRunnable, 30 * 1000);
    }

    /**
     * Creates the dialog lazily on the first busy call and keeps the screen on while it is up;
     * false dismisses it, drops it so the next busy call builds a fresh one, and clears the
     * screen-on flag. Calls while the activity is finishing do nothing.
     */
    private void setBusy(boolean b) {
        if (!isFinishing()) {
            /*-- create dialog --*/
            if ((progressDialog == null) && (b)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
                        .customView(R.layout.dialog_busyprogress, true)
                        .theme(Theme.LIGHT);
                progressDialog = dialogBuilder.build();
            }

            if (b) {
                // Not cancelable, so the dialog stays until setBusy(false); the cancel listener
                // does nothing.
                progressDialog.setCancelable(false);
                progressDialog.show();
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                });
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                progressDialog = null;
            }
        }
    }

    private void sendTestCommand() {
        Intent intent = new Intent(this, MQTTService.class);
        intent.putExtra("cmd", "ircmd_test");
        intent.putExtra(RouterInfo.TAG, irDevice);
        intent.putExtra("IRLearnItem", irLearnItem);
        startService(intent);
    }

    private void sendSaveCommand() {
        /*-- Finish this activity once the saved broadcast arrives --*/
        registerSavedReceiver();

        Intent intent = new Intent(this, MQTTService.class);
        intent.putExtra("cmd", "ircmd_save");
        intent.putExtra(RouterInfo.TAG, irDevice);
        intent.putExtra("IRLearnItem", irLearnItem);
        startService(intent);
    }

    private void registerSavedReceiver() {
        // The flag keeps repeated saves from registering the receiver twice and tells onDestroy
        // whether to unregister it.
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter("x10.ir.saved");
            registerReceiver(savedReceiver, filter);
        }
    }

    /********************************************************************************
     ********                     Overriding - Activity
     ********************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras must be present; otherwise the activity finishes before any layout is set or
        // listener attached.
        irDevice = (RouterInfo) getIntent().getSerializableExtra(RouterInfo.TAG);
        irLearnItem = (ActionInfo) getIntent().getSerializableExtra("IRLearnItem");
        if (irDevice == null || irLearnItem == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_ir_control_panel);
        Log.v("ActivityIRPanel", "onCreate " + irLearnItem.describe());

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        /*-- Setup action bar --*/
        ActionBar ab = getSupportActionBar();
        ab.a(true);
        ab.b(true);

        // Listeners are attached only after the null check, so every click sees a device and an
        // item.
        for (int id : buttonIds) {
            findViewById(id).setOnClickListener(buttonClickListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_irpanel, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels the HTTP command, the learn timeout and the service binding, hides the dialog and
        // removes the receiver before the activity goes away.
        cancelPendingRequest();
        // Removing the timeout keeps it from unbinding or showing an alert after destruction.
        handler.removeCallbacks(timeoutRunnable);
        if (serviceConnection != null) {
            if (mqttService != null) {
                mqttService.irLearnCallback = null;
            }
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        setBusy(false);
        // Unregistering only when registered avoids the IllegalArgumentException that
        // unregisterReceiver throws for a receiver it does not know.
        if (receiverRegistered) {
            unregisterReceiver(savedReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        // Home acts as Back; help opens ActivityWebView on a fixed support page with the IR help
        // title, then returns the superclass result.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_help:
                Intent browserIntent = new Intent(this, ActivityWebView.class);
                browserIntent.setData(Uri.parse("http://support.example/networking/G10/support.html#Manual"));
                browserIntent.putExtra("title", getString(R.string.menu_help_ir));
                startActivityForResult(browserIntent, 0);
                retval = super.onOptionsItemSelected(item);
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }

    /**
     * Reports only success or failure, with no response text.
     */
    public interface ResultCallback {
        void onResult(boolean b);
    }
}
