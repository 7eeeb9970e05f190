/*
 * Common base for the app's activities. onCreate opens the shared database handle, loads the
 * "smartrouter2" preferences and the bottom slide animations, and pins non-tablets to portrait.
 * The first onResume and each configuration change repaint the root background for the device type
 * and orientation. loadSelected and saveSelected store a list of strings as one comma-separated
 * preference value, and showBusy shows or hides a modal progress dialog while keeping the screen
 * on. prefs stays null until onCreate runs, so the preference helpers need onCreate to have run
 * first.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.SmartRouterDatabase;
import com.zenvivio.smartrouter2.topic.RouterInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class BaseActivity extends AppCompatActivity {
	private MaterialDialog	busyDialog = null;

	protected SharedPreferences	prefs = null;
	public boolean needsRefresh = false;
	public RouterInfo currentRouter = null;

	protected SmartRouterDatabase routerManager;
	protected Animation 				bottomInAnim, bottomOutAnim;

	public static boolean	useSlideOut = false;
	
	protected void setTransitionEnabled(boolean enabled){
	}

	/**
	 * Splits the stored value on commas. StringTokenizer skips empty tokens, so a missing key
	 * (default "") gives an empty list, and the trailing comma written by saveSelected adds no
	 * empty entry. For example, "a,b," reads back as [a, b].
	 */
	protected List<String> loadSelected(final String locations){
		List<String> selected = new ArrayList<String>();

		String ids = prefs.getString(locations, "");
		StringTokenizer st = new StringTokenizer(ids, ",");

		while (st.hasMoreTokens()) {
			String tmp = st.nextToken();
			Log.v("BaseActivity", "Read Selected " + tmp);
			selected.add(tmp);
		}

		return selected;
	}

	/**
	 * Each entry is written followed by a comma, so [a, b] is stored as "a,b,". Null stores "",
	 * which loads back as an empty list. An entry that contains a comma would split into two on
	 * reload. commit() writes synchronously.
	 */
	protected void saveSelected(final List<String> selected, final String locations){
		if (selected == null){
			prefs.edit().putString(locations, "").commit();
		}else{
			Log.v("BaseActivity", "");
			StringBuilder sb = new StringBuilder();
			for (int index = 0; index < selected.size(); index++) {
				String tmp = selected.get(index);
				Log.v("BaseActivity", "Save Selected " + tmp);
				sb.append(tmp).append(",");
			}
			prefs.edit().putString(locations, sb.toString()).commit();
		}
	}

	/**
	 * busyDialog is built lazily on the first call with isRun true and is then reused. Calling
	 * with isRun false dismisses it, drops the reference and clears keep-screen-on, so the next
	 * show builds a fresh dialog.
	 */
	public void showBusy(boolean isRun)
	{
		// A show request made while the activity is finishing is ignored, so no dialog is attached
		// to a closing activity.
		if (isRun && isFinishing()){
			return;
		}

		if (busyDialog == null && isRun){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			busyDialog = new MaterialDialog.Builder(this)
					.customView(R.layout.dialog_busyprogress, true)
					.theme(Theme.LIGHT)
					.b();

		}
		
		if (isRun) {
			// Back presses and outside taps cannot close the dialog, so only showBusy(false)
			// closes it.
			busyDialog.setCancelable(false);
			busyDialog.show();
			busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    public void onCancel(DialogInterface dialog) {
			    };
			});
		}else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			if (busyDialog != null){
				busyDialog.dismiss();
			}
			busyDialog = null;
		}
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	/**
	 * When the static useSlideOut flag is set, every closing activity plays the right-edge exit
	 * animation with no enter animation.
	 */
	public void finish() {
		super.finish();
		
		if (BaseActivity.useSlideOut) {
			overridePendingTransition(0, R.anim.pg_right_area_out);
		}
	}
	public boolean isPortrait(){
		boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		Log.v("BaseActivity", "isPortTrait " + isPortrait);
		return isPortrait;
	}
	/**
	 * Prefers a view with id activity_root_bg and falls back to the window's content view. Tablets
	 * get a portrait or landscape drawable and phones get one fixed drawable.
	 */
	public void updateBackground(){
		View v = findViewById(R.id.activity_root_bg);
		if (v == null){
			v = findViewById(android.R.id.content);
		}

		myApplication m = myApplication.getInstance();
		if (m.isTablet){
			Log.v("BaseActivity", "setBackGround 01");
			boolean isPortrait = isPortrait();
			v.setBackgroundResource(isPortrait? R.drawable.tablet_portrait_main_bg: R.drawable.tablet_landscape_main_bg);
		}else{
			Log.v("BaseActivity", "setBackGround 02");
			v.setBackgroundResource(R.drawable.main_bg);
		}
	}
	public void onConfigurationChanged(Configuration c){
		super.onConfigurationChanged(c);

		updateBackground();
	}

	/**
	 * Makes onResume paint the background only once per activity instance. Later orientation
	 * changes repaint it through onConfigurationChanged.
	 */
	boolean	firstResume = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		routerManager = SmartRouterDatabase.getInstance(this);

		myApplication m = myApplication.getInstance();
		// Only phones are locked to portrait, so only tablets can reach the landscape drawable in
		// updateBackground.
		if (!m.isTablet){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		prefs = getSharedPreferences("smartrouter2", Activity.MODE_PRIVATE);
		bottomInAnim 		= AnimationUtils.loadAnimation(this, R.anim.pg_bottom_area_in);
		bottomOutAnim 	= AnimationUtils.loadAnimation(this, R.anim.pg_bottom_area_out);


	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (firstResume){
			firstResume = false;
			
			updateBackground();
		}
	}
}
