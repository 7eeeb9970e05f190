/*
 * Builds an infrared remote-control screen for the IrCode passed in the starting Intent, and
 * relays any IR data the screen produces to a router over MQTT. onCreate installs an IrBlaster as
 * the IR hardware and sends two async IRAPI requests: one for localized key names, one for the
 * remote itself. When the remote arrives, its keys are sorted into basic, video and color grids
 * from resource arrays; every other key goes into a general grid, and each button transmits its
 * key. Bytes from the IrBlaster are turned into hex, debounced through mHandler, and handed to
 * MQTTService. Button labels use namelist if the key-name reply has arrived, else a shortened key
 * id.
 */
package com.pridaza.bomeansremote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.pridaza.IRKit.BIRReceiveDataCallback;
import com.pridaza.IRKit.IRKit;
import com.pridaza.irapi.ICreateRemoteCallback;
import com.pridaza.irapi.IGetAvailableKeyListCallback;
import com.pridaza.irapi.IRAPI;
import com.pridaza.irapi.IRRemote;
import com.pridaza.irapi.KeyInfo2;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.topic.IrCode;
import com.zenvivio.smartrouter2.topic.IrBlaster;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.manager.MQTTService;
import com.zenvivio.smartrouter2.myApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteGeneralActivity extends BaseRemotesetting {
    private static final String TAG = "sss";
    private Handler handler = new Handler();
    private CharSequence strDialogTitle = null;
    private CharSequence strDialogBody = "Loading..";
    private TextView tvwifisearch, machinemodeltv, tvstate;
    /**
     * Set in onRemoteCreated; every button's click handler transmits through this remote.
     */
    private IRRemote _irRemote;
    private Button newButton;
    private Runnable runnable;
    String sttype, stbrand, stremote;
    SQLiteDatabase db;
    Button[] btnlist;
    /**
     * Each group list keeps the order of its resource array; the matching n-list holds only the
     * group's keys that the current remote reports.
     */
    ArrayList<String> basiclist = new ArrayList<String>();
    ArrayList<String> nbasiclist = new ArrayList<String>();
    ArrayList<String> videobtnlist = new ArrayList<String>();
    ArrayList<String> nvideobtnlist = new ArrayList<String>();
    ArrayList<String> colorbtnlist = new ArrayList<String>();
    ArrayList<String> ncolorbtnlist = new ArrayList<String>();
    /**
     * keyslist holds every key the remote reports; newkeyslist starts as a copy and ends with only
     * the keys that are in no group.
     */
    ArrayList<String> keyslist = new ArrayList<String>();
    ArrayList<String> newkeyslist = new ArrayList<String>();
    /**
     * Maps keyId to KeyInfo2, filled by keylistcallback, so buttons can show keyNameLocalized
     * instead of the raw id.
     */
    Map<String, KeyInfo2> namelist = new HashMap<String, KeyInfo2>();
    GridLayout basicGrid, btnGrid, colorGrid, videoGrid, layout;
    private IrCode mIRInfo;

    ProgressDialog myDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_general);

        // Every later step reads mIRInfo, so the activity closes at once if the Intent carries no
        // IrCode.
        mIRInfo = (IrCode) getIntent().getSerializableExtra("IRInfo");
        if(null == mIRInfo)
        {
            finish();
            return;
        }
        strDialogBody = getResources().getString(R.string.ir_control_loading);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.a(true);
        ab.b(true);
        ab.a(mIRInfo.pairedDevice.name + ", " + mIRInfo.name);

        tvwifisearch = (TextView) findViewById(R.id.tvwifisearch);
        machinemodeltv = (TextView) findViewById(R.id.machinemodeltv);
        tvstate = (TextView) findViewById(R.id.tvstate);
        tvwifisearch.setVisibility(View.GONE);
        machinemodeltv.setVisibility(View.GONE);
        tvstate.setVisibility(View.GONE);

        // sttype takes the device brand; it is the first argument of both IRAPI requests below.
        sttype = mIRInfo.device.brand;
        stbrand = mIRInfo.pairedDevice.brand;
        stremote = mIRInfo.name;
        IRKit.setup("YOUR_IRKIT_API_KEY", this.getApplicationContext());

        IRKit.setUseChineseServer(false);

        // The IrBlaster is registered as the IRKit hardware, so transmitted keys come back here as
        // raw bytes instead of going to a local emitter.
        IrBlaster ir = new IrBlaster();
        ir.setReceiveDataCallback(new BIRReceiveDataCallback() {
            @Override
            public void onDataReceived(byte[] sendData) {

                // The hex string is what IrCode.extractCode parses later in mHandler.
                String strhex = IrBlaster.toHex(sendData);

               Log.v(TAG, "sendData: " + strhex);

                HandleSendIR(strhex);
            }

        });
        IRKit.setIRHW(ir);


        // Holds only the keys that fall outside the basic, video and color groups, indexed by
        // their position in newkeyslist; the array is sized to fit them once the remote is created.
        btnlist = new Button[40];

        // Both requests answer through callbacks; the progress dialog is closed by ncallback on
        // success or on error.
        IRAPI.getAvailableKeyList(sttype, getResources().getString(R.string.language), false, keylistcallback);
        IRAPI.createRemote(mIRInfo.device.brand, mIRInfo.pairedDevice.brand, mIRInfo.name, false, ncallback);
        myDialog = ProgressDialog.show(this, strDialogTitle, strDialogBody, true);

        basicGrid = (GridLayout) findViewById(R.id.basicGrid);
        basicGrid.setColumnCount(3);
        basicGrid.setRowCount(10);

        btnGrid = (GridLayout) findViewById(R.id.btnGrid);
        btnGrid.setColumnCount(3);
        btnGrid.setRowCount(10);

        colorGrid = (GridLayout) findViewById(R.id.colorGrid);
        colorGrid.setColumnCount(3);
        colorGrid.setRowCount(10);

        videoGrid = (GridLayout) findViewById(R.id.videoGrid);

        Resources resources = getResources();
        // These arrays set which keys belong to each group and the order their buttons appear in.
        String[] bb = resources.getStringArray(R.array.basicbutton);

        String[] cb = resources.getStringArray(R.array.colorbutton);
        String[] vb = resources.getStringArray(R.array.videobutton);


        for (int i = 0; i < bb.length; i++) {
            basiclist.add(bb[i].toString());
        }
        for (int i = 0; i < cb.length; i++) {
            colorbtnlist.add(cb[i]);
        }
        for (int i = 0; i < vb.length; i++) {
            videobtnlist.add(vb[i]);
        }
    }

    /**
     * Rebuilds namelist from scratch on each reply; if two entries share a keyId, the later one
     * wins.
     */
    IGetAvailableKeyListCallback keylistcallback = new IGetAvailableKeyListCallback() {
        public void onDataReceived(List<KeyInfo2> arg0) {
            namelist.clear();
            Log.e(TAG, arg0.size() + "size");
            for (int i = 0; i < arg0.size(); ++i) {
                namelist.put(arg0.get(i).keyId, arg0.get(i));
            }
        }

        public void onError(int arg0) {
        }
    };

    /**
     * Handles the createRemote reply; both paths close the loading dialog.
     */
    final ICreateRemoteCallback ncallback = new ICreateRemoteCallback() {
        public void onError(int err) {
            myDialog.dismiss();
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(
                    RemoteGeneralActivity.this);
            errorDialog.setTitle("Error");
            errorDialog.setMessage("無法取得資料:" + err);

            // The positive button has an empty handler, so it only closes the alert.
            errorDialog.setPositiveButton("確定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            errorDialog.show();
        }

        // Lists and grids are cleared first, so a second callback rebuilds the screen instead of
        // adding duplicate buttons.
        public void onRemoteCreated(IRRemote remote) {
            newkeyslist.clear();
            keyslist.clear();
            nbasiclist.clear();
            nvideobtnlist.clear();
            ncolorbtnlist.clear();
            basicGrid.removeAllViews();
            videoGrid.removeAllViews();
            colorGrid.removeAllViews();
            btnGrid.removeAllViews();
            _irRemote = remote;
            String[] models = _irRemote.getModels();

            // machinemodeltv is hidden in onCreate, so this model text is not visible unless that
            // view is shown again.
            machinemodeltv.setText("目前型號：" + _irRemote.getRemoteId() + "\n對應機型：");
            for (int i = 0; i < models.length; ++i) {
                machinemodeltv.append(models[i].toString() + ", ");
                Log.e("sssss", models[i].toString());
            }

            final String[] keysValue = remote.getKeyList();

            // Each button gets a third of the screen width, or a third of ir_tablet_width on
            // tablets. For example, 1080 px gives width 360, and basic and video buttons get a
            // left padding of 120.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels / 3;
            if(myApplication.getInstance().isTablet) {
                width = (int)getResources().getDimension(R.dimen.ir_tablet_width) / 3;
            }

            Log.v("RuleManager", "width " + width);


            // Index i lines up keyslist with keysValue, so keyslist.get(i) is the key just added.
            // A key listed in more than one resource array joins every matching group.
            for (int i = 0; i < keysValue.length; ++i) {
                final String keyname = keysValue[i].toString();
                keyslist.add(keyname);
                Log.e(TAG, keyname);
                newkeyslist.add(keyname);

                if (basiclist.indexOf(keyname) != -1) {
                    nbasiclist.add(keyslist.get(i));
                }

                if (videobtnlist.indexOf(keyname) != -1) {
                    nvideobtnlist.add(keyslist.get(i));
                }

                if (colorbtnlist.indexOf(keyname) != -1) {
                    ncolorbtnlist.add(keyslist.get(i));
                }
            }

            // The basic grid is hidden only when the remote has none of the basic keys.
            if (nbasiclist.size() == 0) {
                basicGrid.setVisibility(View.GONE);
            }

            // One button is made for every basic key, including keys the remote lacks;
            // addbasicbutton gets nbasiclist to tell which ones this remote supports.
            for (int i = 0; i < basiclist.size(); i++) {
                newButton = new Button(RemoteGeneralActivity.this, null, R.style.key_button);
                newButton.setGravity(Gravity.CENTER);
                newButton.setPadding(width / 3, 0, 0, 0);
                final String basickeyname = basiclist.get(i).toString();

                addbasicbutton(basickeyname, basicGrid, newButton, nbasiclist, RemoteGeneralActivity.this, _irRemote);
                newButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.e(TAG, _irRemote.transmitIR(basickeyname) + "");
                    }
                });
                basicGrid.addView(newButton);
            }

            int x, y, z, m, aa, b;
            // The video grid is built only when the remote has IR_KEY_PLAY or IR_KEY_PAUSE; each
            // flag is 1 if found and 0 if not.
            x = keyslist.indexOf("IR_KEY_PLAY") != -1 ? 1 : 0;
            y = keyslist.indexOf("IR_KEY_PAUSE") != -1 ? 1 : 0;
            if ((x | y) != 0) {
                for (int i = 0; i < videobtnlist.size(); i++) {
                    newButton = new Button(RemoteGeneralActivity.this);
                    newButton.setGravity(Gravity.CENTER);
                    newButton.setPadding(width / 3, 0, 0, 0);
                    final String basickeyname = videobtnlist.get(i)
                            .toString();

                    addvideobutton(basickeyname, basicGrid, newButton, nvideobtnlist,
                            RemoteGeneralActivity.this);

                    newButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {

                            _irRemote.transmitIR(basickeyname, null);
                        }
                    });
                    videoGrid.addView(newButton);
                }
            }

            // The color grid is built if any one of these six keys is present.
            m = keyslist.indexOf("IR_KEY_DISPLAY") != -1 ? 1 : 0;
            aa = keyslist.indexOf("IR_KEY_SLEEP") != -1 ? 1 : 0;
            b = keyslist.indexOf("IR_KEY_RED") != -1 ? 1 : 0;
            z = keyslist.indexOf("IR_KEY_YELLOW") != -1 ? 1 : 0;
            x = keyslist.indexOf("IR_KEY_BLUE") != -1 ? 1 : 0;
            y = keyslist.indexOf("IR_KEY_GREEN") != -1 ? 1 : 0;
            if ((m | aa | b | z | x | y) != 0) {
                for (int i = 0; i < colorbtnlist.size(); i++) {
                    newButton = new Button(RemoteGeneralActivity.this);
                    newButton.setGravity(Gravity.CENTER);
                    newButton.setPadding(0, 0, 0, 0);
                    final String basickeyname = colorbtnlist.get(i)
                            .toString();
                    if (namelist.containsKey(basickeyname)) {
                        newButton.setText(namelist.get(basickeyname).keyNameLocalized);
                    } else {
                        // Cuts the first seven characters of the id, so "IR_KEY_RED" shows as
                        // "RED".
                        newButton.setText(basickeyname.substring(7));
                    }

                    addcolorbutton(basickeyname, basicGrid, newButton,
                            ncolorbtnlist);

                    newButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {

                            _irRemote.transmitIR(basickeyname, null);
                        }
                    });
                    colorGrid.addView(newButton);
                }
            }


            // List.remove(Object) removes only the first match, so each grouped key is taken out
            // of newkeyslist once.
            for (int i = 0; i < basiclist.size(); i++) {
                if (keyslist.indexOf(basiclist.get(i)) != -1) {
                    newkeyslist.remove(basiclist.get(i));
                }
            }
            for (int i = 0; i < videobtnlist.size(); i++) {
                if (keyslist.indexOf(videobtnlist.get(i)) != -1) {
                    newkeyslist.remove(videobtnlist.get(i));
                }
            }
            for (int i = 0; i < colorbtnlist.size(); i++) {
                if (keyslist.indexOf(colorbtnlist.get(i)) != -1) {
                    newkeyslist.remove(colorbtnlist.get(i));
                }
            }
            // Replaces the 40-slot array from onCreate with one sized to the leftover keys; a
            // remote whose keys all fall into groups gets an empty array and an empty grid.
            btnlist = new Button[newkeyslist.size()];
            for (int i = 0; i < newkeyslist.size(); i++) {
                final String btnotherkey = newkeyslist.get(i);
                btnlist[i] = new Button(RemoteGeneralActivity.this);

                // Same labelling rule as the color buttons: the localized name if known, else the
                // id minus its first seven characters.
                if (namelist.containsKey(newkeyslist.get(i))) {
                    btnlist[i].setText(namelist.get(newkeyslist.get(i)).keyNameLocalized);
                } else {
                    btnlist[i].setText(newkeyslist.get(i).substring(7));
                }
                btnlist[i].setBackground(getResources().getDrawable(R.drawable.key_button_square_black));
                btnlist[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        _irRemote.transmitIR(btnotherkey, null);
                    }
                });
                btnlist[i].setTextColor(getResources().getColorStateList(R.color.White));
                // Only a minimum width is set here, so long labels can make these buttons wider
                // than a third of the screen.
                btnlist[i].setMinWidth(width);
                btnGrid.addView(btnlist[i]);
            }

            // Closed only after every grid is filled, so the dialog covers the whole build.
            myDialog.dismiss();
        }
    };

    // Only the last IR data received within 200 ms is sent.
    private void HandleSendIR(String IRData) {
        // Dropping the pending message restarts the 200 ms wait. Data at 0, 50 and 120 ms sends
        // only the 120 ms string, at 320 ms.
        mHandler.removeMessages(0);
        Message m = mHandler.obtainMessage(0, IRData);
        mHandler.sendMessageDelayed(m, 200);
    }

    /**
     * Created with no Looper argument while the activity is being built, so messages are handled
     * on the thread that built it. The what value 0 is the only one handled.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Intent intent = new Intent(RemoteGeneralActivity.this, MQTTService.class);
                    intent.putExtra("cmd", "ircmd_sendir");
                    // The target router is picked by the remote's format, and the hex string is
                    // parsed back into a code for the service.
                    intent.putExtra(RouterInfo.TAG, myApplication.getInstance().getRouterByType(mIRInfo.format));
                    intent.putExtra("IRInfo", IrCode.extractCode((String)msg.obj));
                    startService(intent);

                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home (up) button acts like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnable);
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Adds no items; returning true still lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
