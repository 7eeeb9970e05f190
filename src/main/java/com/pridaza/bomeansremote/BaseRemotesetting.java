/*
 * Activity base class that configures remote-control key Buttons for a GridLayout. addbasicbutton,
 * addcolorbutton and addvideobutton each take a key name and a caller-supplied Button. Each picks
 * a background, and an icon or text, for known names. It sizes the Button from the grid's column
 * count and sets it VISIBLE or INVISIBLE depending on whether the name is in the supplied key
 * list. Only the volume keys get touch handling: a long press calls
 * IRRemote.startTransmitRepeatedIR, and lifting or cancelling the touch calls
 * endTransmitRepeatedIR. None of these methods add the Button to keysgrid; the grid is only read
 * for its column count. The class also owns an ItemDBHelper, which IRsetting uses to query the
 * FavoritesWifi table.
 */
package com.pridaza.bomeansremote;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import com.pridaza.irapi.IRRemote;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.myApplication;

import java.util.ArrayList;

public class BaseRemotesetting extends AppCompatActivity {
    /**
     * The helper is built with this activity as its Context. The "MyDB" name is ignored, and the
     * DOKON.db file is opened instead.
     */
    ItemDBHelper MyDB = new ItemDBHelper(this, "MyDB", null, 1);
    private static final String TAG = "sss";



    // 資料庫
    public void IRsetting() {
        // Selects the FavoritesWifi rows whose Wifiset column equals "seton", with the value bound
        // through the selection argument. The first getReadableDatabase call on a new database
        // runs ItemDBHelper.onCreate, which creates the tables.
        String sql = "SELECT *FROM " +  "FavoritesWifi "+ "WHERE Wifiset=?";
        SQLiteDatabase db = MyDB.getReadableDatabase();
        Cursor c = db.rawQuery(sql,new String[]{"seton"});
        c.moveToFirst();
        c.close();
    }


    // 新增 IR_KEY

