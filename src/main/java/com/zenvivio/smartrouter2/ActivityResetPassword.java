/*
 * Password reset screen. The reset button validates the email field: an empty field or a badly
 * formed address shows an alert, and the invalid-address message includes the text that was
 * entered.
 */
package com.zenvivio.smartrouter2;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.EditText;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.util.UiUtils;

public class ActivityResetPassword extends BaseActivity {
    private CoordinatorLayout coordinatorLayout;
    private EditText emailField;
    private com.afollestad.materialdialogs.MaterialDialog busyDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpass);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        emailField = (EditText) findViewById(R.id.email_field);

        findViewById(R.id.btn_resetpass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty check comes first, so the format check never runs on an empty field.
                if (UiUtils.isEmpty(emailField)) {
                    UiUtils.showAlert(getString(R.string.dialog_notice_title),
                            getString(R.string.reset_password_email_empty), ActivityResetPassword.this);
                } else if (!UiUtils.isValidEmail(emailField.getText().toString())) {
                    UiUtils.showAlert(getString(R.string.dialog_notice_title),
                            String.format(getString(R.string.reset_password_invalid_email), emailField.getText().toString()), ActivityResetPassword.this);
                }
            }
        });


    }


}
