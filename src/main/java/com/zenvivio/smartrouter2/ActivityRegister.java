/*
 * Registration screen. On submit, the name, email and password fields are checked for emptiness
 * and email format and then sent to AccountManager.register behind a busy dialog. Success opens a
 * confirmation dialog whose resend action shows a snackbar and then closes the screen. The screen
 * also returns to sign-in by finishing, opens the forgot-password web view and toggles password
 * visibility.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.AccountManager;
import com.zenvivio.smartrouter2.topic.TopicDetails;
import com.zenvivio.smartrouter2.util.UiUtils;

public class ActivityRegister extends BaseActivity {

    private CoordinatorLayout coordinatorLayout;
    private EditText nameField, accountField, passwordField;
    private ImageView showPasswordButton;
    private boolean passwordVisible = false;
    private com.afollestad.materialdialogs.MaterialDialog busyDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        nameField = (EditText) findViewById(R.id.name_field);
        accountField = (EditText) findViewById(R.id.account_field);
        passwordField = (EditText) findViewById(R.id.password_field);

        showPasswordButton = (ImageView) findViewById(R.id.show_pass);

        findViewById(R.id.btn_registernow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check stops at the first problem: if any field is empty, a single alert is
                // shown before the email format is checked.
                if (UiUtils.isEmpty(nameField) || UiUtils.isEmpty(accountField) || UiUtils.isEmpty(passwordField)) {
                    UiUtils.showAlert(getString(R.string.dialog_notice_title),
                            getString(R.string.fields_not_empty), ActivityRegister.this);
                } else if (!UiUtils.isValidEmail(accountField.getText().toString())) {
                    UiUtils.showAlert(getString(R.string.dialog_notice_title),
                            String.format(getString(R.string.reset_password_invalid_email), accountField.getText().toString()), ActivityRegister.this);
                } else {
                    // The request packs the name into address, the password into label and the
                    // email into key, with kind left as an empty string.
                    TopicDetails req = new TopicDetails();
                    req.address = nameField.getText().toString();
                    req.kind = "";
                    req.label = passwordField.getText().toString();
                    req.key = accountField.getText().toString();
                    setBusy(true);
                    AccountManager.getInstance().register(req, new AccountManager.OperationCallback() {
                        @Override
                        public void onResult(boolean success, String features, int errCode) {
                            // The busy dialog is cleared before either outcome. On failure, the
                            // features string from the callback is used as the alert message.
                            setBusy(false);

                            if (success) {
                                // finishOnDismiss is true, so the registration screen closes once
                                // the verification snackbar goes away.
                                showResetConfirm(ActivityRegister.this, coordinatorLayout, true);
                            } else {
                                UiUtils.showAlert(getString(R.string.dialog_notice_title), features, ActivityRegister.this);

                            }
                        }
                    });
                }
            }
        });

        findViewById(R.id.textview_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.textview_forgotpassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ActivityRegister.this, ActivityWebviewForgotPass.class);
                ActivityRegister.this.startActivity(intent);
                // The slide-in transition applies only when useSlideOut is set.
                if (BaseActivity.useSlideOut) {
                    overridePendingTransition(R.anim.pg_right_area_in, 0);
                }
            }
        });

        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visible mode combines TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_VISIBLE_PASSWORD. Hidden mode
                // combines TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD.
                passwordVisible = !passwordVisible;
                // The icon shows the action the next tap will take: hide while the password is
                // visible, show while it is masked.
                if (passwordVisible) {
                    showPasswordButton.setImageResource(R.drawable.ic_pw_hide);
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    showPasswordButton.setImageResource(R.drawable.ic_pw_show);
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD );
                }
            }
        });
    }

    /**
     * Public and static so any activity can show the confirmation with its own CoordinatorLayout.
     * Of the four button callbacks, only the one that shows the verification snackbar has a body.
     * When that snackbar is dismissed for any reason, the activity finishes if finishOnDismiss is
     * set and it is not already finishing.
     */
    public static void showResetConfirm(final Activity activity, final CoordinatorLayout coordinator, final boolean finishOnDismiss) {

        new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                .theme(com.afollestad.materialdialogs.Theme.LIGHT)
                .a(R.string.reset_confirm_title)
                .b(R.string.reset_confirm_msg)
                .c(activity.getString(android.R.string.ok).toUpperCase())
                .e(R.string.reset_confirm_resend)
                .a(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction action) {
                    }
                })
                .c(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction action) {
                    }
                })
                .b(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction action) {
                        Snackbar snackbar = Snackbar.make(coordinator, R.string.signup_verification_sent, Snackbar.LENGTH_LONG);

                        snackbar.setCallback(new Snackbar.Callback() {
                            @Override
                            public void onShown(Snackbar snackbar) {
                            }

                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                // The isFinishing check prevents a second finish() if the activity
                                // is already closing.
                                if (!activity.isFinishing() && finishOnDismiss)
                                    activity.finish();
                            }
                        });
                        snackbar.a();
                    }
                })
                .d(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction action) {
                    }
                })
                .b()
                .show();
    }

    /**
     * Same lifecycle as the busy dialog in the pairing screen: it is ignored while finishing,
     * created once per busy period, not cancelable, and dismissed and nulled on false.
     */
    private void setBusy(final boolean v) {

        if (!isFinishing()) {
            if (busyDialog == null && v) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                busyDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(ActivityRegister.this)
                        .customView(R.layout.dialog_busyprogress, true)
                        .theme(com.afollestad.materialdialogs.Theme.LIGHT)
                        .b();
            }
            if (v) {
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


}