    public void addbasicbutton(final String btnkeynames, GridLayout keysgrid, Button IRkey, ArrayList ketstatus,
                               Context context, final IRRemote _irRemote) {
        // The cell width is the screen width in pixels, or the ir_tablet_width dimension on a
        // tablet, divided by the grid's column count. The cell height is set equal to it, so each
        // key is square. Example: 1080 px across 4 columns gives 270 x 270.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (myApplication.getInstance().isTablet)
            dm.widthPixels = (int) getResources().getDimension(R.dimen.ir_tablet_width);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // This is integer division, so any remainder is dropped: 1080 px across 7 columns gives
        // 154 px per cell, leaving 2 px unused.
        lp.width = dm.widthPixels / keysgrid.getColumnCount();
        lp.height = lp.width;

        // A String switch compares with equals, so names must match exactly, including case. A
        // null name throws NullPointerException here.
        switch (btnkeynames) {
            case "IR_KEY_ASPECT_RATIO":
                // This is the common pattern for the icon keys: set a background, put the icon in
                // the left compound slot at its own size, set visibility from the key list, then
                // apply the square layout params.
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_aspect_ratio),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            case "IR_KEY_MUTING":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_muting),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);
                break;
            case "IR_KEY_LAST_CHANNEL":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_last_channel),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);
                break;
            case "IR_KEY_HOME":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_home),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);
                break;
            case "IR_KEY_MENU":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_menu),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);
                break;
            case "IR_KEY_BACK":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_back),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);
                break;
            case "IR_KEY_TV_AV":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_input),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);
                break;
            case "IR_KEY_EXIT":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_exit),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);
                break;
            case "IR_KEY_RETURN":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_return),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);
                break;
            // Same steps as the other icon keys, differing only in the red round background.
            case "IR_KEY_POWER_TOGGLE":
                IRkey.setBackgroundResource(R.drawable.key_button_round_red);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_power_toggle),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            // OK is shown as text rather than an icon. Padding is cleared so the 50 sp text has
            // the whole cell.
            case "IR_KEY_OK":
                IRkey.setBackgroundResource(R.drawable.key_button_round_gray);
                IRkey.setText("OK");
                IRkey.setPadding(0,0,0,0);
                IRkey.setTextSize(50);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            // The cursor keys use gray arrow backgrounds, one per direction, with a matching icon.
            case "IR_KEY_CURSOR_UP":
                IRkey.setBackgroundResource(R.drawable.key_button_arrow_up_gray);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_cursor_up),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);
                break;
            case "IR_KEY_CURSOR_RIGHT":
                IRkey.setBackgroundResource(R.drawable.key_button_arrow_right_gray);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_cursor_right),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);
                break;
            case "IR_KEY_CURSOR_DOWN":
                IRkey.setBackgroundResource(R.drawable.key_button_arrow_down_gray);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_cursor_down),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);
                break;
            case "IR_KEY_CURSOR_LEFT":
                IRkey.setBackgroundResource(R.drawable.key_button_arrow_left_gray);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_cursor_left),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);
                break;
            // The channel keys get no long-press repeat, unlike the volume keys.
            case "IR_KEY_CHANNEL_DOWN":
                IRkey.setBackgroundResource(R.drawable.key_button_squareround_down_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_channel_down),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            case "IR_KEY_VOLUME_DOWN":
                IRkey.setBackgroundResource(R.drawable.key_button_squareround_down_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_volume_down),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                // The final btnkeynames is captured here, so each volume button starts repeating
                // its own key name.
                IRkey.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        _irRemote.startTransmitRepeatedIR(btnkeynames);
                        return false;
                    }
                });
                // endTransmitRepeatedIR is called only on release or cancel of the touch.
                // Returning false lets the button still receive its normal click and long-click
                // handling.
                IRkey.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event){
                        if (event.getActionMasked() == MotionEvent.ACTION_UP
                                || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                            _irRemote.endTransmitRepeatedIR();
                        return false;
                    }
                });
                IRkey.setLayoutParams(lp);
                break;
            case "IR_KEY_CHANNEL_UP":
                IRkey.setBackgroundResource(R.drawable.key_button_squareround_up_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_channel_up),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            case "IR_KEY_VOLUME_UP":
                IRkey.setBackgroundResource(R.drawable.key_button_squareround_up_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_volume_up),
                        null, null, null);
                equalskeys(btnkeynames, ketstatus, IRkey);
                IRkey.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        _irRemote.startTransmitRepeatedIR(btnkeynames);
                        return false;
                    }
                });
                // Ending on both ACTION_UP and ACTION_CANCEL means repetition also stops when the
                // gesture is taken away from the button, not only when the finger lifts.
                IRkey.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event){
                        if (event.getActionMasked() == MotionEvent.ACTION_UP
                                || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                            _irRemote.endTransmitRepeatedIR();
                        return false;
                    }
                });
                IRkey.setLayoutParams(lp);
                break;
            // Any name without a case gets the round black background and the square params. Only
            // names starting with "IR_KEY_DIG_" also get text and a visibility update. Other names
            // keep whatever text and visibility the Button already had.
            default:
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setLayoutParams(lp);
                if (btnkeynames.startsWith("IR_KEY_DIG_")) {
                    // 11 is the length of "IR_KEY_DIG_", so "IR_KEY_DIG_7" shows "7".
                    IRkey.setText(btnkeynames.substring(11));
                    IRkey.setTextSize(50);
                    IRkey.setPadding(0,0,0,0);
                    IRkey.setTextColor(getResources().getColorStateList(R.color.White));
                    equalskeys(btnkeynames, ketstatus, IRkey);
                    break;
                }
        }

    }
    /**
     * Same width rule as addbasicbutton, but only lp.width is set. lp.height stays at the
     * GridLayout.LayoutParams default, so colour keys are not forced square.
     */
    public void addcolorbutton(final String btnkeynames, GridLayout keysgrid, Button IRkey, ArrayList ketstatus) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (myApplication.getInstance().isTablet)
            dm.widthPixels = (int) getResources().getDimension(R.dimen.ir_tablet_width);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width = dm.widthPixels / keysgrid.getColumnCount();
        // There is no default branch, so any name other than these six leaves the Button unchanged
        // and lp unused.
        switch (btnkeynames) {
            case "IR_KEY_RED":
                IRkey.setBackgroundResource(R.drawable.key_button_square_red);
                equalscolorkeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            case "IR_KEY_YELLOW":
                IRkey.setBackgroundResource(R.drawable.key_button_square_yellow);
                equalscolorkeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            case "IR_KEY_BLUE":
                IRkey.setBackgroundResource(R.drawable.key_button_square_blue);
                equalscolorkeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            case "IR_KEY_GREEN":
                IRkey.setBackgroundResource(R.drawable.key_button_square_green);
                equalscolorkeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            // DISPLAY and SLEEP get a black square background and white text. The label itself
            // comes from the Button as supplied.
            case "IR_KEY_DISPLAY":
                IRkey.setBackgroundResource(R.drawable.key_button_square_black);
                IRkey.setTextColor(getResources().getColorStateList(R.color.White));
                equalscolorkeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);
                break;
            case "IR_KEY_SLEEP":
                IRkey.setBackgroundResource(R.drawable.key_button_square_black);
                IRkey.setTextColor(getResources().getColorStateList(R.color.White));
                equalscolorkeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);
                break;
        }

    }
    /**
     * Uses the same square-cell sizing as addbasicbutton. The playback keys all use the round
     * black background with their own icon, and none get touch listeners.
     */
    public void addvideobutton(final String btnkeynames, GridLayout keysgrid, Button IRkey, ArrayList ketstatus,
                               Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (myApplication.getInstance().isTablet)
            dm.widthPixels = (int) getResources().getDimension(R.dimen.ir_tablet_width);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width = dm.widthPixels / keysgrid.getColumnCount();
        lp.height = lp.width;

        switch (btnkeynames) {
            case "IR_KEY_STOP":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_stop),
                        null, null, null);
                equalsvideokeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            case "IR_KEY_RECORD":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_record),
                        null, null, null);
                equalsvideokeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            case "IR_KEY_NEXT":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_next),
                        null, null, null);
                equalsvideokeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            case "IR_KEY_PAUSE":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_pause),
                        null, null, null);
                equalsvideokeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            case "IR_KEY_PREVIOUS":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_previous),
                        null, null, null);
                equalsvideokeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            case "IR_KEY_PLAY":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_play),
                        null, null, null);
                equalsvideokeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            case "IR_KEY_SKIP_FORWARD":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_skip_forward),
                        null, null, null);
                equalsvideokeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            case "IR_KEY_SKIP_REVERSE":
                IRkey.setBackgroundResource(R.drawable.key_button_round_black);
                IRkey.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ir_key_skip_reverse),
                        null, null, null);
                equalsvideokeys(btnkeynames, ketstatus, IRkey);
                IRkey.setLayoutParams(lp);

                break;
            // Any other name leaves the Button untouched.
            default:

        }
    }

    /**
     * indexOf compares with equals. A name missing from keylist makes the Button INVISIBLE, which
     * still takes its grid cell, so the other keys keep their positions.
     */
    public void equalscolorkeys( String name , ArrayList keylist, Button button){
        if (keylist.indexOf(name) == -1) {
            button.setVisibility(View.INVISIBLE);
        }
        else{
            button.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Same visibility rule as equalscolorkeys, called from addbasicbutton.
     */
    public void equalskeys( String name , ArrayList keylist, Button button){
        if (keylist.indexOf(name) == -1) {
            button.setVisibility(View.INVISIBLE);
        }
        else{
            button.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Same visibility rule again, called from addvideobutton.
     */
    public void equalsvideokeys( String name , ArrayList keylist, Button button){
        if (keylist.indexOf(name) == -1) {
            button.setVisibility(View.INVISIBLE);
        }
        else{
            button.setVisibility(View.VISIBLE);
        }
    }
}
