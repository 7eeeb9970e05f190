/*
 * Turns the phone into an air-conditioner remote. The IrCode passed in the intent names the
 * device, brand and remote, and the code asks IRAPI for a key catalogue and a remote object.
 * onRemoteCreated then shows the fixed buttons and builds the dynamic buttons and the status grid
 * from the keys the remote reports. A button press calls transmitIR on the remote; bytes that
 * arrive in the IrBlaster receive callback are hex-encoded and handed to MQTTService through
 * HandleSendIR. The remote's AC state blob is restored from the ACstatus table when the remote is
 * created and saved back in onDestroy. All click handlers and display updaters dereference
 * _irRemote, so they depend on onRemoteCreated having assigned it.
 */
package com.pridaza.bomeansremote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pridaza.IRKit.BIRReceiveDataCallback;
import com.pridaza.IRKit.IRKit;
import com.pridaza.irapi.ACGUIFeatures;
import com.pridaza.irapi.ICreateRemoteCallback;
import com.pridaza.irapi.IGetAvailableKeyListCallback;
import com.pridaza.irapi.IIRRemote;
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteGeneralACActivity extends BaseRemotesetting {
	private static final String TAG = "sss";
	
	private Handler handler = new Handler();
	/**
	 * Drives the repeating clock refresh. onDestroy removes the outer runnable from it, which
	 * stops the chain.
	 */
	private Handler handler1 = new Handler();
	
	/**
	 * Null until ncreatecallback.onRemoteCreated assigns it. onDestroy tests it for null to decide
	 * whether there is state to persist.
	 */
	private IIRRemote _irRemote;

	/**
	 * sttype holds the IrCode's device.brand and is passed to getAvailableKeyList. stbrand and
	 * stremote come from pairedDevice.brand and the IrCode name, and together they select the
	 * ACstatus row.
	 */
	private String sttype;
	private String stbrand;
	private String stremote;
	
	/**
	 * btnac1 to btnac9 send power, mode, temperature, fan speed, up-down swing, left-right swing,
	 * on timer, off timer and the combined timer. btn2ac7, btn2ac8, btn2ac9 and btn3ac9 only open
	 * time pickers that fill the hour and minute fields.
	 */
	private Button btnac1,btnac2,btnac3,btnac4,btnac5,btnac6,btnac7,btnac8,btnac9,btn2ac7,btn2ac8,btn2ac9,btn3ac9;
	/**
	 * Each spinner button opens a list dialog. The list is for mode, temperature or fan speed,
	 * built from the option arrays that the matching update method last filled.
	 */
	private Button btnspinner1,btnspinner2,btnspinner3;
	private TextView tvwifisearch;
	
	private Runnable runnable,runnable1;

	/**
	 * The current clock time shown in cell 0. It is seeded from mCalendar and overwritten by each
	 * clock refresh.
	 */
	private int mHour,  mMin;
	/**
	 * The time picked for the standalone on timer. It is sent with IR_ACKEY_ONTIMER by btnac7. As
	 * an int field it starts at 0, so the picker opens at 0:00 until a time is chosen.
	 */
	private int setOnHour , setOnMin;
    private int setOffHour ,setOffMin;
	/**
	 * The boot and shutdown times for the combined IR_ACKEY_TIMER key. They are filled by
	 * TimerOnTimePickerDialog and TimerOffTimePickerDialog.
	 */
	private int setOnTimeHour, setOnTimeMin, setOffTimeHour, setOffTimeMin;
	
	/**
	 * Each raw option array (modeupdate, tempupdate, fanspeedupdate) is index-aligned with its
	 * localized label array (newmodeupdate, newtempupdate, newfanspeedupdate). A dialog item index
	 * therefore selects the option string to transmit. All of them stay null until the matching
	 * update method has run.
	 */
	private String[] modeupdate,tempupdate,fanspeedupdate,newtempupdate,newmodeupdate,newfanspeedupdate;

	/**
	 * Shown in onCreate. It is dismissed in both the error and the success path of
	 * ncreatecallback.
	 */
	ProgressDialog myDialog;
	/**
	 * btnGrid holds the dynamic key buttons in two columns. tvGrid holds the status cells in three
	 * columns.
	 */
	GridLayout btnGrid;
	GridLayout tvGrid;
	/**
	 * Up to 30 dynamic buttons. Slot i holds the button for keyslist.get(i) and also carries view
	 * id i.
	 */
	Button[] btnlist;
	/**
	 * Slots 0 to 8 are fixed: clock, mode, temperature, fan, up-down swing, left-right swing, on
	 * timer, off timer and combined timer. Slot 9+i shows the state of keyslist.get(i), so the 30
	 * slots leave room for 21 dynamic keys.
	 */
	TextView [] tvlist;

	/**
	 * The saved state is inserted under the column "mode" but read back as the fourth column of
	 * SELECT *. The ACstatus column order must keep that column at index 3.
	 */
	ItemDBHelper MyDB = new ItemDBHelper(this, "MyDB", null, 1);
	
	private IrCode mIRInfo;
	/**
	 * A null title gives the progress dialog a body but no title line.
	 */
	private CharSequence strDialogTitle = null;
	private CharSequence strDialogBody = "Loading..";
	/**
	 * keyslist holds the active keys that have no fixed button, and RTC is always removed from it.
	 * allkeyslist holds every active key. actimelist holds the timer keys, but only the
	 * display-mode-1 branch fills it.
	 */
	ArrayList<String> keyslist = new ArrayList<String>();
	ArrayList<String> allkeyslist = new ArrayList<String>();
	ArrayList<String> actimelist = new ArrayList<String>();
	/**
	 * Maps each key id to its KeyInfo2 entry. The localized names are used to label the dynamic
	 * buttons.
	 */
	Map<String, KeyInfo2> namelist = new HashMap<String, KeyInfo2>();
	/**
	 * Captured when the activity object is created and read once for the initial clock. Later
	 * refreshes build a fresh calendar instead.
	 */
	Calendar mCalendar = Calendar.getInstance(); 
	/**
	 * Reused each time a cell width is derived from the screen width.
	 */
	DisplayMetrics metrics = new DisplayMetrics();

	/**
	 * Labels are read from namelist only while onRemoteCreated builds the dynamic buttons. Entries
	 * that arrive later do not relabel those buttons. If onError leaves the map empty, each button
	 * shows its key id without "IR_ACKEY_".
	 */
	IGetAvailableKeyListCallback keylistcallback = new IGetAvailableKeyListCallback() {

		@Override
		public void onDataReceived(List<KeyInfo2> keyInfos) {
			// Clearing first replaces the catalogue instead of merging into it. A key id that
			// appears twice keeps its last KeyInfo2.
			namelist.clear();
			for (int i = 0; i < keyInfos.size(); i++) {
				namelist.put(keyInfos.get(i).keyId, keyInfos.get(i));
			}
		}

		@Override
		public void onError(int errcode) {
		}
	};

	/**
	 * Called from the IrBlaster receive callback with hex text. The service intent carries the
	 * command "ircmd_sendir", the router that getRouterByType returns for this IrCode's format,
	 * and the converted code.
	 */
	private void HandleSendIR(String data){
		Intent intent = new Intent(this, MQTTService.class);
		intent.putExtra("cmd", "ircmd_sendir");
		intent.putExtra(RouterInfo.TAG, myApplication.getInstance().getRouterByType(mIRInfo.format));
		intent.putExtra("IRInfo", IrCode.extractCode(data));
		startService(intent);
	}
	
	/**
	 * Opens a 12-hour picker seeded with the current combined-timer shutdown time. A confirmed
	 * choice only updates the fields; nothing is sent until btnac9 is pressed. Cancelling keeps
	 * the old values.
	 */
	public void TimerOffTimePickerDialog(){ 
		new TimePickerDialog( 
				this, 
				new TimePickerDialog.OnTimeSetListener() { 
					@Override 
					public void onTimeSet(TimePicker view, int hourOfDay , int minute) { 
						// 更新變數值 
						setOffTimeHour = hourOfDay; 
						setOffTimeMin = minute; 
					} 
				} , 
				setOffTimeHour, 
				setOffTimeMin, 
				// 是否為 24 小時制 
				false).show();
	} 
	
	/**
	 * Same as the shutdown picker, but for the boot time of the combined timer. The chosen values
	 * wait for btnac9.
	 */
	public void TimerOnTimePickerDialog(){ 
		new TimePickerDialog( 
				this, 
				new TimePickerDialog.OnTimeSetListener() { 
					@Override 
					public void onTimeSet(TimePicker view, int hourOfDay , int minute) { 
						// 更新變數值 
						setOnTimeHour = hourOfDay; 
						setOnTimeMin = minute; 
					} 
				} , 
				setOnTimeHour, 
				setOnTimeMin, 
				// 是否為 24 小時制 
				false).show();
	} 
	
	/**
	 * Order matters here. Views and the IR hardware callback are set up before IRAPI is asked for
	 * the key list and the remote. All key-specific layout is left to ncreatecallback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_general_ac);
		Log.e(TAG, "onCreate: AC");

		// Get Intent data
		mIRInfo = (IrCode) getIntent().getSerializableExtra("IRInfo");
		
		// Without an IrCode extra the activity closes with nothing set up. onDestroy's null check
		// on _irRemote covers this path.
		if (mIRInfo == null)
			finish();
		else {

			strDialogBody = getResources().getString(
					R.string.ir_control_loading);

			Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
			setSupportActionBar(toolbar);
			ActionBar ab = getSupportActionBar();
			ab.a(true);
			ab.b(true);
			// The toolbar title reads "<paired device name>, <remote name>".
			ab.a(mIRInfo.pairedDevice.name + ", "
					+ mIRInfo.name);
			
			tvwifisearch = (TextView) findViewById(R.id.tvwifisearch);
			// createRemote later receives the same device-brand and paired-brand pair, taken
			// straight from mIRInfo.
			sttype = mIRInfo.device.brand;
			stbrand = mIRInfo.pairedDevice.brand;
			stremote = mIRInfo.name;
			
			tvGrid=(GridLayout) findViewById(R.id.tvGrid);
			// Holds the nine fixed cells plus one cell per dynamic key.
			tvlist=new TextView [30];
			
			tvGrid=(GridLayout) findViewById(R.id.tvGrid);
			// The nine fixed cells fill three columns. Dynamic status cells are appended after
			// them.
			tvGrid.setColumnCount(3);
			tvGrid.setRowCount(3);
			
			btnlist=new Button [30];
			
			btnGrid = (GridLayout) findViewById(R.id.btnGrid);
			btnGrid.setColumnCount(2);
			btnGrid.setRowCount(10);
			
			// Fixed buttons only get their background here. onRemoteCreated makes buttons 1 to 6
			// visible and sets labels for the keys the remote reports.
			btnac1 = (Button) findViewById(R.id.btnac1);
			btnac1.setBackgroundResource(R.drawable.key_button_ac);
			btnac2 = (Button) findViewById(R.id.btnac2);
			btnac2.setBackgroundResource(R.drawable.key_button_ac);
			btnac3 = (Button) findViewById(R.id.btnac3);
			btnac3.setBackgroundResource(R.drawable.key_button_ac);
			btnac4 = (Button) findViewById(R.id.btnac4);
			btnac4.setBackgroundResource(R.drawable.key_button_ac);
			btnac5 = (Button) findViewById(R.id.btnac5);
			btnac5.setBackgroundResource(R.drawable.key_button_ac);
			btnac6 = (Button) findViewById(R.id.btnac6);
			btnac6.setBackgroundResource(R.drawable.key_button_ac);
			btnac7 = (Button) findViewById(R.id.btnac7);
			btnac7.setBackgroundResource(R.drawable.key_button_ac);
			btnac8 = (Button) findViewById(R.id.btnac8);
			btnac8.setBackgroundResource(R.drawable.key_button_ac);
			btnac9 = (Button) findViewById(R.id.btnac9);
			btnac9.setBackgroundResource(R.drawable.key_button_ac);
			
			btnspinner1 = (Button) findViewById(R.id.btnspinner1);
			btnspinner1.setBackgroundResource(R.drawable.key_button_ac);
			// Each spinner has its own listener instance. The listener tells them apart by view
			// id.
			btnspinner1.setOnClickListener(new spinnerOnclickListener());
			btnspinner2 = (Button) findViewById(R.id.btnspinner2);
			btnspinner2.setBackgroundResource(R.drawable.key_button_ac);
			btnspinner2.setOnClickListener(new spinnerOnclickListener());
			btnspinner3 = (Button) findViewById(R.id.btnspinner3);
			btnspinner3.setBackgroundResource(R.drawable.key_button_ac);
			btnspinner3.setOnClickListener(new spinnerOnclickListener());
			tvwifisearch.setVisibility(View.GONE);
			
			btn2ac7 = (Button) findViewById(R.id.btn2ac7);
			btn2ac7.setBackgroundResource(R.drawable.key_button_ac);
			btn2ac8 = (Button) findViewById(R.id.btn2ac8);
			btn2ac8.setBackgroundResource(R.drawable.key_button_ac);
			btn2ac9 = (Button) findViewById(R.id.btn2ac9);
			btn2ac9.setBackgroundResource(R.drawable.key_button_ac);
			btn3ac9 = (Button) findViewById(R.id.btn3ac9);
			btn3ac9.setBackgroundResource(R.drawable.key_button_ac);
			
			mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
			mMin = mCalendar.get(Calendar.MINUTE);
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Each status cell gets one third of the screen width, e.g. 1080 px / 3 columns = 360
			// px minimum.
			final int tvMinWidth = metrics.widthPixels / tvGrid.getColumnCount();
			// Creates the nine fixed cells, indices 0 to 8, in grid order.
			for (int i = 0; i < 9; i++) {
				tvlist[i]=new TextView(this);
				tvlist[i].setGravity(Gravity.CENTER_HORIZONTAL);
				tvlist[i].setMinWidth(tvMinWidth);
				tvlist[i].setTextColor(Color.BLACK);
				tvGrid.addView(tvlist[i]);
			}
			//Set IR port
	        IRKit.setup("YOUR_IRKIT_API_KEY", getApplicationContext());
	        IRKit.setUseChineseServer(false);
		    // Bytes received by this callback are hex-encoded with IrBlaster.toHex and forwarded
		    // to HandleSendIR. The blaster is then registered with IRKit through setIRHW.
		    IrBlaster irBlaster = new IrBlaster();
			irBlaster.setReceiveDataCallback(new BIRReceiveDataCallback() {
				public void onDataReceived(final byte[] data) {
					String ir = IrBlaster.toHex(data);
					Log.v(TAG, "sendData: " + ir);
					HandleSendIR(ir);
				}
			});
			IRKit.setIRHW(irBlaster);
			
			// get all keys information, including icons & strings
			IRAPI.getAvailableKeyList(sttype, getResources().getString(R.string.language), 
					true, keylistcallback);
			// create remote
			IRAPI.createRemote(mIRInfo.device.brand, mIRInfo.pairedDevice.brand,  						
					mIRInfo.name, true, ncreatecallback);
			// An indeterminate loading dialog that stays up until ncreatecallback dismisses it.
			myDialog = ProgressDialog.show(RemoteGeneralACActivity.this,
					strDialogTitle, strDialogBody, true);
			//bootstrap the setting
			tvlist[0].setText(String.valueOf(mHour) + ":" + (mMin < 10 ? "0" : "") + String.valueOf(mMin));
			tvlist[0].setTextSize(20);
			// Each run queues a one-shot clock update 500 ms later and reschedules itself 5000 ms
			// later. With the first run at 1 s, the clock updates at about 1.5 s, 6.5 s, 11.5 s
			// and so on.
			runnable = new Runnable() {
			    public void run() {
			        handler1.postDelayed(new Runnable() {
			            public void run() {
			            	// A new calendar is needed for the current time, because mCalendar
			            	// only holds the moment the activity was created.
			            	Calendar c = new GregorianCalendar();
							int min = c.get(Calendar.MINUTE);
							int hour = c.get(Calendar.HOUR_OF_DAY);
							// Minutes are zero-padded and hours are not: 9:05 shows "9:05", and
							// 14:30 shows "14:30".
							tvlist[0].setText(String.valueOf(hour)+":"+(min < 10 ? "0" : "")+String.valueOf(min));
							mHour = hour;
							mMin = min;
			            }
			        }, 500);
			        // Reposting the outer runnable keeps the loop alive until onDestroy removes
			        // it. An inner update already queued may still run once.
			        handler1.postDelayed(this, 5000);
			    }
			};
			// Removing first ensures only one refresh chain is pending, even if the runnable had
			// been posted before.
			handler1.removeCallbacks(runnable);
			handler1.postDelayed(runnable, 1 * 1000);
			
			//AC on/off controls
			btnac1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Display mode 1 uses an LCD-style grid. It is coloured and blanked on power
					// changes, and the dynamic cells are filled when the unit is powered. Other
					// modes just refresh the cells after toggling.
					ACGUIFeatures.DisplayMode mode=_irRemote.acGetGuiFeatures().displayMode;
					if(mode == ACGUIFeatures.DisplayMode.getDisplayMode(1)){
		        		int powerState = _irRemote.acGetKeyOption("IR_ACKEY_POWER").currentOption;
		        		String[] powerOption = _irRemote.acGetKeyOption("IR_ACKEY_POWER").options;
		        		// The branch is chosen from the power option read before transmitIR. The
		        		// "off" branch is the one that logs power on and colours the grid on.
		        		if(powerOption[powerState].equals("IR_ACOPT_POWER_OFF")){
		        			_irRemote.transmitIR("IR_ACKEY_POWER");
		        			Log.e(TAG,"power on: "+powerOption[powerState]);
		        			tvGrid.setBackgroundResource(R.color.ac_lcd);
		        			powerOn();
		        			// Fills each dynamic cell from the key's current option, with the same
		        			// formatting that powerOn uses.
		        			for(int i=0;i<keyslist.size();i++){
		        				int state2 = _irRemote.acGetKeyOption(keyslist.get(i)).currentOption;
		        				String[] option2 = _irRemote.acGetKeyOption(keyslist.get(i)).options;
		        				String optionName = option2[state2];
		        				if(optionName.length() > 0){
		        					// Non-empty option names are assumed to start with
		        					// "IR_ACOPT_", and the first nine characters are dropped
		        					// without a check. For example, "IR_ACOPT_SLEEP_ON" becomes
		        					// "SLEEP_ON", then the localized sleep word plus "_ON", then
		        					// that word plus "：" and the localized "on".
		        					String condition = optionName.substring("IR_ACOPT_".length());

		        					if(condition.startsWith("SLEEP")){
		        						condition = condition.replace("SLEEP", getResources().getString(R.string.ir_function_sleep));
		        					} else if(condition.startsWith("TURBO")){
		        						condition = condition.replace("TURBO", getResources().getString(R.string.ir_function_turbo));
		        					} else if(condition.startsWith("AIRCLEAN")){
		        						condition = condition.replace("AIRCLEAN", getResources().getString(R.string.ir_function_airclean));
		        					} else if(condition.startsWith("AIRCLRAN")){
		        						condition = condition.replace("AIRCLRAN", getResources().getString(R.string.ir_function_airclean));
		        					} else if(condition.startsWith("POWERSAVING")){
		        						condition = condition.replace("POWERSAVING", getResources().getString(R.string.ir_function_powersaving));
		        					}

		        					// String.replace substitutes every occurrence, not just the
		        					// suffix. A name containing "_ON" twice would get two
		        					// substitutions.
		        					if(condition.endsWith("_ON")){
		        						condition = condition.replace("_ON", "：" + getResources().getString(R.string.ir_function_on));
		        					} else if(condition.endsWith("_OFF")){
		        						condition = condition.replace("_OFF", "：" + getResources().getString(R.string.ir_function_off));
		        					}

		        					// Cell 9+i pairs with keyslist index i, the same pairing that
		        					// ButtonListListener uses.
		        					tvlist[9+i].setText(condition);
		        				} else {
		        					tvlist[9+i].setText(option2[state2]);
		        				}
		        			}

		        		}else{
		        			_irRemote.transmitIR("IR_ACKEY_POWER");
		        			Log.e(TAG,"power off: "+powerOption[powerState]);
		        			tvGrid.setBackgroundResource(R.color.ac_lcd_off);

		        			// Timer updaters are called for each timer key the remote listed. In
		        			// mode 1 they change no view.
		        			String[] keys= actimelist.toArray(new String[0]);
		        			for(int i=0;i<keys.length;i++) {
		        				if(keys[i].equals("IR_ACKEY_ONTIMER")) updateOntimerDisplay();
		        				if(keys[i].equals("IR_ACKEY_OFFTIMER")) updateOfftimerDisplay();
								if(keys[i].equals("IR_ACKEY_TIMER")) updateTimerDisplay();
		        			}

		        			//init setting
		        			String[] allkeys= allkeyslist.toArray(new String[0]);
		        			for(int i=0;i<allkeys.length;i++) {
		        				if(allkeys[i].equals("IR_ACKEY_MODE")) {updateModeDisplay();tvlist[1].setText("---\n");
		        				tvlist[1].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);}
		        				if(allkeys[i].equals("IR_ACKEY_TEMP")) {updateTempDisplay();tvlist[2].setText("---\n");
		        				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);}
		        				if(allkeys[i].equals("IR_ACKEY_FANSPEED")) {updateFanSpeedDisplay();tvlist[3].setText("---\n");
		        				tvlist[3].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);}
		        				if(allkeys[i].equals("IR_ACKEY_AIRSWING_UD")) {updateAirudDisplay();tvlist[4].setText("---\n");}
		        				if(allkeys[i].equals("IR_ACKEY_AIRSWING_LR")) {updateAirlrDisplay();tvlist[5].setText("---\n");}
								if(allkeys[i].equals("IR_ACKEY_TIMER")) updateTimerDisplay();
		        			}
		        			// Blanks every dynamic status cell while the unit is off.
		        			for(int i=0;i<keyslist.size();i++){
		        				tvlist[9+i].setText("---\n");
		        			}
		        		}
		        	}else{
		        		// In other display modes no background change or blanking happens. Turning
		        		// on goes through powerOn, and turning off refreshes the timer and fixed
		        		// cells from the remote state.
		        		int powerState = _irRemote.acGetKeyOption("IR_ACKEY_POWER").currentOption;
		        		String[] powerOption = _irRemote.acGetKeyOption("IR_ACKEY_POWER").options;
		        		if(powerOption[powerState].equals("IR_ACOPT_POWER_OFF")){
		        			_irRemote.transmitIR("IR_ACKEY_POWER");
		        			powerOn();
		        		}else{
		        			_irRemote.transmitIR("IR_ACKEY_POWER");
	        				String[] mKeys= actimelist.toArray(new String[0]);
	        				for(int i=0;i<mKeys.length;i++) {
	        					if(mKeys[i].equals("IR_ACKEY_ONTIMER")) updateOntimerDisplay();
	        					if(mKeys[i].equals("IR_ACKEY_OFFTIMER")) updateOfftimerDisplay();
								if(mKeys[i].equals("IR_ACKEY_TIMER")) updateTimerDisplay();
	        				}

		        			String[] keys= allkeyslist.toArray(new String[0]);
		        			for(int i=0;i<keys.length;i++) {
		        				Log.e(TAG, "all"+keys[i]);
		        				if(keys[i].equals("IR_ACKEY_MODE")) updateModeDisplay();
		        				if(keys[i].equals("IR_ACKEY_TEMP")) updateTempDisplay();
		        				if(keys[i].equals("IR_ACKEY_FANSPEED")) updateFanSpeedDisplay();
		        				if(keys[i].equals("IR_ACKEY_AIRSWING_UD")) updateAirudDisplay();
		        				if(keys[i].equals("IR_ACKEY_AIRSWING_LR")) updateAirlrDisplay();
								if(keys[i].equals("IR_ACKEY_TIMER")) updateTimerDisplay();
		        			}
		        		}
		        	}
					
				}

				
			}); 
			// One ButtonListener per fixed button. The listener branches on the clicked view's id.
			btnac2.setOnClickListener(new ButtonListener());
			btnac3.setOnClickListener(new ButtonListener());
			btnac4.setOnClickListener(new ButtonListener());
			btnac5.setOnClickListener(new ButtonListener());
			btnac6.setOnClickListener(new ButtonListener());
			btnac7.setOnClickListener(new ButtonListener());
			btnac8.setOnClickListener(new ButtonListener());
			btnac9.setOnClickListener(new ButtonListener());
			btn2ac7.setOnClickListener(new ButtonListener());
			btn2ac8.setOnClickListener(new ButtonListener());
			btn2ac9.setOnClickListener(new ButtonListener());
			btn3ac9.setOnClickListener(new ButtonListener());
		}
	}
	
	/**
	 * The picker for the standalone off timer. Its result is used when btnac8 sends
	 * IR_ACKEY_OFFTIMER.
	 */
	public void showOffTimePickerDialog(){ 
		new TimePickerDialog( 
				this, 
				new TimePickerDialog.OnTimeSetListener() { 
					@Override 
					public void onTimeSet(TimePicker view, int hourOfDay , int minute) { 
						// 更新變數值 
						setOffHour = hourOfDay; 
						setOffMin = minute; 
					} 
				} , 
				setOffHour, 
				setOffMin, 
				// 是否為 24 小時制 
				false).show();
	} 
	
	/**
	 * The picker for the standalone on timer. Its result is used when btnac7 sends
	 * IR_ACKEY_ONTIMER.
	 */
	public void showOnTimePickerDialog(){ 
		new TimePickerDialog( 
				this, 
				new TimePickerDialog.OnTimeSetListener() { 
					@Override 
					public void onTimeSet(TimePicker view, int hourOfDay , int minute) { 
						// 更新變數值 
						setOnHour = hourOfDay; 
						setOnMin = minute; 
					} 
				} , 
				setOnHour, 
				setOnMin, 
				// 是否為 24 小時制 
				false).show(); 
	} 
	
	/**
	 * onError leaves _irRemote null and the activity open behind an alert whose OK button only
	 * closes it.
	 */
	final ICreateRemoteCallback ncreatecallback = new ICreateRemoteCallback() {

		@Override
		public void onError(int errcode) {
			myDialog.dismiss();
			AlertDialog.Builder dialog = new AlertDialog.Builder(RemoteGeneralACActivity.this);
			dialog.setTitle("Error");
			dialog.setMessage(getResources().getString(R.string.irerr_cannot_getinfo));
			dialog.setPositiveButton(getResources().getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			dialog.show();
		}

		@Override
		public void onRemoteCreated(IRRemote newRemote) {
				// Everything below relies on this assignment. From here on the click handlers and
				// updaters can use the remote.
				_irRemote = newRemote;
			
			// show Display Info
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				final int tvMinWidth = metrics.widthPixels / tvGrid.getColumnCount();
				// Looks up the saved state for this brand and remote pair. The cursor is consumed
				// after the layout is built and closed at the end.
				SQLiteDatabase db = MyDB.getReadableDatabase();
				String[] search={stbrand,stremote};
				Cursor cursor = db.rawQuery("SELECT * FROM ACstatus WHERE brand=? and remote=?",search);
				ACGUIFeatures.DisplayMode mode=_irRemote.acGetGuiFeatures().displayMode;
				// Mode 1 starts every fixed cell at "---" and fills no dynamic cell from state.
				// The mode 2 branch fills cells from the remote's current options at once.
				if(mode == ACGUIFeatures.DisplayMode.getDisplayMode(1)){
					String[] keys = _irRemote.acGetActiveKeys();

					for (int i = 0; i < keys.length; i++){
						// Both lists get every active key, and keys with a fixed button or RTC are
						// then removed from keyslist only. For example, keys [POWER, MODE, SLEEP,
						// RTC] leave keyslist as [SLEEP], while allkeyslist keeps all four.
						keyslist.add(keys[i]);
						allkeyslist.add(keys[i]);
					}
					// List.remove(Object) drops the first equal entry and does nothing if the key
					// is absent.
					keyslist.remove("IR_ACKEY_RTC");

					for(int i=0;i<keys.length;i++){
						if (keys[i].equals("IR_ACKEY_POWER")){
							btnac1.setVisibility(View.VISIBLE);
							btnac1.setText(getResources().getString(R.string.ic_ackey_power));
							keyslist.remove("IR_ACKEY_POWER");
						}
						if(keys[i].equals("IR_ACKEY_MODE")){
							btnac2.setVisibility(View.VISIBLE);
							btnac2.setText(getResources().getString(R.string.ic_ackey_mode));
							btnspinner1.setVisibility(View.VISIBLE);
							keyslist.remove("IR_ACKEY_MODE");
							tvlist[1].setText("---\n");
						}
						if(keys[i].equals("IR_ACKEY_TEMP")){
							btnac3.setVisibility(View.VISIBLE);
							btnac3.setText(getResources().getString(R.string.ic_ackey_temp));
							btnspinner2.setVisibility(View.VISIBLE);
							keyslist.remove("IR_ACKEY_TEMP");
							tvlist[2].setText("---\n");
						}
						if(keys[i].equals("IR_ACKEY_FANSPEED")){
							btnac4.setVisibility(View.VISIBLE);
							btnac4.setText(getResources().getString(R.string.ic_ackey_fanspeed));
							btnspinner3.setVisibility(View.VISIBLE);
							keyslist.remove("IR_ACKEY_FANSPEED");
							tvlist[3].setText("---\n");
						}
						if(keys[i].equals("IR_ACKEY_AIRSWING_UD")){
							btnac5.setVisibility(View.VISIBLE);
							btnac5.setText(getResources().getString(R.string.ic_ackey_airswing_ud));
							keyslist.remove("IR_ACKEY_AIRSWING_UD");
							tvlist[4].setText("---\n");
						}
						if(keys[i].equals("IR_ACKEY_AIRSWING_LR")){
							btnac6.setVisibility(View.VISIBLE);
							btnac6.setText(getResources().getString(R.string.ic_ackey_airswing_lr));
							keyslist.remove("IR_ACKEY_AIRSWING_LR");
							tvlist[5].setText("---\n");
						}
						// A TIMER key in the active list only relabels btnac9 and blanks cell 8.
						// Its picker labels are set when it also appears among the timer keys.
						if(keys[i].equals("IR_ACKEY_TIMER")){
							btnac9.setText(getResources().getString(R.string.ic_ackey_timer));
							tvlist[8].setText("---\n");
							keyslist.remove("IR_ACKEY_TIMER");
						}
					}

					// The copy in actimelist lets powerOn and the power button refresh these
					// timers later.
					String[] timerkeys = _irRemote.acGetTimerKeys();

					for(int i=0;i<timerkeys.length;i++){
						actimelist.add(timerkeys[i]);
						if(timerkeys[i].equals("IR_ACKEY_ONTIMER")){
							btnac7.setText(getResources().getString(R.string.ic_ackey_ontimer));
							btn2ac7.setText(getResources().getString(R.string.ic_ackey_setting));
							tvlist[6].setText("---\n");
						}else if(timerkeys[i].equals("IR_ACKEY_OFFTIMER")){
							btnac8.setText(getResources().getString(R.string.ic_ackey_offtimer));
							btn2ac8.setText(getResources().getString(R.string.ic_ackey_setting));
							tvlist[7].setText("---\n");
						}else if(timerkeys[i].equals("IR_ACKEY_TIMER")){
							btnac9.setText(getResources().getString(R.string.ic_ackey_timer));
							btn2ac9.setText(getResources().getString(R.string.ic_ackey_bootsetting));
							btn3ac9.setText(getResources().getString(R.string.ic_ackey_shutdownsetting));
						}
					}

					// Half of btnGrid's width at this moment. A grid that has not been measured
					// yet reports 0, which leaves no minimum width.
					final int btnMinWidth = btnGrid.getWidth() / 2;
					Log.e(TAG,keyslist.size()+"keyslistsize");
					for (int i = 0; i < keyslist.size(); i++) {
						btnlist[i] = new Button(RemoteGeneralACActivity.this);
						// The localized catalogue name is preferred. Otherwise the prefix is cut,
						// e.g. "IR_ACKEY_SLEEP" shows "SLEEP".
						if(namelist.containsKey(keyslist.get(i))){
							btnlist[i].setText(namelist.get(keyslist.get(i)).keyNameLocalized);
						}else{
							btnlist[i].setText(keyslist.get(i).substring("IR_ACKEY_".length()));
						}
						Log.v(TAG,"dump name 1" + btnlist[i].getText());

						// A label equal to "airclran" or "turbo", ignoring case, is swapped for a
						// string resource. This also applies when the catalogue name happens to
						// match.
						String s = (String) btnlist[i].getText();
						if (s != null && s.equalsIgnoreCase("airclran")) {
							btnlist[i].setText(R.string.ir_function_airclean);
						}
						if (s != null && s.equalsIgnoreCase("turbo")) {
							btnlist[i].setText(R.string.ir_function_turbo);
						}
						btnlist[i].setBackgroundResource(R.drawable.key_button_ac);
						// Setting the id to the keyslist index lets ButtonListListener map a click
						// back to its key.
						btnlist[i].setId(i);
						btnlist[i].setMinWidth(btnMinWidth);
						btnlist[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.bomeanstext_medium));
						btnlist[i].setTextColor(Color.BLACK);

						btnlist[i].setOnClickListener(new ButtonListListener());
						btnGrid.addView(btnlist[i]);

						// The paired status cell starts blank and is filled on power-on or when
						// its key is pressed.
						tvlist[9+i] = new TextView(RemoteGeneralACActivity.this);
						tvlist[9+i].setGravity(Gravity.CENTER_HORIZONTAL);
						tvlist[9+i].setMinWidth(tvMinWidth);
						tvlist[9+i].setText("---\n");
						
						tvlist[9+i].setTextColor(Color.BLACK);
						tvGrid.addView(tvlist[9+i]);
					}
			
		}else if(mode == ACGUIFeatures.DisplayMode.getDisplayMode(2)){
					getWindowManager().getDefaultDisplay().getMetrics(metrics);

					String[] timerkeys = _irRemote.acGetTimerKeys();

					for(int i=0;i<timerkeys.length;i++){
						if(timerkeys[i].equals("IR_ACKEY_ONTIMER")){
							btnac7.setText(getResources().getString(R.string.ic_ackey_ontimer));
							btn2ac7.setText(getResources().getString(R.string.ic_ackey_setting));
							updateOntimerDisplay();
						}
						if(timerkeys[i].equals("IR_ACKEY_OFFTIMER")){
							btnac8.setText(getResources().getString(R.string.ic_ackey_offtimer));
							btn2ac8.setText(getResources().getString(R.string.ic_ackey_setting));
							updateOfftimerDisplay();
						}
						if(timerkeys[i].equals("IR_ACKEY_TIMER")){
							btnac9.setText(getResources().getString(R.string.ic_ackey_timer));
							btn2ac9.setText(getResources().getString(R.string.ic_ackey_bootsetting));
							btn3ac9.setText(getResources().getString(R.string.ic_ackey_shutdownsetting));
							updateTimerDisplay();
						}
					}

					String[] keys = _irRemote.acGetActiveKeys();

					for(int i=0;i<keys.length;i++){
						// RTC is kept out of keyslist but still recorded in allkeyslist. Unlike
						// mode 1, both lists are built inside this same loop.
						if(!keys[i].equals("IR_ACKEY_RTC")) keyslist.add(keys[i]);
						allkeyslist.add(keys[i]);
						if (keys[i].equals("IR_ACKEY_POWER")){
							btnac1.setVisibility(View.VISIBLE);
							btnac1.setText(getResources().getString(R.string.ic_ackey_power));
							keyslist.remove("IR_ACKEY_POWER");
						}
						if(keys[i].equals("IR_ACKEY_MODE")){
							btnac2.setVisibility(View.VISIBLE);
							btnac2.setText(getResources().getString(R.string.ic_ackey_mode));
							btnspinner1.setVisibility(View.VISIBLE);
							keyslist.remove("IR_ACKEY_MODE");
							updateModeDisplay();
						}
						if(keys[i].equals("IR_ACKEY_TEMP")){
							btnac3.setVisibility(View.VISIBLE);
							btnac3.setText(getResources().getString(R.string.ic_ackey_temp));
							btnspinner2.setVisibility(View.VISIBLE);
							keyslist.remove("IR_ACKEY_TEMP");
							updateTempDisplay();
						}
						if(keys[i].equals("IR_ACKEY_FANSPEED")){
							btnac4.setVisibility(View.VISIBLE);
							btnac4.setText(getResources().getString(R.string.ic_ackey_fanspeed));
							btnspinner3.setVisibility(View.VISIBLE);
							keyslist.remove("IR_ACKEY_FANSPEED");
							updateFanSpeedDisplay();
						}
						if(keys[i].equals("IR_ACKEY_AIRSWING_UD")){
							btnac5.setVisibility(View.VISIBLE);
							btnac5.setText(getResources().getString(R.string.ic_ackey_airswing_ud));
							keyslist.remove("IR_ACKEY_AIRSWING_UD");
							updateAirudDisplay();
						}
						if(keys[i].equals("IR_ACKEY_AIRSWING_LR")){
							btnac6.setVisibility(View.VISIBLE);
							btnac6.setText(getResources().getString(R.string.ic_ackey_airswing_lr));
							keyslist.remove("IR_ACKEY_AIRSWING_LR");
							updateAirlrDisplay();
						}
						if(keys[i].equals("IR_ACKEY_TIMER")){
							btnac9.setText(getResources().getString(R.string.ic_ackey_timer));
							btn2ac9.setText(getResources().getString(R.string.ic_ackey_bootsetting));
							btn3ac9.setText(getResources().getString(R.string.ic_ackey_shutdownsetting));
							keyslist.remove("IR_ACKEY_TIMER");
							updateTimerDisplay();
						}

					}

					// Same width rule as in mode 1, including the 0 result before layout.
					final int btnMinWidth = btnGrid.getWidth() / 2;
					for (int i = 0; i < keyslist.size() ; i++) {
						btnlist[i] = new Button(RemoteGeneralACActivity.this);
						if(namelist.containsKey(keyslist.get(i))){
							btnlist[i].setText(namelist.get(keyslist.get(i)).keyNameLocalized);
						}else{
							btnlist[i].setText(keyslist.get(i).substring("IR_ACKEY_".length()));
						}
						Log.v(TAG,"dump name 2" + btnlist[i].getText());
						btnlist[i].setBackgroundResource(R.drawable.key_button_ac);
						btnlist[i].setId(i);
						btnlist[i].setMinWidth(btnMinWidth);
						btnlist[i].setOnClickListener(new ButtonListListener());
						btnlist[i].setTextColor(Color.BLACK);

						btnGrid.addView(btnlist[i]);

						// Each dynamic cell starts from the key's raw current option with only the
						// prefix cut, e.g. "IR_ACOPT_SLEEP_OFF" shows "SLEEP_OFF". An empty option
						// stays empty.
						int state2 = _irRemote.acGetKeyOption(keyslist.get(i)).currentOption;
						String[] option2 = _irRemote.acGetKeyOption(keyslist.get(i)).options;
						tvlist[9+i] = new TextView(RemoteGeneralACActivity.this);
						tvlist[9+i].setGravity(Gravity.CENTER_HORIZONTAL);
						tvlist[9+i].setMinWidth(tvMinWidth);

						tvlist[9+i].setText(option2[state2].length() > 0 ? option2[state2].substring("IR_ACOPT_".length()) : option2[state2]);
						tvlist[9+i].setTextColor(Color.BLACK);
						tvGrid.addView(tvlist[9+i]);
					}
				}

			// With no saved row, the background depends on the mode only: mode 2 gets the LCD-on
			// colour, mode 1 the off colour, and any other mode hides the grid.
			if(cursor.getCount()==0){
				if(mode == ACGUIFeatures.DisplayMode.getDisplayMode(2)){
					tvGrid.setBackgroundResource(R.color.ac_lcd);
				}else if(mode == ACGUIFeatures.DisplayMode.getDisplayMode(1)){
					tvGrid.setBackgroundResource(R.color.ac_lcd_off);
				}else{
					tvGrid.setVisibility(View.GONE);
				}
			}else{
				// Each matching row loads its blob into the remote, so with several rows the last
				// one decides the state. Mode 1 picks the background from the restored power
				// option. Other modes always use the on colour, and both call powerOn only when
				// power is on.
				while(cursor.moveToNext()){
					_irRemote.acSetStateData(cursor.getBlob(3));
					int state = _irRemote.acGetKeyOption("IR_ACKEY_POWER").currentOption;
					String[] option = _irRemote.acGetKeyOption("IR_ACKEY_POWER").options;
					if(_irRemote.acGetGuiFeatures().displayMode == ACGUIFeatures.DisplayMode.getDisplayMode(1)){
						if(option[state].equals("IR_ACOPT_POWER_ON")){
							tvGrid.setBackgroundResource(R.color.ac_lcd);
							powerOn();
							Log.e(TAG,"create power on");
						}else if(option[state].equals("IR_ACOPT_POWER_OFF")){
							tvGrid.setBackgroundResource(R.color.ac_lcd_off);
							Log.e(TAG,"create power off");
						}
					}else{
						if(option[state].equals("IR_ACOPT_POWER_ON")){
							tvGrid.setBackgroundResource(R.color.ac_lcd);
							powerOn();
							Log.e(TAG,"create else power on");
						}else if(option[state].equals("IR_ACOPT_POWER_OFF")){
							tvGrid.setBackgroundResource(R.color.ac_lcd);
							Log.e(TAG,"create else power off");
						}
					}
				}
			}
			// The loading dialog closes only after the layout and any restore are done.
			cursor.close();
			myDialog.dismiss();
		}
	

	};


	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows the options menu without adding any items.
		return true;
	}
	
	
	/**
	 * Stops the clock loop first. The state is saved only if a remote was created; otherwise
	 * onCreate's setup is skipped.
	 */
	@Override
	protected void onDestroy() {
		handler1.removeCallbacks(runnable);
		if (_irRemote == null) {
			super.onDestroy();
			return;
		}
		ContentValues value = new ContentValues();
		SQLiteDatabase db = MyDB.getWritableDatabase();
		String[] searchmode={stbrand,stremote};
		Cursor cursormode = db.rawQuery("SELECT * FROM ACstatus WHERE brand=? and remote=?",searchmode);
		// Upserts by brand and remote. A missing row gets an insert, and existing rows have their
		// state blob overwritten.
		if(cursormode.getCount()==0){
			value.put("brand",stbrand);
			value.put("remote",stremote);
			value.put("mode", _irRemote.acGetStateData());
			db.insert("ACstatus",null, value);
		}else if(cursormode.getCount()!=0){
			value.put("mode", _irRemote.acGetStateData());
			db.update("ACstatus", value, "brand=? and remote=?", searchmode);
		}
		cursormode.close();
		int state = _irRemote.acGetKeyOption("IR_ACKEY_POWER").currentOption;
		String[] option = _irRemote.acGetKeyOption("IR_ACKEY_POWER").options;
		Log.e(TAG,"onDestroy: "+option[state]);
		super.onDestroy();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		// The toolbar up arrow behaves like the back button. Other items fall through to the
		// superclass.
		if (item.getItemId() == android.R.id.home){
			onBackPressed();
			res = true;
		}else {
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	//預設
	public void powerOn(){
		// Refreshes every display from the remote's state after power-on. Timer updaters run only
		// for keys in actimelist, which stays empty in display mode 2, and the fixed-key updaters
		// run for each key in allkeyslist.
		String[] mKeys= actimelist.toArray(new String[0]);
		for(int i=0;i<mKeys.length;i++) {
			if(mKeys[i].equals("IR_ACKEY_ONTIMER")) updateOntimerDisplay();
			if(mKeys[i].equals("IR_ACKEY_OFFTIMER")) updateOfftimerDisplay();
			if(mKeys[i].equals("IR_ACKEY_TIMER")) updateTimerDisplay();
		}

		String[] Keys= allkeyslist.toArray(new String[0]);
		for(int i=0;i<Keys.length;i++) {
			if(Keys[i].equals("IR_ACKEY_MODE")) updateModeDisplay();
			if(Keys[i].equals("IR_ACKEY_TEMP")) updateTempDisplay();
			if(Keys[i].equals("IR_ACKEY_FANSPEED")) updateFanSpeedDisplay();
			if(Keys[i].equals("IR_ACKEY_AIRSWING_UD")) updateAirudDisplay();
			if(Keys[i].equals("IR_ACKEY_AIRSWING_LR")) updateAirlrDisplay();
			if(Keys[i].equals("IR_ACKEY_TIMER")) updateTimerDisplay();
		}

		// Writes each dynamic cell: the prefix is cut, the function name is localized and an _ON
		// or _OFF suffix becomes "：" plus a localized word. An empty option name is shown as is.
		for(int i=0;i<keyslist.size();i++){
			int state2 = _irRemote.acGetKeyOption(keyslist.get(i)).currentOption;
			String[] option2 = _irRemote.acGetKeyOption(keyslist.get(i)).options;
			String optionName = option2[state2];
			if(optionName.length() > 0){
				String condition = optionName.substring("IR_ACOPT_".length());

				if(condition.startsWith("SLEEP")){
						condition = condition.replace("SLEEP", getResources().getString(R.string.ir_function_sleep));
				} else if(condition.startsWith("TURBO")){
						condition = condition.replace("TURBO", getResources().getString(R.string.ir_function_turbo));
				} else if(condition.startsWith("AIRCLEAN")){
						condition = condition.replace("AIRCLEAN", getResources().getString(R.string.ir_function_airclean));
				} else if(condition.startsWith("AIRCLRAN")){
						condition = condition.replace("AIRCLRAN", getResources().getString(R.string.ir_function_airclean));
				} else if(condition.startsWith("POWERSAVING")){
						condition = condition.replace("POWERSAVING", getResources().getString(R.string.ir_function_powersaving));
				}

				if(condition.endsWith("_ON")){
						condition = condition.replace("_ON", "：" + getResources().getString(R.string.ir_function_on));
				} else if(condition.endsWith("_OFF")){
						condition = condition.replace("_OFF", "：" + getResources().getString(R.string.ir_function_off));
				}

				tvlist[9+i].setText(condition);
			} else {
				tvlist[9+i].setText(option2[state2]);
			}
		}
	}
	/**
	 * Runs only while the power option is IR_ACOPT_POWER_ON. Otherwise neither the mode cell nor
	 * the mode arrays change, and the mode dialog has nothing new to show.
	 */
	public void updateModeDisplay(){

		int statepower = _irRemote.acGetKeyOption("IR_ACKEY_POWER").currentOption;
		final String[] optionpower = _irRemote.acGetKeyOption("IR_ACKEY_POWER").options;
		if(optionpower[statepower].equals("IR_ACOPT_POWER_ON")){
			int state1 = _irRemote.acGetKeyOption("IR_ACKEY_MODE").currentOption;
			modeupdate = _irRemote.acGetKeyOption("IR_ACKEY_MODE").options;
			Drawable db;
			// Builds the dialog labels. For example, "IR_ACOPT_MODE_COOL" becomes "COOL" and then
			// the localized cool string. An unknown suffix keeps its raw text, and an entry
			// without the prefix stays null.
			newmodeupdate = new String[modeupdate.length];
			for (int i = 0; i < modeupdate.length; i++) {
				if (modeupdate[i].startsWith("IR_ACOPT_MODE_")) {
					newmodeupdate[i] = modeupdate[i].substring("IR_ACOPT_MODE_".length());
					if (newmodeupdate[i].equals("AUTO")) {
						newmodeupdate[i] = getResources().getString(R.string.ac_function_auto);
					} else if (newmodeupdate[i].equals("COOL")) {
						newmodeupdate[i] = getResources().getString(R.string.ac_function_cool);
					} else if (newmodeupdate[i].equals("DRY")) {
						newmodeupdate[i] = getResources().getString(R.string.ac_function_dry);
					} else if (newmodeupdate[i].equals("FAN")) {
						newmodeupdate[i] = getResources().getString(R.string.ac_function_fan);
					} else if (newmodeupdate[i].equals("WARM")) {
						newmodeupdate[i] = getResources().getString(R.string.ac_function_warm);
					}
				}
			}
			// An option outside the five known modes leaves check at -1. No case matches, and the
			// mode cell keeps its old text and icon.
			int check = -1;
			switch (modeupdate[state1]){
				case "IR_ACOPT_MODE_AUTO":
					check = 0;
					break;
				case "IR_ACOPT_MODE_COOL":
					check = 1;
					break;
				case "IR_ACOPT_MODE_DRY":
					check = 2;
					break;
				case "IR_ACOPT_MODE_FAN":
					check = 3;
					break;
				case "IR_ACOPT_MODE_WARM":
					check = 4;
					break;
			}
			switch (check) {
				// Every recognized mode also redraws the fan and temperature cells. The spinner
				// dialogs rely on this after sending temperature or fan speed.
				case 0:
					db = getResources().getDrawable(R.drawable.ac_mode_auto);
					tvlist[1].setText(getResources().getString(R.string.ac_function_auto));
					tvlist[1].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
					updateFanSpeedDisplay();
					updateTempDisplay();
					break;
				case 1:
					db = getResources().getDrawable(R.drawable.ac_mode_cool);
					tvlist[1].setText(getResources().getString(R.string.ac_function_cool));
					tvlist[1].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
					updateFanSpeedDisplay();
					updateTempDisplay();
					break;
				case 2:
					db = getResources().getDrawable(R.drawable.ac_mode_dry);
					tvlist[1].setText(getResources().getString(R.string.ac_function_dry));
					tvlist[1].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
					updateFanSpeedDisplay();
					updateTempDisplay();
					break;
				case 3:
					db = getResources().getDrawable(R.drawable.ac_mode_fan);
					tvlist[1].setText(getResources().getString(R.string.ac_function_fan));
					tvlist[1].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
					updateFanSpeedDisplay();
					updateTempDisplay();
					break;
				case 4:
					db = getResources().getDrawable(R.drawable.ac_mode_warm);
					tvlist[1].setText(getResources().getString(R.string.ac_function_warm));
					tvlist[1].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
					updateFanSpeedDisplay();
					updateTempDisplay();
					break;
			}
		}

	}
	
	//溫度圖示
	public void updateTempDisplay(){

		// Reads the temperature option whether or not the unit is powered, and rebuilds both
		// temperature arrays each call.
		int state2 = _irRemote.acGetKeyOption("IR_ACKEY_TEMP").currentOption;
		tempupdate = _irRemote.acGetKeyOption("IR_ACKEY_TEMP").options;
		newtempupdate = new String[tempupdate.length];
		for (int i = 0; i < tempupdate.length; i++) {

			// Two naming schemes are handled. For example, "IR_ACSTATE_TEMP_P2" becomes "P2" and
			// then "+2", "IR_ACSTATE_TEMP_N3" becomes "-3", and "IR_ACSTATE_TEMP_24" stays "24".
			// Entries matching neither prefix stay null in the label array.
			if (tempupdate[i].startsWith("IR_ACSTATE_TEMP_")) {
				newtempupdate[i] = tempupdate[i].substring("IR_ACSTATE_TEMP_".length());
				if (newtempupdate[i].startsWith("P")) {
					newtempupdate[i] = newtempupdate[i].replace("P", "+");
				} else if (newtempupdate[i].startsWith("N")) {
					newtempupdate[i] = newtempupdate[i].replace("N", "-");
				}
			} else if (tempupdate[i].startsWith("IR_ACOPT_TEMP_")) {
				String tmp = tempupdate[i].substring("IR_ACOPT_TEMP_".length());
				if (tmp.startsWith("P")) {
					newtempupdate[i] = tmp.replace("P", "+");
				} else if (tmp.startsWith("N")) {
					newtempupdate[i] = tmp.replace("N", "-");
				} else {
					newtempupdate[i] = tmp;
				}
			}
		}

		Drawable db;
		// Relative offsets N6 to P6 map to 0 to 12, with both "0" and "P0" mapping to 6. Absolute
		// 10 to 32 map to 13 to 35, and the IR_ACOPT_TEMP N1, 0 and P1 options map to 36 to 38.
		// For example, "IR_ACSTATE_TEMP_25" gives 28, which shows "25".
		int tcheck = -1;
		switch (tempupdate[state2]){
			case "IR_ACSTATE_TEMP_N6":
				tcheck = 0;
				break;
			case "IR_ACSTATE_TEMP_N5":
				tcheck = 1;
				break;
			case "IR_ACSTATE_TEMP_N4":
				tcheck = 2;
				break;
			case "IR_ACSTATE_TEMP_N3":
				tcheck = 3;
				break;
			case "IR_ACSTATE_TEMP_N2":
				tcheck = 4;
				break;
			case "IR_ACSTATE_TEMP_N1":
				tcheck = 5;
				break;
			case "IR_ACSTATE_TEMP_0":
				tcheck = 6;
				break;
			case "IR_ACSTATE_TEMP_P0":
				tcheck = 6;
				break;
			case "IR_ACSTATE_TEMP_P1":
				tcheck = 7;
				break;
			case "IR_ACSTATE_TEMP_P2":
				tcheck = 8;
				break;
			case "IR_ACSTATE_TEMP_P3":
				tcheck = 9;
				break;
			case "IR_ACSTATE_TEMP_P4":
				tcheck = 10;
				break;
			case "IR_ACSTATE_TEMP_P5":
				tcheck = 11;
				break;
			case "IR_ACSTATE_TEMP_P6":
				tcheck = 12;
				break;
			case "IR_ACSTATE_TEMP_10":
				tcheck = 13;
				break;
			case "IR_ACSTATE_TEMP_11":
				tcheck = 14;
				break;
			case "IR_ACSTATE_TEMP_12":
				tcheck = 15;
				break;
			case "IR_ACSTATE_TEMP_13":
				tcheck = 16;
				break;
			case "IR_ACSTATE_TEMP_14":
				tcheck = 17;
				break;
			case "IR_ACSTATE_TEMP_15":
				tcheck = 18;
				break;
			case "IR_ACSTATE_TEMP_16":
				tcheck = 19;
				break;
			case "IR_ACSTATE_TEMP_17":
				tcheck = 20;
				break;
			case "IR_ACSTATE_TEMP_18":
				tcheck = 21;
				break;
			case "IR_ACSTATE_TEMP_19":
				tcheck = 22;
				break;
			case "IR_ACSTATE_TEMP_20":
				tcheck = 23;
				break;
			case "IR_ACSTATE_TEMP_21":
				tcheck = 24;
				break;
			case "IR_ACSTATE_TEMP_22":
				tcheck = 25;
				break;
			case "IR_ACSTATE_TEMP_23":
				tcheck = 26;
				break;
			case "IR_ACSTATE_TEMP_24":
				tcheck = 27;
				break;
			case "IR_ACSTATE_TEMP_25":
				tcheck = 28;
				break;
			case "IR_ACSTATE_TEMP_26":
				tcheck = 29;
				break;
			case "IR_ACSTATE_TEMP_27":
				tcheck = 30;
				break;
			case "IR_ACSTATE_TEMP_28":
				tcheck = 31;
				break;
			case "IR_ACSTATE_TEMP_29":
				tcheck = 32;
				break;
			case "IR_ACSTATE_TEMP_30":
				tcheck = 33;
				break;
			case "IR_ACSTATE_TEMP_31":
				tcheck = 34;
				break;
			case "IR_ACSTATE_TEMP_32":
				tcheck = 35;
				break;
			case "IR_ACOPT_TEMP_N1":
				tcheck = 36;
				break;
			case "IR_ACOPT_TEMP_0":
				tcheck = 37;
				break;
			case "IR_ACOPT_TEMP_P1":
				tcheck = 38;
				break;
		}
		// Every recognized value uses the same thermometer icon. Only the text differs.
		switch (tcheck){
			case 0:
				tvlist[2].setText("-6");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 1:
				tvlist[2].setText("-5");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 2:
				tvlist[2].setText("-4");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 3:
				tvlist[2].setText("-3");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 4:
				tvlist[2].setText("-2");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 5:
				tvlist[2].setText("-1");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 6:
				tvlist[2].setText("0");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 7:
				tvlist[2].setText("+1");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 8:
				tvlist[2].setText("+2");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 9:
				tvlist[2].setText("+3");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 10:
				tvlist[2].setText("+4");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 11:
				tvlist[2].setText("+5");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 12:
				tvlist[2].setText("+6");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 13:
				tvlist[2].setText("10");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 14:
				tvlist[2].setText("11");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 15:
				tvlist[2].setText("12");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 16:
				tvlist[2].setText("13");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 17:
				tvlist[2].setText("14");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 18:
				tvlist[2].setText("15");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 19:
				tvlist[2].setText("16");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 20:
				tvlist[2].setText("17");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 21:
				tvlist[2].setText("18");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 22:
				tvlist[2].setText("19");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 23:
				tvlist[2].setText("20");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 24:
				tvlist[2].setText("21");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 25:
				tvlist[2].setText("22");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 26:
				tvlist[2].setText("23");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 27:
				tvlist[2].setText("24");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 28:
				tvlist[2].setText("25");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 29:
				tvlist[2].setText("26");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 30:
				tvlist[2].setText("27");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 31:
				tvlist[2].setText("28");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 32:
				tvlist[2].setText("29");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 33:
				tvlist[2].setText("30");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 34:
				tvlist[2].setText("31");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 35:
				tvlist[2].setText("32");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 36:
				tvlist[2].setText("-1");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 37:
				tvlist[2].setText("0");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			case 38:
				tvlist[2].setText("+1");
				db = getResources().getDrawable(R.drawable.ir_ackey_temp);
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, db);
				break;
			// An unrecognized option blanks the cell and removes its icon, unlike the mode and fan
			// updaters, which leave the cell unchanged.
			default:
				tvlist[2].setText("---\n");
				tvlist[2].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				break;
		}
	}
	
	//風速圖示
	public void updateFanSpeedDisplay(){

		// Not gated on power. The dialog labels use the ac_fanspeed_* strings, while the cell uses
		// the separate ac_fanspeed2_* set.
		int state3 = _irRemote.acGetKeyOption("IR_ACKEY_FANSPEED").currentOption;
		fanspeedupdate = _irRemote.acGetKeyOption("IR_ACKEY_FANSPEED").options;
		newfanspeedupdate = new String[fanspeedupdate.length];
		for (int i = 0; i < fanspeedupdate.length; i++) {
			// For example, "IR_ACOPT_FANSPEED_M" becomes "M" and then the localized medium string.
			// Entries without the prefix stay null.
			if (fanspeedupdate[i].startsWith("IR_ACOPT_FANSPEED_")) {
				newfanspeedupdate[i] = fanspeedupdate[i].substring("IR_ACOPT_FANSPEED_".length());
				if (newfanspeedupdate[i].equals("A")) {
					newfanspeedupdate[i] = getResources().getString(R.string.ac_fanspeed_auto);
				} else if (newfanspeedupdate[i].equals("L")) {
					newfanspeedupdate[i] = getResources().getString(R.string.ac_fanspeed_low);
				} else if (newfanspeedupdate[i].equals("M")) {
					newfanspeedupdate[i] = getResources().getString(R.string.ac_fanspeed_medium);
				} else if (newfanspeedupdate[i].equals("H")) {
					newfanspeedupdate[i] = getResources().getString(R.string.ac_fanspeed_high);
				} else if (newfanspeedupdate[i].equals("H1")) {
					newfanspeedupdate[i] = getResources().getString(R.string.ac_fanspeed_high1);
				} else if (newfanspeedupdate[i].equals("H2")) {
					newfanspeedupdate[i] = getResources().getString(R.string.ac_fanspeed_high2);
				} else if (newfanspeedupdate[i].equals("H3")) {
					newfanspeedupdate[i] = getResources().getString(R.string.ac_fanspeed_high3);
				}
			}
		}
		// All four icons are loaded on each call. H, H1, H2 and H3 share the high-speed icon.
		Drawable df3 = getResources().getDrawable(R.drawable.ac_fanspeed_auto);
		Drawable df4 = getResources().getDrawable(R.drawable.ac_fanspeed_l);
		Drawable df5 = getResources().getDrawable(R.drawable.ac_fanspeed_m);
		Drawable df6 = getResources().getDrawable(R.drawable.ac_fanspeed_h);

		// An unlisted fan option keeps fcheck at -1 and leaves the cell untouched.
		int fcheck = -1;
		switch (fanspeedupdate[state3]){
			case "IR_ACOPT_FANSPEED_A":
				fcheck = 0;
				break;
			case "IR_ACOPT_FANSPEED_L":
				fcheck = 1;
				break;
			case "IR_ACOPT_FANSPEED_M":
				fcheck = 2;
				break;
			case "IR_ACOPT_FANSPEED_H":
				fcheck = 3;
				break;
			case "IR_ACOPT_FANSPEED_H1":
				fcheck = 4;
				break;
			case "IR_ACOPT_FANSPEED_H2":
				fcheck = 5;
				break;
			case "IR_ACOPT_FANSPEED_H3":
				fcheck = 6;
				break;
		}
		switch (fcheck){
			case 0:
				tvlist[3].setText(getResources().getString(R.string.ac_fanspeed2_auto));
				tvlist[3].setCompoundDrawablesWithIntrinsicBounds(null, null, null, df3);
				break;
			case 1:
				tvlist[3].setText(getResources().getString(R.string.ac_fanspeed2_low));
				tvlist[3].setCompoundDrawablesWithIntrinsicBounds(null, null, null, df4);
				break;
			case 2:
				tvlist[3].setText(getResources().getString(R.string.ac_fanspeed2_medium));
				tvlist[3].setCompoundDrawablesWithIntrinsicBounds(null, null, null, df5);
				break;
			case 3:
				tvlist[3].setText(getResources().getString(R.string.ac_fanspeed2_high));
				tvlist[3].setCompoundDrawablesWithIntrinsicBounds(null, null, null, df6);
				break;
			case 4:
				tvlist[3].setText(getResources().getString(R.string.ac_fanspeed2_high1));
				tvlist[3].setCompoundDrawablesWithIntrinsicBounds(null, null, null, df6);
				break;
			case 5:
				tvlist[3].setText(getResources().getString(R.string.ac_fanspeed2_high2));
				tvlist[3].setCompoundDrawablesWithIntrinsicBounds(null, null, null, df6);
				break;
			case 6:
				tvlist[3].setText(getResources().getString(R.string.ac_fanspeed2_high3));
				tvlist[3].setCompoundDrawablesWithIntrinsicBounds(null, null, null, df6);
				break;
		}
	}
	
	//擺頭上下圖示
	public void updateAirudDisplay(){
		// Maps the current up-down swing option to a string in cell 4. Auto, on, off and fixed
		// positions 1 to 8 each have their own resource. Any other option leaves the cell
		// unchanged.
		int state4 = _irRemote.acGetKeyOption("IR_ACKEY_AIRSWING_UD").currentOption;
		String[] update = _irRemote.acGetKeyOption("IR_ACKEY_AIRSWING_UD").options;
		switch (update[state4]){
			case "IR_ACOPT_AIRSWING_UD_A":
				tvlist[4].setText(getResources().getString(R.string.ac_airswingud_auto));
				break;
			case "IR_ACOPT_AIRSWING_UD_ON":
				tvlist[4].setText(getResources().getString(R.string.ac_airswingud_on));
				break;
			case "IR_ACOPT_AIRSWING_UD_OFF":
				tvlist[4].setText(getResources().getString(R.string.ac_airswingud_off));
				break;
			case "IR_ACOPT_AIRSWING_UD_1":
				tvlist[4].setText(getResources().getString(R.string.ac_airswingud_f1));
				break;
			case "IR_ACOPT_AIRSWING_UD_2":
				tvlist[4].setText(getResources().getString(R.string.ac_airswingud_f2));
				break;
			case "IR_ACOPT_AIRSWING_UD_3":
				tvlist[4].setText(getResources().getString(R.string.ac_airswingud_f3));
				break;
			case "IR_ACOPT_AIRSWING_UD_4":
				tvlist[4].setText(getResources().getString(R.string.ac_airswingud_f4));
				break;
			case "IR_ACOPT_AIRSWING_UD_5":
				tvlist[4].setText(getResources().getString(R.string.ac_airswingud_f5));
				break;
			case "IR_ACOPT_AIRSWING_UD_6":
				tvlist[4].setText(getResources().getString(R.string.ac_airswingud_f6));
				break;
			case "IR_ACOPT_AIRSWING_UD_7":
				tvlist[4].setText(getResources().getString(R.string.ac_airswingud_f7));
				break;
			case "IR_ACOPT_AIRSWING_UD_8":
				tvlist[4].setText(getResources().getString(R.string.ac_airswingud_f8));
				break;
		}
	}
	
	//擺頭左右圖示
	public void updateAirlrDisplay(){
		// Maps the left-right swing option to cell 5 with the same rules as the up-down updater.
		int state5 = _irRemote.acGetKeyOption("IR_ACKEY_AIRSWING_LR").currentOption;
		String[] update = _irRemote.acGetKeyOption("IR_ACKEY_AIRSWING_LR").options;
		switch (update[state5]){
			case "IR_ACOPT_AIRSWING_LR_A":
				tvlist[5].setText(getResources().getString(R.string.ac_airswinglr_auto));
				break;
			case "IR_ACOPT_AIRSWING_LR_ON":
				tvlist[5].setText(getResources().getString(R.string.ac_airswinglr_on));
				break;
			case "IR_ACOPT_AIRSWING_LR_OFF":
				tvlist[5].setText(getResources().getString(R.string.ac_airswinglr_off));
				break;
			case "IR_ACOPT_AIRSWING_LR_1":
				tvlist[5].setText(getResources().getString(R.string.ac_airswinglr_f1));
				break;
			case "IR_ACOPT_AIRSWING_LR_2":
				tvlist[5].setText(getResources().getString(R.string.ac_airswinglr_f2));
				break;
			case "IR_ACOPT_AIRSWING_LR_3":
				tvlist[5].setText(getResources().getString(R.string.ac_airswinglr_f3));
				break;
			case "IR_ACOPT_AIRSWING_LR_4":
				tvlist[5].setText(getResources().getString(R.string.ac_airswinglr_f4));
				break;
			case "IR_ACOPT_AIRSWING_LR_5":
				tvlist[5].setText(getResources().getString(R.string.ac_airswinglr_f5));
				break;
			case "IR_ACOPT_AIRSWING_LR_6":
				tvlist[5].setText(getResources().getString(R.string.ac_airswinglr_f6));
				break;
			case "IR_ACOPT_AIRSWING_LR_7":
				tvlist[5].setText(getResources().getString(R.string.ac_airswinglr_f7));
				break;
			case "IR_ACOPT_AIRSWING_LR_8":
				tvlist[5].setText(getResources().getString(R.string.ac_airswinglr_f8));
				break;
		}
	}
		
	//開機時間圖示
	public void updateOntimerDisplay(){
		// Reads the current ON TIMER option. Neither recognized case changes a view, so cell 6
		// keeps whatever text it had.
		int state6 = _irRemote.acGetKeyOption("IR_ACKEY_ONTIMER").currentOption;
		String[] update = _irRemote.acGetKeyOption("IR_ACKEY_ONTIMER").options;
		switch (update[state6]){
			case "IR_ACOPT_ONTIMER_ON":
				break;
			case "IR_ACOPT_ONTIMER_OFF":
				break;
		}
	}


	//關機時間圖示
	public void updateOfftimerDisplay(){
		// Reads the OFF TIMER option. No case writes to a view, so cell 7 keeps its text.
		int state7 = _irRemote.acGetKeyOption("IR_ACKEY_OFFTIMER").currentOption;
		String[] update = _irRemote.acGetKeyOption("IR_ACKEY_OFFTIMER").options;
		switch (update[state7]){
			case "IR_ACOPT_OFFTIMER_ON":
				break;
			case "IR_ACOPT_OFFTIMER_OFF":
				break;
		}
	}

	//定時開關機圖示
	public void updateTimerDisplay(){
		// Reads the combined timer option. None of the three cases writes to a view, so cell 8
		// keeps its text.
		int state8 = _irRemote.acGetKeyOption("IR_ACKEY_TIMER").currentOption;
		String[] update = _irRemote.acGetKeyOption("IR_ACKEY_TIMER").options;
		switch (update[state8]){
			case "IR_ACOPT_ONTIMER_ON":
				break;
			case "IR_ACOPT_OFFTIMER_ON":
				break;
			case "IR_ACOPT_TIMER_OFF":
				break;
		}
	}

	//spinner
	public class spinnerOnclickListener implements View.OnClickListener {

		/**
		 * A click is ignored unless the power option is IR_ACOPT_POWER_ON. The dialog lists
		 * localized labels, and the chosen index sends the raw option at the same index. For
		 * example, picking item 1 of ["IR_ACOPT_MODE_AUTO", "IR_ACOPT_MODE_COOL"] sends COOL.
		 */
		@Override
		public void onClick(View v) {
			int state = _irRemote.acGetKeyOption("IR_ACKEY_POWER").currentOption;
			String[] option = _irRemote.acGetKeyOption("IR_ACKEY_POWER").options;
			AlertDialog.Builder dialogbuilder;
			switch (v.getId()){
				case R.id.btnspinner1:
					if(option[state].equals("IR_ACOPT_POWER_ON")){
						dialogbuilder = new AlertDialog.Builder(RemoteGeneralACActivity.this);
						dialogbuilder.setItems(newmodeupdate, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Toast.makeText(RemoteGeneralACActivity.this, newmodeupdate[which], Toast.LENGTH_SHORT).show();


								// The option array is read when the item is clicked, so it must
								// still match the labels that were shown. Both come from the same
								// updateModeDisplay call.
								_irRemote.transmitIR("IR_ACKEY_MODE",modeupdate[which]);
								updateModeDisplay();
							}
						});
						dialogbuilder.show();
					}
					break;

				case R.id.btnspinner2:
					if(option[state].equals("IR_ACOPT_POWER_ON")){
						dialogbuilder = new AlertDialog.Builder(RemoteGeneralACActivity.this);
						dialogbuilder.setItems(newtempupdate, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Toast.makeText(RemoteGeneralACActivity.this, newtempupdate[which], Toast.LENGTH_SHORT).show();


								_irRemote.transmitIR("IR_ACKEY_TEMP",tempupdate[which]);
								// Refreshing through updateModeDisplay also redraws the
								// temperature cell, because each recognized mode calls
								// updateTempDisplay.
								updateModeDisplay();
							}
						});
						dialogbuilder.show();
					}
					break;

				case R.id.btnspinner3:
					if(option[state].equals("IR_ACOPT_POWER_ON")){
						dialogbuilder = new AlertDialog.Builder(RemoteGeneralACActivity.this);
						dialogbuilder.setItems(newfanspeedupdate, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Toast.makeText(RemoteGeneralACActivity.this, newfanspeedupdate[which], Toast.LENGTH_SHORT).show();


								_irRemote.transmitIR("IR_ACKEY_FANSPEED", fanspeedupdate[which]);

								// updateModeDisplay redraws the fan cell as well, through its call
								// to updateFanSpeedDisplay.
								updateModeDisplay();
							}
						});
						dialogbuilder.show();
					}
					break;

			}

		}
	}

	//Button
	public class ButtonListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// Every fixed-button action, including opening a picker, is skipped unless the power
			// option is IR_ACOPT_POWER_ON.
			int state = _irRemote.acGetKeyOption("IR_ACKEY_POWER").currentOption;
			String[] option = _irRemote.acGetKeyOption("IR_ACKEY_POWER").options;
			switch (v.getId()) {
			case R.id.btnac2:
				if(option[state].equals("IR_ACOPT_POWER_ON")){
					// Sending the key without an option value, so the remote moves to whatever
					// mode comes after the current one. The cell is then redrawn from the new
					// state.
					_irRemote.transmitIR("IR_ACKEY_MODE");
					updateModeDisplay();
				}
				break;
			case R.id.btnac3:
				if(option[state].equals("IR_ACOPT_POWER_ON")){
					_irRemote.transmitIR("IR_ACKEY_TEMP");
					updateTempDisplay();
				}
				break;
			case R.id.btnac4:
				if(option[state].equals("IR_ACOPT_POWER_ON")){
					_irRemote.transmitIR("IR_ACKEY_FANSPEED");
					updateFanSpeedDisplay();
				}
				break;
			case R.id.btnac5:
				if(option[state].equals("IR_ACOPT_POWER_ON")){
					_irRemote.transmitIR("IR_ACKEY_AIRSWING_UD");
					updateAirudDisplay();
				}
				
				break;
			case R.id.btnac6:
				if(option[state].equals("IR_ACOPT_POWER_ON")){
					_irRemote.transmitIR("IR_ACKEY_AIRSWING_LR");
					updateAirlrDisplay();
				}
				
				break;
			case R.id.btnac7:
				if(option[state].equals("IR_ACOPT_POWER_ON")){
					// Uses the standalone on-timer time with 0 seconds. Before any pick that time
					// is 0:00.
					_irRemote.acSetOnTime(setOnHour, setOnMin, 0);
					Log.e(TAG,setOnHour+":"+setOnMin);
			    	_irRemote.transmitIR("IR_ACKEY_ONTIMER");
			    	updateOntimerDisplay();
				}
		    	
				break;
			case R.id.btnac8:
				if(option[state].equals("IR_ACOPT_POWER_ON")){
					// Uses the time from showOffTimePickerDialog, again with 0 seconds.
					_irRemote.acSetOffTime(setOffHour, setOffMin, 0);
					Log.e(TAG,setOffHour+":"+setOffMin);
                	_irRemote.transmitIR("IR_ACKEY_OFFTIMER");
                	updateOfftimerDisplay();
				}
		    	
				break;
			case R.id.btnac9:
				if(option[state].equals("IR_ACOPT_POWER_ON")){
					// The combined timer key is sent with the boot time from
					// TimerOnTimePickerDialog and the shutdown time from TimerOffTimePickerDialog.
					_irRemote.acSetOnTime(setOnTimeHour, setOnTimeMin, 0);
					_irRemote.acSetOffTime(setOffTimeHour, setOffTimeMin, 0);
					Log.e(TAG,setOnTimeHour+":"+setOnTimeMin);
	            	_irRemote.transmitIR("IR_ACKEY_TIMER");
	            	updateTimerDisplay();
				}
	            
				break;
			// Picker buttons only store a time. Nothing is sent until the matching timer button is
			// pressed.
			case R.id.btn2ac7:
				if(option[state].equals("IR_ACOPT_POWER_ON")){
					showOnTimePickerDialog();
				}
				
				break;
			case R.id.btn2ac8:
				if(option[state].equals("IR_ACOPT_POWER_ON")){
					showOffTimePickerDialog();
				}
				
				break;
			case R.id.btn2ac9:
				if(option[state].equals("IR_ACOPT_POWER_ON")){
					TimerOnTimePickerDialog();
				}
				
				break;
			case R.id.btn3ac9:
				if(option[state].equals("IR_ACOPT_POWER_ON")){
					TimerOffTimePickerDialog();
				}
				
				break;
			default:
				break;
			}
		}

	}
	
	//DynamicButtonListener
	public class ButtonListListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// Dynamic button ids equal their keyslist index, so the match is found where i equals
			// the clicked id. The key is sent only while power is on, and its status cell is then
			// redrawn with the powerOn formatting. For example, "IR_ACOPT_TURBO_OFF" shows the
			// localized turbo word plus "：" and the localized "off".
			int state = _irRemote.acGetKeyOption("IR_ACKEY_POWER").currentOption;
			String[] option = _irRemote.acGetKeyOption("IR_ACKEY_POWER").options;
			for(int i=0;i<keyslist.size();i++){
				if (v.getId() == btnlist[i].getId()) {
					if(option[state].equals("IR_ACOPT_POWER_ON")){
						_irRemote.transmitIR(keyslist.get(i));
						int state2 = _irRemote.acGetKeyOption(keyslist.get(i)).currentOption;
						String[] option2 = _irRemote.acGetKeyOption(keyslist.get(i)).options;
						String optionName = option2[state2];
						// Non-empty names must carry the nine-character "IR_ACOPT_" prefix,
						// because it is cut without a check.
						if(optionName.length() > 0){
							String condition = optionName.substring("IR_ACOPT_".length());

							if(condition.startsWith("SLEEP")){
								condition = condition.replace("SLEEP", getResources().getString(R.string.ir_function_sleep));
							} else if(condition.startsWith("TURBO")){
								condition = condition.replace("TURBO", getResources().getString(R.string.ir_function_turbo));
							} else if(condition.startsWith("AIRCLEAN")){
								condition = condition.replace("AIRCLEAN", getResources().getString(R.string.ir_function_airclean));
							} else if(condition.startsWith("AIRCLRAN")){
								condition = condition.replace("AIRCLRAN", getResources().getString(R.string.ir_function_airclean));
							} else if(condition.startsWith("POWERSAVING")){
								condition = condition.replace("POWERSAVING", getResources().getString(R.string.ir_function_powersaving));
							}

							if(condition.endsWith("_ON")){
								condition = condition.replace("_ON", "：" + getResources().getString(R.string.ir_function_on));
							} else if(condition.endsWith("_OFF")){
								condition = condition.replace("_OFF", "：" +getResources().getString(R.string.ir_function_off));
							}

							tvlist[9+i].setText(condition);
						} else {
							tvlist[9+i].setText(option2[state2]);
						}
					}
					
				}
			}
		}

	}
	
}
