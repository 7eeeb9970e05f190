/*
 * Runs the pairing screen for the device passed in the "iot" intent extra. Each stage binds to
 * MQTTService, hands it the current DeviceInfo with a PairCallback, and unbinds when that callback
 * or a Handler timeout fires. The shared serviceConnection field holds whichever binding is live,
 * so a new stage should start only after the previous one has cleared it. Devices with state 1
 * (desk lamp) use startPairing on the service and then a connecting dialog opened from the next
 * menu item; other devices go straight to enablePairing. On success the device details are shown
 * for editing, and saving fetches a session token, adds the device to the router, reloads devices
 * and finishes with RESULT_OK.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.AccountManager;
import com.zenvivio.smartrouter2.manager.IotManager;
import com.zenvivio.smartrouter2.manager.MQTTService;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.TopicDetails;
import com.zenvivio.smartrouter2.util.UiUtils;

public class ActivityPairing extends BaseActivity {

    private View addAccessoryView;
    private DeviceInfo device = null;
    /**
     * Index 0 is the generic pairing view and index 1 the desk-lamp view; showStep indexes into
     * this array, so -1 hides both.
     */
    private int[] step1ViewIds = new int[]{R.id.paring_step1, R.id.paring_step_desk_lamp};
    /**
     * Holds the single retry view; showSecondStep(0) shows it and showSecondStep(-1) hides it.
     */
    private int[] step2ViewIds = new int[]{R.id.paring_step2};
    private Button retryButton;
    /**
     * Non-null exactly while a stage is bound. Every unbind path sets it to null afterwards so
     * that a timeout, onDestroy or callback running later does not unbind the same connection
     * again, which Android rejects with IllegalArgumentException.
     */
    private ServiceConnection serviceConnection;
    private MQTTService mqttService;
    private String account;
    /**
     * Cleared after a successful save, so a back press while finishing no longer routes into
     * startPairing.
     */
    private boolean backEnabled = true;
    private Handler handler = new Handler();
    private Dialog connectingDialog;
    /**
     * Set by the connecting dialog's cancel handler and by onDestroy; the enablePairing callbacks
     * check it and drop any result that arrives after that.
     */
    boolean cancelled = false;
    /**
     * Posted 20 s after showConnectingDialog starts. If no pair result has removed it by then, it
     * closes the dialog, releases the binding and returns to the retry view.
     */
    private Runnable dialogTimeoutTask = new Runnable() {
        @Override
        public void run() {
            connectingDialog.dismiss();

            if (serviceConnection != null) {
                // mqttService stays null until onServiceConnected runs, so a bind that never
                // connected skips clearPairCallback and only unbinds.
                if (mqttService != null)
                    mqttService.clearPairCallback();

                unbindService(serviceConnection);
                serviceConnection = null;
            }

            showInitialStep();
        }
    };

    /**
     * 30 s guard for startDeskLampPairing; it drops the busy dialog but leaves the visible step as
     * it is.
     */
    private Runnable busyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (serviceConnection != null) {
                if (mqttService != null)
                    mqttService.clearPairCallback();

                unbindService(serviceConnection);
                serviceConnection = null;
            }

            setBusy(false);
        }
    };

    /**
     * 60 s guard for startDeviceBinding; on expiry it falls back to the retry view.
     */
    private Runnable pairingTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (serviceConnection != null) {
                if (mqttService != null)
                    mqttService.clearPairCallback();

                unbindService(serviceConnection);
                serviceConnection = null;
            }

            showInitialStep();
        }
    };

    /**
     * 30 s guard for startPairing; the activity finishes even if the service never answers, and
     * pairing is reset so the guard in startPairing is released.
     */
    private Runnable finishTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (serviceConnection != null) {
                if (mqttService != null)
                    mqttService.clearPairCallback();

                unbindService(serviceConnection);
                serviceConnection = null;
            }

            setBusy(false);
            finish();

            pairing = false;
        }
    };

    /**
     * Created lazily by setBusy(true) and set back to null by setBusy(false), so a later
     * setBusy(true) builds a fresh dialog.
     */
    private com.afollestad.materialdialogs.MaterialDialog busyDialog = null;

    /**
     * Re-entry guard for startPairing; set back to false by its callback or by finishTimeoutTask.
     */
    private boolean pairing = false;

    /**
     * Touches only the step1 views; the retry view keeps its current visibility.
     */
    private void hideAllSteps() {
        for (int i = 0; i < step1ViewIds.length; i++) {
            View view = findViewById(step1ViewIds[i]);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the view at index iStep and hides the other; for example showStep(1) shows the
     * desk-lamp view and hides the generic one. With -1 every view is hidden and the title is left
     * unchanged.
     */
    private void showStep(int iStep) {
        for (int i = 0; i < step1ViewIds.length; i++) {
            View view = findViewById(step1ViewIds[i]);
            if (i == iStep)
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.GONE);

        }

        if (iStep >= 0)
            applyActionBarTitle(true, "");
    }

    /**
     * Binds to MQTTService and asks it to unpairDevice with info. Whatever the callback reports,
     * the activity finishes. It is reached from onBackPressed and, 3 s later, after
     * startDeviceBinding gets a device of unknown type (state -1).
     */
    private void startPairing(final DeviceInfo info) {
        if (!pairing) {
            pairing = true;

            setBusy(true);

            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    mqttService = ((MQTTService.LocalBinder) service).getService();
                    mqttService.unpairDevice(info, new MQTTService.PairCallback() {
                        @Override
                        public void onPaired(boolean success, DeviceInfo result) {
                            // The timeout is removed first so finishTimeoutTask cannot run after
                            // this path has already unbound and nulled serviceConnection.
                            handler.removeCallbacks(finishTimeoutTask);

                            pairing = false;

                            unbindService(serviceConnection);
                            serviceConnection = null;

                            finish();
                        }
                    });
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mqttService = null;
                }
            };

            // Posted before binding so the activity still finishes if the service never connects.
            handler.postDelayed(finishTimeoutTask, 30000);

            Intent svrIntent = new Intent(this, MQTTService.class);
            bindService(svrIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * When useSlideOut is set, the add-accessory panel is animated in or out; the step views are
     * hidden either way. Then the fields are filled from info, and the name field is read back
     * into device.modelName on save. When show is true the dialog title string is applied; when
     * false, the device-based title is used.
     */
    private void showDeviceInfo(boolean show, DeviceInfo info) {

        if (useSlideOut) {
            addAccessoryView.startAnimation(show ? bottomInAnim : bottomOutAnim);
        }
        addAccessoryView.setVisibility(show ? View.VISIBLE : View.GONE);

        hideAllSteps();

        // fill in the device details
        EditText device_name = (EditText) addAccessoryView.findViewById(R.id.device_name);
        device_name.setText(info.modelName);
        TextView tv1 = (TextView) addAccessoryView.findViewById(R.id.addaccessory_brand_name);
        tv1.setText(info.manufacturer);
        TextView tv2 = (TextView) addAccessoryView.findViewById(R.id.addaccessory_model_name);
        tv2.setText(info.firmwareVersion);
        TextView tv3 = (TextView) addAccessoryView.findViewById(R.id.addaccessory_device_id);
        tv3.setText(info.location);
        // change title
        applyActionBarTitle(!show, getString(R.string.iotdevice_addaccessory_dialog_title));
        // Re-runs onCreateOptionsMenu so the save item appears now that the panel is visible.
        invalidateOptionsMenu();
    }

    /**
     * When fromDevice is true, the title comes from device.state: 1 gives the desk-lamp title,
     * anything else the generic one, so device must be non-null. Otherwise strTitle is used as
     * given.
     */
    private void applyActionBarTitle(boolean fromDevice, String strTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (fromDevice) {
            if (device.state == 1) {
                actionBar.a(getResources().getString(R.string.paring_act_title_desklamp));
            } else {
                actionBar.a(getResources().getString(R.string.paring_act_title));
            }
        } else {
            actionBar.a(strTitle);
        }
    }

    /**
     * Desk-lamp connect step. It shows a full-screen, transparent, non-cancelable dialog, binds to
     * MQTTService and calls enablePairing. The result is posted to addAccessoryView so that the
     * dialog and view changes run on the main thread.
     */
    private void showConnectingDialog() {
        connectingDialog = new Dialog(ActivityPairing.this);
        connectingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        connectingDialog.setContentView(R.layout.paring_connecting_desk_lamp);
        Window window = connectingDialog.getWindow();

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        connectingDialog.setCancelable(false);
        connectingDialog.findViewById(R.id.connecting_iot_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectingDialog.dismiss();

                cancelled = true;

                if (serviceConnection != null) {
                    unbindService(serviceConnection);
                    serviceConnection = null;
                }
            }
        });
        // cancel button stays hidden
        connectingDialog.findViewById(R.id.connecting_iot_cancel).setVisibility(View.GONE);

        // Posted before show and before bindService, so the dialog is closed even if the binding
        // never connects.
        handler.postDelayed(dialogTimeoutTask, 20000);

        connectingDialog.show();

        // Reset for each attempt so that a cancel from an earlier dialog does not suppress this
        // result.
        cancelled = false;

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mqttService = ((MQTTService.LocalBinder) service).getService();
                mqttService.enablePairing(device, new MQTTService.PairCallback() {
                    @Override
                    public void onPaired(final boolean success, final DeviceInfo info) {
                        if (!cancelled) {
                            addAccessoryView.post(new Runnable() {
                                @Override
                                public void run() {
                                    connectingDialog.dismiss();

                                    handler.removeCallbacks(dialogTimeoutTask);

                                    if (success) {

                                        // A successful result replaces device with the returned
                                        // info, which is what the details panel and the later save
                                        // use.
                                        device = info;
                                        showDeviceInfo(true, device);
                                    } else {
                                        showInitialStep();
                                    }

                                    unbindService(serviceConnection);
                                    serviceConnection = null;
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mqttService = null;
            }
        };

        Intent svrIntent = new Intent(this, MQTTService.class);
        bindService(svrIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Applies the same index scheme as showStep, but to step2ViewIds. It also removes the toolbar
     * navigation icon, re-runs onCreateOptionsMenu (the next item depends on whether the retry
     * view is visible) and sets the generic pairing title.
     */
    private void showSecondStep(int iStep) {
        for (int i = 0; i < step2ViewIds.length; i++) {
            View view = findViewById(step2ViewIds[i]);
            if (i == iStep)
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.GONE);

        }
        ActionBar actionBar = getSupportActionBar();
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setNavigationIcon(null);
        actionBar.a(false);
        actionBar.a(true);
        invalidateOptionsMenu();
        actionBar.a(getResources().getString(R.string.paring_act_title));
    }

    /**
     * Entered from onCreate for desk lamps (state 1). It shows the busy dialog, binds and calls
     * startPairing on the service. The callback ignores success and info; it cancels
     * busyTimeoutTask and, on the main thread, drops the busy dialog and unbinds. The user then
     * moves on through the next menu item.
     */
    private void startDeskLampPairing() {

        setBusy(true);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mqttService = ((MQTTService.LocalBinder) service).getService();

                mqttService.startPairing(device, new MQTTService.PairCallback() {
                    @Override
                    public void onPaired(boolean success, DeviceInfo info) {

                        handler.removeCallbacks(busyTimeoutTask);

                        addAccessoryView.post(new Runnable() {
                            @Override
                            public void run() {
                                setBusy(false);

                                unbindService(serviceConnection);
                                serviceConnection = null;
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

        Intent svrIntent = new Intent(this, MQTTService.class);
        bindService(svrIntent, serviceConnection, BIND_AUTO_CREATE);

        // Unlike the other stages, the timeout is posted after bindService.
        handler.postDelayed(busyTimeoutTask, 30000);

    }

    /**
     * Does nothing once the activity is finishing, because timeouts and callbacks can arrive after
     * finish(). true creates the dialog once, keeps the screen on and shows it again on repeated
     * calls. false clears the keep-screen-on flag, including the one set in onCreate, dismisses
     * the dialog and forgets it.
     */
    private void setBusy(final boolean v) {

        if (!isFinishing()) {
            if (busyDialog == null && v) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                busyDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(ActivityPairing.this)
                        .customView(R.layout.dialog_busyprogress, true)
                        .theme(com.afollestad.materialdialogs.Theme.LIGHT)
                        .b();
            }
            if (v) {
                // Not cancelable, so only setBusy(false) can close it.
                busyDialog.setCancelable(false);
                busyDialog.show();
                busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (null != busyDialog)
                    busyDialog.dismiss();
                busyDialog = null;
            }
        }
    }

    /**
     * Both paths hide the retry view first. Desk lamps (state 1) only show their instruction view
     * and wait, while other devices show the generic view and start binding straight away.
     */
    private void showPairingStep() {
        if (device.state == 1) {    //Desk lamp
            showSecondStep(-1);
            showStep(1);
        } else {
            showSecondStep(-1);
            showStep(0);
            startDeviceBinding();
        }
    }

    /**
     * Hides both step views and shows the retry view. It is skipped while finishing, since timeout
     * tasks and late callbacks call it.
     */
    private void showInitialStep() {
        if (!isFinishing()) {
            showStep(-1);
            showSecondStep(0);
        }
    }

    /**
     * Non-desk-lamp pairing, guarded by a 60 s timeout. On success with non-null info, device is
     * replaced. State -1 (unknown type) shows the retry view under a busy dialog and calls
     * startPairing(info) 3 s later, which unpairs and finishes. Any other state opens the details
     * panel. A failure or null info returns to the retry view.
     */
    private void startDeviceBinding() {
        handler.postDelayed(pairingTimeoutTask, 60000);

        cancelled = false;

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mqttService = ((MQTTService.LocalBinder) service).getService();
                mqttService.enablePairing(device, new MQTTService.PairCallback() {
                    @Override
                    public void onPaired(final boolean success, final DeviceInfo info) {
                        if (!cancelled) {
                            addAccessoryView.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.removeCallbacks(pairingTimeoutTask);

                                    if (success && info != null) {
                                        device = info;
                                        if (info.state == -1) {
                                            Log.v("ActivityPairing", "StartParing: Unknown Device Type.");
                                            showInitialStep();
                                            setBusy(true);
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startPairing(info);
                                                }
                                            }, 3000);
                                        } else {
                                            showDeviceInfo(true, device);
                                        }
                                    } else {
                                        showInitialStep();
                                    }
                                    // This binding is released now, so that startPairing can set
                                    // up its own connection when the delayed task runs.
                                    unbindService(serviceConnection);
                                    serviceConnection = null;
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mqttService = null;
            }
        };

        Intent svrIntent = new Intent(this, MQTTService.class);
        bindService(svrIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Back is ignored while any stage is bound. Once a device with a location is held and no save
     * has succeeded, back unpairs it through startPairing, which finishes the activity; otherwise
     * back behaves normally.
     */
    @Override
    public void onBackPressed() {
        // ignore back while bound to the service
        if (serviceConnection != null)
            return;

        if (backEnabled && device != null && device.location != null) {
            startPairing(device);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the DeviceInfo from the "iot" extra and finishes at once when it is missing, because
     * every later step dereferences device. It then sets up the toolbar with a clear icon, wires
     * the retry button, shows the first step and starts desk-lamp pairing for state 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_pairing);
        Intent callerIntent = getIntent();
        device = (DeviceInfo) callerIntent.getSerializableExtra("iot");

        if (device == null) {
            finish();
        } else {

            Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.a(true);

            actionBar.b(true);

            toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);

            addAccessoryView = findViewById(R.id.paring_addaccessory);

            retryButton = (Button) findViewById(R.id.paring_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry sends desk lamps straight to the connecting dialog, while other
                    // devices rerun showPairingStep, which binds again.
                    if (device.state == 1) {    //Desk lamp
                        showConnectingDialog();
                    } else {
                        showPairingStep();
                    }
                }
            });

            showPairingStep();

            // Passed later as the account argument of addDeviceToRouter.
            account = prefs.getString("smartrouter2_account", "");

            if (device.state == 1) {    //Desk lamp
                startDeskLampPairing();
            }
        }
    }

    /**
     * The save item is shown while the details panel is visible. For desk lamps, the next item is
     * shown while the retry view is hidden. In every other case no extra item is added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (addAccessoryView != null && addAccessoryView.getVisibility() == View.VISIBLE) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_save, menu);
        } else if (device.state == 1 && findViewById(step2ViewIds[0]).getVisibility() != View.VISIBLE) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_next, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Removes every pending timeout and any delayed startPairing. It marks in-flight enablePairing
     * results as cancelled and unbinds if a stage is still bound.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        cancelled = true;
        if (serviceConnection != null) {
            if (mqttService != null)
                mqttService.clearPairCallback();

            unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    /**
     * Home goes through onBackPressed, so it follows the same rules. Save copies the edited name
     * into device.modelName, requests a session token with the stored email and password, then
     * adds the device to the router. A success reloads the device list before returning RESULT_OK;
     * a failure shows an alert. Next opens the connecting dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else if (id == R.id.menu_save) {
            EditText device_name = null;
            // Any exception while reading the name is swallowed, so the save continues with the
            // previous modelName.
            try {
                device_name = (EditText) addAccessoryView.findViewById(R.id.device_name);
                device.modelName = device_name.getEditableText().toString();
            } catch (Exception e) {
            }

            final String email = prefs.getString("smartrouter2_account", "");
            String password = prefs.getString("smartrouter2_password", "");
            TopicDetails req = new TopicDetails();
            // Same field mapping as registration: label carries the password and key the email.
            req.label = password;
            req.key = email;

            setBusy(true);
            AccountManager.getInstance().getSessionToken(req, new AccountManager.SessionTokenCallback() {
                @Override
                public void onResult(boolean success, String token) {
                    if (success) {
                        IotManager.getInstance().addDeviceToRouter(account, AccountManager.clientKey, token, device, new IotManager.StatusCallback() {
                            @Override
                            public void onResult(final boolean success, String errMsg) {
                                // The router result is posted so the dialogs and finish() run on
                                // the main thread.
                                addAccessoryView.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        if(success){
                                            myApplication.getInstance().loadDevices(new myApplication.LoadCallback() {
                                                @Override
                                                public void onLoaded(boolean success) {
                                                    setBusy(false);

                                                    setResult(Activity.RESULT_OK);
                                                    backEnabled = false;
                                                    finish();
                                                }
                                            });
                                        }else{

                                            setBusy(false);
                                            UiUtils.showAlert(getString(R.string.dialog_notice_title),
                                                    getString(R.string.enpoint_error), ActivityPairing.this);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        setBusy(false);
                        UiUtils.showAlert(getString(R.string.dialog_notice_title),
                                getString(R.string.token_error), ActivityPairing.this);
                    }
                }
            });
        } else if (id == R.id.menu_next) {
            showConnectingDialog();
        }

        // true is returned only for home; every other item also falls through to super.
        return ret ? ret : super.onOptionsItemSelected(item);
    }
}
