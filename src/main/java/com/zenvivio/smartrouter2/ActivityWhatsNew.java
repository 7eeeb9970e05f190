/*
 * Shows the introduction layout. When its Continue button is tapped, it starts the login screen
 * and finishes itself, so Back from the login cannot return here.
 */
package com.zenvivio.smartrouter2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenvivio.smartrouter.R;

/**
 * The introduction shown after the splash when nobody is signed in; Continue leads to the login.
 */
public class ActivityWhatsNew extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsnew);

        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityWhatsNew.this, ActivityLogin.class));
                // When useSlideOut is set, the login slides in from the right and this screen gets
                // no exit animation.
                if (useSlideOut)
                    overridePendingTransition(R.anim.pg_right_area_in, 0);
                // Finishing after startActivity removes this screen from the back stack.
                finish();
            }
        });
    }
}
