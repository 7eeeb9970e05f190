/*
 * Shows the launch logo and, after one second, opens the What's New screen, unless the application
 * reports a non-zero login state, in which case it closes at once. Any pause cancels the pending
 * jump and finishes this activity, so it does not stay on the back stack.
 */
package com.zenvivio.smartrouter2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.RelativeLayout;

import com.zenvivio.smartrouter.R;

public class ActivityLauncher extends BaseActivity {
    /********************************************************************************
     ********                        Data members
     ********************************************************************************/
    private Handler handler = new Handler();
    /**
     * Posted with a one-second delay in onCreate and removed in onPause, so leaving before the
     * delay skips What's New.
     */
    private Runnable showWhatsNew = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent();
            /*-- Jump to What's New directly --*/
            intent.setClass(ActivityLauncher.this, ActivityWhatsNew.class);
            startActivity(intent);
            overridePendingTransition(R.anim.pg_right_area_in, 0);
        }
    };

    /********************************************************************************
     ********                     Overriding - Activity
     ********************************************************************************/

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.v("ALauncher", "onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*-- Skip the launcher when already logged in --*/
        int loginState = myApplication.getInstance().getLoginState();
        // Any non-zero login state counts as logged in and closes the launcher before a layout is
        // set.
        if (loginState != 0) {
            Log.v("ALauncher", "Already login " + loginState);
            finish();
            return;
        }

        setContentView(R.layout.activity_launch);

        /*-- No need login, then launch "What's New" --*/
        handler.postDelayed(showWhatsNew, 1000);
        // When centerLogo is set, the logo gets wrap-content size, zero margins and centring in
        // its parent in place of its layout params.
        if (myApplication.getInstance().centerLogo) {
            /*-- Center the logo without margins --*/
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            findViewById(R.id.img_logo).setLayoutParams(layoutParams);
        }
    }

    /**
     * Also runs when the delayed startActivity pauses this screen, so the launcher finishes once
     * What's New opens.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(showWhatsNew);
        finish();
    }
}
