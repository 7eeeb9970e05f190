/*
 * Screen that shows the current router's model and hardware details, lets the user edit a name,
 * and on save registers the router with the signed-in account. Saving follows one of two paths
 * chosen by model type: type 0 saves directly, and type 1 first gets a pairing token, opens a P2P
 * connection by the router's MAC and sends a pairing request through it before running the same
 * save. The save writes the account to the router over HTTP, updates the device through
 * AccountManager, then returns the router to the caller and finishes. Each failing stage clears
 * the busy state and shows its own error message, and setBusy shares one progress dialog and the
 * keep-screen-on flag across all stages.
 */
package com.zenvivio.smartrouter2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zenvivio.liborbwebiot.DeviceParingInfo;
import com.zenvivio.liborbwebiot.ZenvivioIOTManager;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.AccountManager;
import com.zenvivio.smartrouter2.manager.HttpPostTask;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.util.UiUtils;

public class ActivityAddRouter extends BaseActivity {

    /**
     * Built lazily by setBusy and set back to null when busy ends, so each busy period starts a
     * fresh dialog.
     */
    private MaterialDialog progressDialog = null;
    /**
     * Read in onCreate, which finishes the activity when it is null, so the save paths can use it
     * without null checks.
     */
    private RouterInfo router;

    /**
     * Taken from preferences in onCreate, falling back to an empty string. It is sent in the
     * pairing request and in the HTTP write.
     */
    private String account;
    private EditText routerNameEdit;

    /**
     * Each callback stage runs only when the previous one succeeded, and the busy dialog stays up
     * across the chain. On success it calls saveRouter, whose setBusy(true) reuses the dialog that
     * is still showing.
     */
    private void pairAndAddRouter() {
        setBusy(true);
        myApplication.getInstance().requestPairingToken(new ZenvivioIOTManager.DeviceGetPairingTokenListener() {
            @Override
            public void onDeviceGetPairingTokenDone(boolean success, final DeviceParingInfo pairingInfo, String error_msg) {
                if (success) {
                    // The connection is identified by the router's MAC, and the listener receives
                    // a result code along with the connected manager.
                    ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(ActivityAddRouter.this, router.mac,
                            9,
                            "relay.example", myApplication.getInstance().ports, new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
                                @Override
                                public void onConnect(int i, final P2PManager p2PManager) {
                                    // Only result 0 counts as connected. Any other code ends the
                                    // flow with message 4.
                                    if (i == 0) {
                                        // Sends the token's pairing key together with the account
                                        // and the local port the P2P manager returns for 9001.
                                        ZenvivioIOTManager.getInstance().CGI_SendPairingReq(pairingInfo.pairing_key, account, p2PManager.getLocalPort(9001), new ZenvivioIOTManager.CommonListener() {
                                            @Override
                                            public void onDone(boolean b, String s) {
                                                if (b) {
                                                    // A paired router continues with the same save used
                                                    // for model type 0.
                                                    saveRouter(routerNameEdit, router);
                                                } else {
                                                    showErrorMessage(R.string.couldnotadd_router_msg5);
                                                }
                                            }
                                        });
                                    } else {
                                        showErrorMessage(R.string.couldnotadd_router_msg4);
                                    }
                                }
                            }, new P2PManager.P2P_OnConnectionLostListener() {
                                @Override
                                public void onConnectionLost(String s, int i) {

                                }
                            });
                } else {
                    // The token request failed, so no P2P connection is attempted.
                    showErrorMessage(R.string.couldnotadd_router_msg2);
                }
            }
        });
    }

    /**
     * Clears busy before the alert appears, so the non-cancelable progress dialog is gone when the
     * alert shows.
     */
    private void showErrorMessage(int message) {
        setBusy(false);
        UiUtils.showAlert(getString(R.string.couldnotadd_router_title), getString(message), this);
    }

    /**
     * Stores the edited text on the router, posts the account to the router, and only after the
     * router accepts the write updates the device record through AccountManager.
     */
    private void saveRouter(final EditText routerNameEdit, final RouterInfo routerItem) {
        setBusy(true);

        // onCreate filled the edit field from router.password, so the edited text goes back into
        // that same field.
        routerItem.password = routerNameEdit.getText().toString();
        // The router's authToken is used as the host. Uri.encode percent-escapes the account, e.g.
        // "a b@c" becomes "a%20b%40c", so spaces or reserved characters stay inside the query
        // value.
        String url = "http://" + routerItem.authToken + "/cgiapp?action=write&value=" + Uri.encode(account);

        new HttpPostTask(url, new HttpPostTask.Callback() {
            @Override
            public void onResult(boolean success, String response) {
                if (success) {
                    AccountManager.getInstance().updateDevice(new AccountManager.OperationCallback() {
                        @Override
                        public void onResult(boolean success, String message, int code) {
                            if (success) {
                                // The updated router is returned under RouterInfo.TAG for the
                                // calling activity.
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra(RouterInfo.TAG, routerItem);
                                setResult(RESULT_OK, returnIntent);
                                // This must run before finish(): setBusy returns early once the
                                // activity is finishing and would then leave the dialog and the
                                // keep-screen-on flag in place.
                                setBusy(false);
                                finish();
                            } else {
                                showErrorMessage(R.string.couldnotadd_router_msg5);
                            }
                        }
                    }, routerItem);
                } else {
                    showErrorMessage(R.string.couldnotadd_router_msg);
                }
            }

            @Override
            public void onUnauthorized() {
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * Does nothing once the activity is finishing. Repeated true calls reshow the existing dialog,
     * and false clears the screen flag, dismisses the dialog and drops it.
     */
    private void setBusy(boolean busy) {
        if (isFinishing()) return;

        if (progressDialog == null && busy) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog = new MaterialDialog.Builder(this).customView(R.layout.dialog_busyprogress, true).theme(Theme.LIGHT).build();
        }

        if (busy) {
            // Not cancelable, so the back key cannot close the dialog while a request is running.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = prefs.getString("smartrouter2_account", "");
        router = myApplication.getInstance().getCurrentRouter(false);

        // The return skips the view setup, which reads fields of the router.
        if (router == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_addrouter);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.a(true);
        ab.b(true);

        routerNameEdit = (EditText) findViewById(R.id.addrouter_routername);
        // The name field shows the stored router.password value, which saveRouter writes back.
        routerNameEdit.setText(router.password);
        TextView modelNameView = (TextView) findViewById(R.id.addrouter_modelname);
        TextView serialNumberView = (TextView) findViewById(R.id.addrouter_serialnumber);
        modelNameView.setText(router.model);
        serialNumberView.setText(router.hardwareVersion);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_save:
                // Model type 0 saves directly and type 1 pairs first. Other types start nothing,
                // and every case falls through to the superclass.
                if (router.getModelType() == 0) {
                    saveRouter(routerNameEdit, router);
                } else if (router.getModelType() == 1) {
                    pairAndAddRouter();
                }
                // falls through so the superclass also handles the item
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
