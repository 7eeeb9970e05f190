/*
 * Shows the learned IR command slots of one router, passed in as a RouterInfo extra, in a
 * swipe-to-refresh list. Model type 0 routers are read over HTTP from the router's local URL, and
 * the reply is turned into 15 ActionInfo slots. Other models bind MQTTService, ask it for the list
 * and cache the enabled entries in LearnedIRService.commandCache keyed by router MAC. Loading runs
 * from onResume while needsLoad is set, and openIRPanel sets it again so the list reloads after
 * returning from ActivityIRPanel. Tapping a learned slot fires it, and tapping an empty slot asks
 * for a name and opens the panel to learn it.
 */
package com.zenvivio.smartrouter2;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.AccountManager;
import com.zenvivio.smartrouter2.manager.HttpPostTask;
import com.zenvivio.smartrouter2.manager.LearnedIRService;
import com.zenvivio.smartrouter2.manager.MQTTService;
import com.zenvivio.smartrouter2.topic.ActionInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityLearnedIR extends BaseActivity {

    private RecyclerView recyclerView;
    private IrLearnListAdapter irAdapter;
    private SwipeRefreshLayout refreshLayout;
    private RouterInfo router;
    private ServiceConnection mqttServiceConnection;
    private MQTTService mqttService;
    /**
     * A swipe hides the refresh spinner at once and leaves the busy dialog as the only progress
     * indicator. Model type 0 reloads through the cloud path and any other model type over MQTT,
     * unlike onResume, which loads nothing for types other than 0 and 1.
     */
    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener(){
        @Override
        public void onRefresh() {
            refreshLayout.setRefreshing(false);
            if (router.getModelType() == 0) {
                loadIRListFromCloud();
            } else {
                loadIRListFromMqtt();
            }
        }
    };

    /**
     * Both the MQTT timeout and the hand-off of MQTT results go through this one handler, so
     * removeCallbacks on it cancels the pending timeout.
     */
    private Handler timeoutHandler = new Handler();

    /**
     * Fires 60 seconds after an MQTT load starts unless the result path removes it first. It drops
     * the service binding, clears the busy dialog and shows an error alert that finishes the
     * activity.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mqttServiceConnection != null) {
                unbindService(mqttServiceConnection);
                mqttServiceConnection = null;
            }

            setBusy(false);
            UiUtils.showAlertThenFinish(getString(R.string.dialog_notice_title), getString(R.string.err_ir_irlist), ActivityLearnedIR.this);
        }
    };

    /**
     * True on first start and after openIRPanel. onResume resets it, so the list loads once per
     * visit rather than on every resume.
     */
    private boolean needsLoad = true;


    /**
     * Built lazily by setBusy and set back to null when busy ends, so a later setBusy(true)
     * creates a fresh dialog.
     */
    private MaterialDialog progressDialog = null;

    /**
     * Binds MQTTService and, once connected, requests the IR list for router. The reply is handed
     * to any earlier waiting callback, cached and shown. The 60 s timeout is armed right after
     * binding and is cancelled only when a reply arrives, whether that reply succeeded or failed.
     */
    private void loadIRListFromMqtt() {
        if (router != null) {
            setBusy(true);

            mqttServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    MQTTService.LocalBinder b = (MQTTService.LocalBinder) binder;
                    mqttService = b.getService();

                    // A request still waiting (LearnedIRService's) keeps its answer: it gets this
                    // list too.
                    final MQTTService.IrListCallback waiting = mqttService.irListCallback;
                    mqttService.requestIrList(router, new MQTTService.IrListCallback() {
                        @Override
                        public void onListed(final boolean success, final List<ActionInfo> list) {
                            // The earlier requester is served before anything else here, so it
                            // gets the same success flag and list even if this activity is already
                            // finishing.
                            if (waiting != null) waiting.onListed(success, list);
                            if (success) {
                                // Every returned entry is stamped with the router MAC as key, but
                                // only enabled ones go into the cache. For example, a reply of 15
                                // slots with 3 learned stores a 3-item list under router.mac.
                                List<ActionInfo> enabledItems = new ArrayList<>();
                                for (ActionInfo info : list) {
                                    info.key = router.mac;
                                    if (info.enabled) {
                                        enabledItems.add(info);
                                    }
                                }
                                LearnedIRService.commandCache.put(router.mac, enabledItems);
                            }

                            // Posting to timeoutHandler moves the UI work onto the thread the
                            // handler was created with, where the dialog, binding and adapter are
                            // handled.
                            timeoutHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mqttService.irListCallback = null;

                                    timeoutHandler.removeCallbacks(timeoutRunnable);

                                    // When the activity is finishing, the binding and dialog are
                                    // left untouched. A failed reply unbinds and clears busy but
                                    // shows neither a list nor an alert.
                                    if (!isFinishing()) {
                                        if (mqttServiceConnection != null)
                                            unbindService(mqttServiceConnection);
                                        mqttServiceConnection = null;

                                        setBusy(false);

                                        if (success) {
                                            showIRList(list);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // Only the service reference is dropped; mqttServiceConnection stays set so
                    // the result or timeout path can still unbind it.
                    mqttService = null;
                }
            };

            Intent intent = new Intent(this, MQTTService.class);
            bindService(intent, mqttServiceConnection, BIND_AUTO_CREATE);

            // 60000 ms is 60 seconds; see timeoutRunnable for what happens when it expires.
            timeoutHandler.postDelayed(timeoutRunnable, 60000);
        }
    }

    /**
     * Asks for a slot name, stores it in item.command and opens the IR panel with the item. A name
     * containing any of / \ : * ? " < > | gets an alert and does not reach the panel. For an
     * enabled item this is a rename and OK starts disabled; for an empty slot OK starts enabled
     * with the default name filled in.
     */
    private void showEditNameDialog(final ActionInfo item) {
        MaterialDialog dlg = new MaterialDialog.Builder(this)
                .title(item.enabled ? R.string.dialog_rename_title : R.string.ir_new_controll_name_title)
                .theme(Theme.LIGHT)
                .customView(R.layout.dialog_add_ir, true)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        final EditText input = (EditText)dialog.getCustomView().findViewById(R.id.newname);
                        String strName = input.getEditableText().toString();

                        String [] limit =
                        {
                            "/",
                            "\\",
                            ":",
                            "*",
                            "?",
                            "\"",
                            "<",
                            ">",
                            "|"
                        };
                        // The scan stops at the first forbidden character found. For example,
                        // "TV/Box" matches "/" on the first check, while "Living TV" passes all
                        // nine checks.
                        boolean isSpecialChar = false;
                        for (int i=0; i < limit.length; i++)
                        {
                            if ( strName.indexOf(limit[i]) != -1)
                            {
                                isSpecialChar = true;
                                break;
                            }
                        }

                        if(isSpecialChar)
                        {
                            UiUtils.showAlert(getString(R.string.ir_new_controll_name_title), getString(R.string.special_character), ActivityLearnedIR.this);
                            return ;
                        }

                        // The name is stored as typed, untrimmed; only the OK-button check below
                        // trims it.
                        item.command = strName;

                        openIRPanel(router, item);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                })
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                }).build();

            final View positiveAction = dlg.getActionButton(DialogAction.POSITIVE);

            final EditText input = (EditText)dlg.getCustomView().findViewById(R.id.newname);
            input.setText(item.command);
            input.addTextChangedListener(new TextWatcher(){
                @Override
                public void afterTextChanged(Editable s) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String name = s.toString().trim();

                    // OK stays disabled for whitespace-only text; for example "  " trims to length
                    // 0.
                    positiveAction.setEnabled(name.length() > 0);
                }
            });

        // The keyboard is hidden whichever way the dialog closes.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                UiUtils.hideKeyboard(ActivityLearnedIR.this);
            }
        });

        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Log.v("ASelectLearnedIR", "onShow ");

                // Requests the soft keyboard for the name field once the dialog is on screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        dlg.show();

        // This runs after show(), so a rename cannot be confirmed until the text is edited. Each
        // edit re-evaluates the trimmed length, because setText ran before the listener was
        // attached.
        if (item.enabled) {
            positiveAction.setEnabled(false); // disabled by default
        }
    }

    /**
     * Sets needsLoad before leaving, so onResume reloads the list when the user comes back and
     * picks up a newly learned or renamed slot.
     */
    private void openIRPanel(RouterInfo router, ActionInfo item) {
        needsLoad = true;
        Intent i = new Intent();
        i.setClass(ActivityLearnedIR.this, ActivityIRPanel.class);
        i.putExtra(RouterInfo.TAG, router);
        i.putExtra("IRLearnItem", item);
        startActivity(i);
        if (useSlideOut)
            overridePendingTransition(R.anim.pg_right_area_in, 0);
    }

    /**
     * Each call builds a new adapter and listener, so a reload replaces the previous list
     * entirely.
     */
    private void showIRList(List<ActionInfo> irCommands) {
        irAdapter = new IrLearnListAdapter(this, irCommands, router);
        recyclerView.setAdapter(irAdapter);

        irAdapter.setListener(new IrLearnListAdapter.IrLearnListener() {
            @Override
            public void onItemClick(IrLearnListAdapter.IrLearnViewHolder view, int position) {
                ActionInfo item = irAdapter.getItem(position);

                // A learned slot is fired directly. Model 0 goes through
                // ActivityIRPanel.sendIrCommand with the result ignored, and model 1 starts
                // MQTTService with cmd ircmd_fire; other model types do nothing.
                if (item.enabled) {
                    if (router.getModelType() == 0) {
                        ActivityIRPanel.sendIrCommand(ActivityLearnedIR.this, ActivityIRPanel.IrCommand.SEND, router, item, new ActivityIRPanel.ResultCallback() {
                            @Override
                            public void onResult(boolean result) {
                            }
                        });
                    } else if (router.getModelType() == 1){
                        Intent intent = new Intent(ActivityLearnedIR.this, MQTTService.class);
                        intent.putExtra("cmd", "ircmd_fire");
                        intent.putExtra(RouterInfo.TAG, router);
                        intent.putExtra("IRLearnItem", item);
                        startService(intent);
                    }
                } else {
                    // Works on a copy so the changes below are made to a new object rather than to
                    // the list's entry.
                    try {
                        item = item.copy();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    item.enabled = false;
                    // level takes the list position, and the default name is numbered from 1. For
                    // example, position 4 gives level 4 and channel number 5 in the
                    // ir_channel_name format.
                    item.level = position;
                    item.command = String.format(getString(R.string.ir_channel_name), position + 1);

                    showEditNameDialog(item);
                }
            }

            @Override
            public void onEdit(ActionInfo item) {
                openIRPanel(router, item);
            }
        });
    }


    /**
     * Resolves the router's local URL on port 80 through AccountManager, then sends a list request
     * with the stored account URL-encoded as UserID. The reply is shown as 15 slots. A URL failure
     * shows a router-not-found alert and a request failure a short error message. onUnauthorized
     * does nothing.
     */
    private void loadIRListFromCloud() {
        setBusy(true);

        AccountManager.getInstance().getLocalUrl(this, router, 80, new AccountManager.UrlCallback() {
            @Override
            public void onUrlReady(final boolean result, final String url) {
                if (result) {
                    // An unset account falls back to an empty string, so UserID is sent empty.
                    String account = prefs.getString("smartrouter2_account", "");
                    new HttpPostTask(url + "/ir-cgi/admin/irRemoteConfig.cgi?action=list&UserID=" + Uri.encode(account), new HttpPostTask.Callback() {
                        @Override
                        public void onResult(boolean result, String content) {
                            // Busy ends before the result is checked, so both success and failure
                            // clear the dialog.
                            setBusy(false);

                            if (result) {
                                List<ActionInfo> list = new ArrayList<>();

                                org.jsoup.nodes.h doc = org.a.a_2.a(content).b();

                                // the router reports 15 slots as valid<n>/name<n> pairs
                                for (int i = 1; i <= 15; i++) {
                                    ActionInfo action = new ActionInfo();

                                    org.a.c.b_2 valid = doc.c("valid" + i);
                                    org.a.c.b_2 name = doc.c("name" + i);

                                    // Slot i, counting 1 to 15, maps to level i-1, so valid1/name1
                                    // become level 0 and valid15/name15 become level 14.
                                    action.level = i-1;
                                    // A slot counts as enabled only when the valid lookup exists
                                    // and its b() value, trimmed, equals "1". When it is enabled
                                    // and the name lookup exists, that name's b() value fills both
                                    // command and deviceId. Otherwise command and deviceId are
                                    // left unset here.
                                    boolean enabled = valid != null && valid.b().trim().equals("1");
                                    if (!enabled || name == null) {
                                        action.enabled = false;
                                    } else {
                                        action.command = name.b();
                                        action.deviceId = name.b();
                                        action.enabled = true;
                                    }
                                    // Each slot is added whether enabled or not, so the list holds
                                    // exactly 15 entries in level order.
                                    list.add(action);
                                }

                                showIRList(list);
                            } else {
                                UiUtils.showMessage(getString(R.string.err_ir_irlist), ActivityLearnedIR.this);
                            }
                        }


                        @Override
                        public void onUnauthorized() {

                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } else {
                    setBusy(false);
                    UiUtils.showAlert(getString(R.string.router_not_found_title), getString(R.string.router_not_found_msg), ActivityLearnedIR.this);
                }
            }
        });
    }

    /**
     * Ignored once the activity is finishing. Busy true builds the dialog on first use, adds
     * keep-screen-on and shows it as non-cancelable; a repeated true reuses the same dialog. Busy
     * false clears the flag, dismisses the dialog and forgets it.
     */
    private void setBusy(boolean busy) {
        if (isFinishing())
            return;

        if (progressDialog == null && busy) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            progressDialog = new MaterialDialog.Builder(ActivityLearnedIR.this)
                    .customView(R.layout.dialog_busyprogress, true)
                    .theme(Theme.LIGHT)
                    .build();
        }

        if (busy) {
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_learned_ir);

        // The router is required. Without the extra the activity closes before the list is set up,
        // so the methods above use router without a null check, except loadIRListFromMqtt.
        router = (RouterInfo) getIntent().getSerializableExtra(RouterInfo.TAG);
        if (router == null) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.a(true);
        actionbar.b(true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclelist);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // No adapter is set until the first load calls showIRList.
        recyclerView.setAdapter(null);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.laySwipe);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The toolbar's home button behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }



    @Override
    protected void onResume() {
        super.onResume();

        // Loads once per needsLoad: model 0 from the cloud and model 1 over MQTT. Other types load
        // nothing, but needsLoad is still cleared.
        if (needsLoad) {
            needsLoad = false;
            if (router.getModelType() == 0) {
                loadIRListFromCloud();
            } else if (router.getModelType() == 1){
                loadIRListFromMqtt();
            }
        }
    }
}
