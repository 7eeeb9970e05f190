/*
 * Login screen that fills account and password from shared preferences and, when the keep-login
 * flag is set, requests a token at once and moves on to ActivityRouters. A manual login saves the
 * entered credentials and clears cached session data if the account changed. It then requests a
 * token through myApplication and, on success, sets the keep-login flag so the next launch logs in
 * on its own. Sign-up and forgot-password links open their own activities, and setBusy wraps each
 * token request in a modal progress dialog.
 */
package com.zenvivio.smartrouter2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.util.UiUtils;

public class ActivityLogin extends BaseActivity {

    private CoordinatorLayout coordinatorLayout;
    private ImageView showPasswordButton;
    private EditText accountField;
    private EditText passwordField;
    private String savedAccount;
    private String savedPassword;
    /**
     * Starts hidden; each tap on showPasswordButton flips it and swaps both the icon and the
     * field's input type.
     */
    private boolean passwordVisible = false;

    private MaterialDialog progressDialog = null;

    /**
     * Ignored once finishing. The first busy call builds the dialog and sets keep-screen-on, and
     * busy false clears the flag and discards the dialog so the next call builds a new one.
     */
    private void setBusy(boolean busy) {
        if (isFinishing())
            return;

        if (progressDialog == null && busy) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            progressDialog = new MaterialDialog.Builder(ActivityLogin.this)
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        // Missing preferences fall back to empty strings, which also keeps the auto-login length
        // checks below from passing.
        savedAccount = prefs.getString("smartrouter2_account", "");
        savedPassword = prefs.getString("smartrouter2_password", "");

        accountField = (EditText) findViewById(R.id.account_field);
        passwordField = (EditText) findViewById(R.id.password_field);
        showPasswordButton = (ImageView) findViewById(R.id.show_pass);

        accountField.setText(savedAccount);
        passwordField.setText(savedPassword);

        showPasswordButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                passwordVisible = !passwordVisible;

                if(passwordVisible) {
                    showPasswordButton.setImageResource(R.drawable.ic_pw_hide);
                    // VISIBLE_PASSWORD shows plain text, and switching back to PASSWORD masks it
                    // again.
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    showPasswordButton.setImageResource(R.drawable.ic_pw_show);
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // Auto-login needs the keelplogin flag plus a saved account and password each at least 2
        // characters long; a one-letter account, for example, falls through to the form. A failed
        // token request shows nothing and leaves the filled form in place.
        if (prefs.getBoolean("smartrouter2_keelplogin", false) && savedAccount.length() > 1 && savedPassword.length() > 1) {
            setBusy(true);

            myApplication.getInstance().requestToken(new myApplication.TokenCallback() {
                @Override
                public void onToken(boolean result, String token, int errorCode) {
                    setBusy(false);

                    if (result) {
                        Intent i = new Intent();
                        i.setClass(ActivityLogin.this, ActivityRouters.class);
                        startActivity(i);
                        if (useSlideOut)
                            overridePendingTransition(R.anim.pg_right_area_in, 0);

                    }
                }
            });
        }

        findViewById(R.id.textview_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(ActivityLogin.this, ActivityRegister.class);
                startActivity(i);
                if (useSlideOut)
                    overridePendingTransition(R.anim.pg_right_area_in, 0);
            }
        });

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked before the fields, so being offline with empty fields
                // shows only the network error.
                if (!UiUtils.isNetworkConnected(ActivityLogin.this)) {
                    UiUtils.showNetworkError(ActivityLogin.this, false);
                } else {
                    if (UiUtils.isEmpty(accountField) || UiUtils.isEmpty(passwordField)) {
                        UiUtils.showAlert(getString(R.string.login_fail_auth_title), getString(R.string.fields_not_empty), ActivityLogin.this);
                    } else {
                        SharedPreferences.Editor editor = prefs.edit();
                        // Logging in with an account other than the saved one drops the tokens,
                        // routers and IR cache so the previous account's data is not reused.
                        // Re-entering the same account keeps them.
                        if (!savedAccount.equals(accountField.getText().toString())) {
                            myApplication.getInstance().setAuthToken(null);
                            myApplication.getInstance().setSessionToken(null);
                            myApplication.getInstance().getRouters().clear();
                            myApplication.getInstance().getIrCache().clear();
                        }
                        // commit() writes synchronously, so the new credentials are stored before
                        // requestToken starts, even if the login then fails.
                        editor.putString("smartrouter2_account", accountField.getText().toString());
                        editor.putString("smartrouter2_password", passwordField.getText().toString());
                        editor.commit();
                        setBusy(true);

                        myApplication.getInstance().requestToken(new myApplication.TokenCallback() {
                            @Override
                            public void onToken(boolean result, String token, int errorCode) {
                                setBusy(false);
                                if (result) {
                                    Intent i = new Intent();
                                    i.setClass(ActivityLogin.this, ActivityRouters.class);
                                    startActivity(i);
                                    if (useSlideOut)
                                        overridePendingTransition(R.anim.pg_right_area_in, 0);
                                    // keelplogin is set only after a successful manual login,
                                    // which enables the auto-login branch in onCreate on the next
                                    // start.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("smartrouter2_keelplogin", true);
                                    editor.commit();
                                } else {
                                    // Error code 400 leads to ActivityRegister's reset
                                    // confirmation instead of the generic failure alert.
                                    if (errorCode == 400) {
                                        ActivityRegister.showResetConfirm(ActivityLogin.this, coordinatorLayout, false);
                                    } else {
                                        UiUtils.showAlert(getString(R.string.login_fail_auth_title), getString(R.string.login_fail_auth), ActivityLogin.this);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        findViewById(R.id.textview_forgotpassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(ActivityLogin.this, ActivityWebviewForgotPass.class);
                startActivity(i);
                if (useSlideOut)
                    overridePendingTransition(R.anim.pg_right_area_in, 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
