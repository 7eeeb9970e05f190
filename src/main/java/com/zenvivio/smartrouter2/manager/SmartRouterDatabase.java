/*
 * Keeps the app's local SQLite store of events, rules with their scenes and device target states,
 * and learned IR records, behind one shared instance. getInstance opens the database once through
 * DatabaseHelper, and every public instance method is synchronized on that instance. Rules point
 * at scene_table and iotstate_table rows through comma-separated id lists: saveRules writes those
 * rows first and records their new ids, and getRule resolves them back through parseIdList,
 * getScene and getIotState. insertEvent also pushes most new events to the registered
 * EventListeners.
 */
package com.zenvivio.smartrouter2.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvivio.smartrouter2.EventLogAdapter;
import com.zenvivio.smartrouter2.myApplication;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.EventInfo;
import com.zenvivio.smartrouter2.topic.IrCode;
import com.zenvivio.smartrouter2.topic.IrDevice;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.topic.Schedule;
import com.zenvivio.smartrouter2.topic.SceneInfo;
import com.zenvivio.smartrouter2.topic.SceneItem;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class SmartRouterDatabase {
	
	private static SmartRouterDatabase instance;

	private final String dbName = "smartrouter2_database";
	
	/**
	 * Opening a file stored under a lower version runs onUpgrade, which drops and recreates every
	 * table, so raising this value discards all saved events, rules and IR records.
	 */
	private final int dbVersion = 7;
	
	private List<EventListener> listeners = new ArrayList<EventListener>();
	
	/**
	 * Positions matter in these arrays. Queries pass them as the projection, and readers and
	 * writers use fixed indices into them, so reordering an array shifts every getX(i) call.
	 */
	private static final String[] eventColumns = {
		"event_id",
		"event_type",
		"event_routerid",
		"event_ruleid",
		"event_deviceid",
		"event_timestamp",
		"event_extra",
	};
	
	private static final String[] iotStateColumns = {
		"iotstate_id",
		"iotstate_iotid",
		"iotstate_active",
		"iotstate_dkcolor",
		"iotstate_dklevel",
	};
	
	private static final String[] sceneColumns = {
		"scene_id",
		"scene_name",
		"scene_list",
	};

	/**
	 * The column names don't describe what is stored: saveRules writes device.hour into index 3,
	 * device.minute into index 4, and so on. populateRule reads the same indices back, so only the
	 * index order has to agree.
	 */
	private static final String[] ruleColumns = {
		"rule_id",
		"rule_name",
		"rule_tri_type",
		
		"rule_tl_routerid", 
		"rule_tl_location_type", 
		"rule_tl_lat", 
		"rule_tl_lon", 
		
		"rule_tt_weekday", 
		"rule_tt_am", 
		"rule_tt_hr", 
		"rule_tt_min",
		
		"rule_te_iotid", 
		"rule_te_active",
		
		"rule_act_scenelist", 
		"rule_act_iotlist", 
		
		"rule_enabled", 
		"rule_notify_enabled",
	};
	
	/**
	 * As with ruleColumns, values are stored by position: index 2 (ir_routerid) holds
	 * IrCode.format, which getAllIrRecords treats as a router type.
	 */
	private static final String[] irColumns = {
		"ir_id",
		"ir_name",
		"ir_routerid",
		"ir_createtime",
		
		"ir_type_id",
		"ir_type_name",
		"ir_type_locationname",
		
		"ir_brand_id",
		"ir_brand_name",
		"ir_brand_locationname",
		
		"ir_m_model",
		"ir_m_machinemodel",
		"ir_m_country",
		"ir_m_releasetime",
	};
	
	private SQLiteDatabase db;
	
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, dbName, null, dbVersion);
		}
		
		public void createTables(SQLiteDatabase database) {
			// create tables
			String sql = "CREATE TABLE IF NOT EXISTS event_table (event_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "event_type int,"
					+ "event_routerid int,"
					+ "event_ruleid int,"
					+ "event_deviceid VARCHAR(20),"
					+ "event_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
					+ "event_extra VARCHAR(100)" + ");";
			database.execSQL(sql);
			
			sql = "CREATE TABLE IF NOT EXISTS iotstate_table (iotstate_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "iotstate_iotid int,"
					+ "iotstate_active int,"
					+ "iotstate_dkcolor int,"
					+ "iotstate_dklevel int" + ");";
			database.execSQL(sql);
			
			sql = "CREATE TABLE IF NOT EXISTS scene_table (scene_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "scene_name int,"
					+ "scene_list VARCHAR(255)" + ");";
			database.execSQL(sql);
			
			sql = "CREATE TABLE IF NOT EXISTS rule_table (rule_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "rule_name VARCHAR(50),"
					+ "rule_tri_type int,"
					+ "rule_tl_routerid int,"
					+ "rule_tl_location_type int,"
					+ "rule_tl_lat REAL,"
					+ "rule_tl_lon REAL,"
					
					+ "rule_tt_weekday VARCHAR(8),"
					+ "rule_tt_am int,"
					+ "rule_tt_hr int,"
					+ "rule_tt_min int,"
					
					+ "rule_te_iotid int,"
					+ "rule_te_active int,"

					+ "rule_act_scenelist VARCHAR(255),"
					+ "rule_act_iotlist VARCHAR(255),"
					
					+ "rule_enabled int,"
					+ "rule_notify_enabled int" + ");";
			database.execSQL(sql);
			
			sql = "CREATE TABLE IF NOT EXISTS ir_table (ir_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "ir_name VARCHAR(100),"
					+ "ir_routerid int,"
					+ "ir_createtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
					
					+ "ir_type_id VARCHAR(10),"
					+ "ir_type_name VARCHAR(50),"
					+ "ir_type_locationname VARCHAR(100),"
					+ "ir_brand_id VARCHAR(10),"
					+ "ir_brand_name VARCHAR(50),"
					+ "ir_brand_locationname VARCHAR(100),"
					
					+ "ir_m_model VARCHAR(20),"
					+ "ir_m_machinemodel VARCHAR(20),"
					+ "ir_m_country VARCHAR(5),"
					+ "ir_m_releasetime VARCHAR(25)" + ");";
			database.execSQL(sql);
		}
		
		public void dropTables(SQLiteDatabase database) {
			database.execSQL("DROP TABLE IF EXISTS event_table;");
			database.execSQL("DROP TABLE IF EXISTS iotstate_table;");
			database.execSQL("DROP TABLE IF EXISTS scene_table;");
			database.execSQL("DROP TABLE IF EXISTS rule_table;");
			database.execSQL("DROP TABLE IF EXISTS ir_table;");
		}
		
		@Override
		public void onCreate(SQLiteDatabase database) {
			createTables(database);
		}

		/**
		 * The version numbers are ignored; every upgrade drops all five tables and recreates them
		 * empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			dropTables(database);
			createTables(database);
		}
	}
	
	/**
	 * getWritableDatabase opens the file and runs onCreate or onUpgrade on the calling thread when
	 * needed, so the first getInstance call does disk work.
	 */
	private SmartRouterDatabase(Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
        db = helper.getWritableDatabase();
	}
	
	/**
	 * Only the first caller's context is used. Storing its application context keeps the singleton
	 * from holding on to an Activity.
	 */
	public synchronized static SmartRouterDatabase getInstance(Context context) {
    	if (instance == null) {
    		instance = new SmartRouterDatabase(context.getApplicationContext());
    	}
    	return instance;
    }
	
	public synchronized void addListener(EventListener r) {
		listeners.add(r);
	}
	
	public synchronized void removeListener(EventListener r) {
		listeners.remove(r);
	}
	
	public static interface EventListener {
		public void onEvent(EventInfo event);
	}
	
	/**
	 * Expects c to sit on a row of a ruleColumns query. It reads indices 0 to 16 in the order
	 * saveRules writes them, and resolves the id lists in columns 13 and 14 into scenes and
	 * devices.
	 */
	private void populateRule(Cursor c, ItemInfo item) {
		item.device = new Schedule();
		item.scene = new SceneInfo();
		item.startTime = c.getLong(0);
		item.title = c.getString(1);
		// triggers
		item.device.type = c.getInt(2);
		item.device.hour = c.getInt(3);
		item.device.minute = c.getInt(4);
		item.device.latitude = c.getDouble(5);
		item.device.longitude = c.getDouble(6);
		String days = c.getString(7);
		// The stored string is applied only when its length matches repeatDays; a mismatch leaves
		// the Schedule's defaults. For example, "101" against a three-entry array sets entries 0
		// and 2.
		if (days.length() == item.device.repeatDays.length) {
			for (int i = 0; i < days.length(); i++) {
				char ch = days.charAt(i);
				item.device.repeatDays[i] = ch == '1';
			}
		}
		item.device.deviceKind = c.getInt(8);
		item.device.actionType = c.getInt(9);
		item.device.mode = c.getInt(10);
		item.device.timeMillis = c.getLong(11);
		item.device.onState = c.getInt(12) == 1;
		// scene
		String list = c.getString(13);
		// Scene ids whose row is missing are skipped, so a dangling id shortens the list rather
		// than causing a failure.
		for (long sceneId : parseIdList(list)) {
			SceneItem t = getScene(sceneId);
			if (t != null) item.scene.sceneItems.add(t);
		}
		// device
		list = c.getString(14);
		for (long deviceId : parseIdList(list)) {
			// Null when the state row is gone or myApplication no longer knows the device; such
			// entries are dropped.
			DeviceInfo t = getIotState(deviceId);
			if (t != null) item.scene.deviceInfos.add(t);
		}
		item.enabled = c.getInt(15) == 1;
		// notify
		item.scene.modified = c.getInt(16) == 1;
	}

	/**
	 * Produces local time, zero-padded with Locale.US digits, in the form Timestamp.valueOf parses
	 * and sortable as text. Inserts set this value explicitly rather than relying on the column's
	 * CURRENT_TIMESTAMP default.
	 */
	private String currentTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
	
	/**
	 * StringTokenizer skips empty tokens, so "" yields no ids and "3,,5" yields 3 and 5. A token
	 * that is not a whole number throws NumberFormatException.
	 */
	protected List<Long> parseIdList(String s) {
		List<Long> ids = new ArrayList<Long>();
		StringTokenizer tokenizer = new StringTokenizer(s, ",");
		while (tokenizer.hasMoreTokens()) {
			String t = tokenizer.nextToken();
			ids.add(Long.valueOf(t));
		}
		return ids;
	}
	
	/**
	 * EventInfo fields are reused for the columns: status goes to event_routerid, deadline to
	 * event_ruleid and title to event_deviceid. event_extra stays NULL when roomName is null.
	 */
	public synchronized long insertEvent(Context context, EventInfo event) {
		// insert to database
		ContentValues values = new ContentValues();
		values.put(eventColumns[1], event.eventType);
		values.put(eventColumns[2], event.status);
		values.put(eventColumns[3], event.deadline); // rule id
		values.put(eventColumns[4], event.title); // device id
		values.put(eventColumns[5], currentTimestamp());
		if (event.roomName != null) {
			values.put(eventColumns[6], event.roomName);
		}
		// startTime receives the new row id, or -1 if SQLite rejected the row, and is also the
		// return value.
		event.startTime = db.insert("event_table", null, values);
		// notify listeners, except for these event types
		switch (event.eventType) {
		// Types 8 to 11 are stored but not broadcast. Every other type reaches each listener
		// synchronously while this lock is held.
		case 8:
		case 9:
		case 10:
		case 11:
			break;
		default:
			for (EventListener l : listeners) {
				l.onEvent(event);
			}
		}
		return event.startTime;
	}
	
	/**
	 * Deletes events whose type is at most eventType, not only those equal to it. With
	 * timeBeforeInMillis of zero or less, every such event is deleted regardless of age.
	 */
	public synchronized void deleteEvents(int eventType, long timeBeforeInMillis) {
		String query = eventColumns[1] + "<=" + eventType;
		if (timeBeforeInMillis > 0) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(timeBeforeInMillis);
			Date date = c.getTime();
			String today = EventLogAdapter.isoDateFormat.format(date);
			// suppose query format is "yyyy-MM-dd HH:mm:ss"
			String before = "\"" + today + " 00:00:00\"";
			String after = "\'" + today + " 23:59:59\'";
			// Only the day part of timeBeforeInMillis counts. For a time on day D, events stamped
			// before D 00:00:00 are removed and those from D onward are kept, by text comparison
			// of the zero-padded stamps.
			query += " AND " + eventColumns[5] + "<" + before;
		}
   		db.delete("event_table", query, null);
	}
	
	/**
	 * Matches event_deviceid, the column insertEvent fills from EventInfo.title, against
	 * d.location.
	 */
	public synchronized void deleteEventsByDevice(DeviceInfo d) {
		db.delete("event_table", eventColumns[4] + "=?", new String[]{d.location});
	}
	
	public synchronized void deleteIrRecord(IrCode ir) {
		db.delete("ir_table", irColumns[0] + "=?", new String[]{String.valueOf(ir.time)});
	}
	
	public synchronized EventInfo getLatestEvent(DeviceInfo deviceInfo) {
		EventInfo result = null;

		// Returns the newest event for the device by event_timestamp text order, or null if there
		// is none. LIMIT is carried in the orderBy string because this seven-argument query takes
		// no limit argument.
		Cursor c = db.query("event_table", 
   				eventColumns, 
   				eventColumns[4] + "=?",
   				new String[] {deviceInfo.location}, 
   				null, 
   				null, 
   				eventColumns[5] + " DESC LIMIT 1");
		
		c.moveToFirst();
		if (!c.isAfterLast()) {
			result = new EventInfo();
			result.startTime = c.getLong(0);
			result.eventType = c.getInt(1);
			result.status = c.getInt(2);
			result.deadline = c.getInt(3);
			result.title = c.getString(4);
			// Timestamp.valueOf throws IllegalArgumentException unless the stored text has the
			// yyyy-mm-dd hh:mm:ss form that currentTimestamp writes.
			Timestamp ts = Timestamp.valueOf(c.getString(5));
			result.timestamp = ts.getTime();
			result.roomName = c.getString(6);
		}
		c.close();
		
		return result;
	}
	
	public synchronized EventInfo findEventByType(DeviceInfo deviceInfo, int eventType) {
		EventInfo result = null;
		
		String selection = eventColumns[4] + "=? AND " + eventColumns[1] + "=" + eventType;
		String[] args = new String[] { deviceInfo.location };
		// Up to 3000 rows are fetched, but only the first one is read, which is the newest of that
		// type for the device.
		String orderBy = eventColumns[5] + " DESC LIMIT 3000";
   		Cursor c = db.query("event_table", 
   				eventColumns, selection, args, null, null, orderBy);
		
		c.moveToFirst();
		if (!c.isAfterLast()) {
			result = new EventInfo();
			result.startTime = c.getLong(0);
			result.eventType = c.getInt(1);
			result.status = c.getInt(2);
			result.deadline = c.getInt(3);
			result.title = c.getString(4);
			Timestamp ts = Timestamp.valueOf(c.getString(5));
			result.timestamp = ts.getTime();
			result.roomName = c.getString(6);
		}
		c.close();
		
		return result;
	}
	
	/**
	 * SceneItem.duration carries the scene_id. The scene's device list is rebuilt through
	 * getIotState, dropping ids that no longer resolve.
	 */
	public synchronized SceneItem getScene(long id) {
		SceneItem result = null;
		
   		Cursor c = db.query("scene_table", 
   				sceneColumns, 
   				sceneColumns[0] + "=?",
   				new String[] {String.valueOf(id)}, 
   				null, 
   				null, 
   				null);
		
		c.moveToFirst();
		if (!c.isAfterLast()) {
			result = new SceneItem();
			result.duration = c.getLong(0);
			result.title = c.getString(1);
			String list = c.getString(2);
			for (long deviceId : parseIdList(list)) {
				DeviceInfo t = getIotState(deviceId);
				if (t != null) result.devices.add(t);
			}
		}
		c.close();
		
		return result;
	}
	
	/**
	 * The result is whatever myApplication.getDeviceById returns for the stored iotstate_iotid.
	 * Its online, colorValue and brightness are overwritten with the stored state, and on is
	 * forced to true. target only holds the row while the lookup runs.
	 */
	public synchronized DeviceInfo getIotState(long id) {
		DeviceInfo result = null;
		
		DeviceInfo target = new DeviceInfo();
		target.updateTime = id;

		Cursor c = db.query("iotstate_table", 
   				iotStateColumns, 
   				iotStateColumns[0] + "=?",
   				new String[] {String.valueOf(id)}, 
   				null, 
   				null, 
   				null);
		
		c.moveToFirst();
		if (!c.isAfterLast()) {
			target.createTime = c.getLong(1);
			target.online = c.getInt(2) == 0 ? false : true;
			target.colorValue = c.getInt(3);
			target.brightness = c.getInt(4);
			
			// copy the stored state onto the application's device, if it still exists
			result = myApplication.getInstance().getDeviceById(target.createTime);
			if (result != null) {
				result.updateTime = id;
				result.online = target.online;
				result.colorValue = target.colorValue;
				result.brightness = target.brightness;
				result.on = true;
			}
			
		}
		c.close();
		
		return result;
	}

	/**
	 * rule_id equals the ItemInfo.startTime passed to saveRules, so that value is the lookup key;
	 * returns null if no such rule exists.
	 */
	public synchronized ItemInfo getRule(long id) {
		ItemInfo result = null;
		
   		Cursor c = db.query("rule_table", 
   				ruleColumns, 
   				ruleColumns[0] + "=?",
   				new String[] {String.valueOf(id)}, 
   				null, 
   				null, 
   				null);
		
		c.moveToFirst();
		if (!c.isAfterLast()) {
			result = new ItemInfo();
			populateRule(c, result);
		}
		c.close();
		
		return result;
	}

	/**
	 * Keeps the account's rules for the alarms and geofences that run them on the phone: the rule
	 * table is replaced by rules, each row under the rule's id (startTime), its devices' target
	 * states in iotstate_table and its scenes in scene_table, so that getRule reads them back.
	 */
	public synchronized void saveRules(List<ItemInfo> rules) {
		// All three tables are cleared first, so scene and state rows from earlier saves never
		// linger. Any rule not in rules is gone after this call.
		db.delete("rule_table", null, null);
		db.delete("scene_table", null, null);
		db.delete("iotstate_table", null, null);
		for (ItemInfo rule : rules) {
			ContentValues values = new ContentValues();
			// rule_id is set explicitly from startTime. SQLiteDatabase.insert returns -1 rather
			// than throwing on a key clash, so a second rule with the same startTime is not
			// stored.
			values.put(ruleColumns[0], rule.startTime);
			values.put(ruleColumns[1], rule.title);
			values.put(ruleColumns[2], rule.device.type);
			values.put(ruleColumns[3], rule.device.hour);
			values.put(ruleColumns[4], rule.device.minute);
			values.put(ruleColumns[5], rule.device.latitude);
			values.put(ruleColumns[6], rule.device.longitude);
			String days = "";
			// Writes one character per repeatDays entry; for example, {true, false, true} becomes
			// "101", the form populateRule's length check expects back.
			for (boolean day : rule.device.repeatDays)
				days += day ? "1" : "0";
			values.put(ruleColumns[7], days);
			values.put(ruleColumns[8], rule.device.deviceKind);
			values.put(ruleColumns[9], rule.device.actionType);
			values.put(ruleColumns[10], rule.device.mode);
			values.put(ruleColumns[11], rule.device.timeMillis);
			values.put(ruleColumns[12], rule.device.onState ? 1 : 0);
			String scenes = "";
			for (SceneItem scene : rule.scene.sceneItems) {
				ContentValues row = new ContentValues();
				row.put(sceneColumns[1], scene.title);
				row.put(sceneColumns[2], saveIotStates(scene.devices));
				// The scene's device states are inserted first, so their ids are ready for
				// scene_list. Scene ids are joined with commas and no leading separator, e.g. rows
				// 4 then 5 give "4,5".
				scenes += (scenes.isEmpty() ? "" : ",") + db.insert("scene_table", null, row);
			}
			values.put(ruleColumns[13], scenes);
			values.put(ruleColumns[14], saveIotStates(rule.scene.deviceInfos));
			values.put(ruleColumns[15], rule.enabled ? 1 : 0);
			values.put(ruleColumns[16], rule.scene.modified ? 1 : 0);
			db.insert("rule_table", null, values);
		}
	}

	/**
	 * Stores each device's target state (on, colour, level) as getIotState reads it, and returns
	 * the comma list of the new row ids.
	 */
	private String saveIotStates(List<DeviceInfo> devices) {
		String ids = "";
		for (DeviceInfo device : devices) {
			ContentValues row = new ContentValues();
			row.put(iotStateColumns[1], device.createTime);
			row.put(iotStateColumns[2], device.online ? 1 : 0);
			row.put(iotStateColumns[3], device.colorValue);
			row.put(iotStateColumns[4], device.brightness);
			// An empty device list returns "", which parseIdList reads as no ids. A failed insert
			// adds -1, an id that getIotState finds no row for.
			ids += (ids.isEmpty() ? "" : ",") + db.insert("iotstate_table", null, row);
		}
		return ids;
	}

	/**
	 * Rewrites every column of the row whose ir_id equals code.time and returns how many rows
	 * changed, 0 if none. ir_createtime is reset to now, which moves the record to the front of
	 * getAllIrRecords' order.
	 */
	public synchronized int updateIrRecord(IrCode code) {
		ContentValues values = new ContentValues();
		values.put(irColumns[1], code.code);
		values.put(irColumns[2], code.format);
		values.put(irColumns[3], currentTimestamp());
		
		values.put(irColumns[4], code.device.brand);	// type id
		values.put(irColumns[5], code.device.category);	// type name
		values.put(irColumns[6], code.device.name);	// type location
		
		values.put(irColumns[7], code.pairedDevice.brand);	// brand id
		values.put(irColumns[8], code.pairedDevice.category);	// brand name
		values.put(irColumns[9], code.pairedDevice.name);	// brand location
		
		values.put(irColumns[10], code.name); // model
		values.put(irColumns[11], code.brand);	// machine model
		values.put(irColumns[12], code.category);	// country
		values.put(irColumns[13], code.remark);	// release time
		
   		return db.update("ir_table", values, irColumns[0] + "=?",
   				new String[] {String.valueOf(code.time)});
		
	}

	public synchronized long insertIrRecord(IrCode code) {
		ContentValues values = new ContentValues();
		values.put(irColumns[1], code.code);
		values.put(irColumns[2], code.format);
		values.put(irColumns[3], currentTimestamp());
		
		values.put(irColumns[4], code.device.brand);	// type id
		values.put(irColumns[5], code.device.category);	// type name
		values.put(irColumns[6], code.device.name);	// type location
		
		values.put(irColumns[7], code.pairedDevice.brand);	// brand id
		values.put(irColumns[8], code.pairedDevice.category);	// brand name
		values.put(irColumns[9], code.pairedDevice.name);	// brand location
		
		values.put(irColumns[10], code.name); // model
		values.put(irColumns[11], code.brand);	// machine model
		values.put(irColumns[12], code.category);	// country
		values.put(irColumns[13], code.remark);	// release time
		
		// Returns the new ir_id, or -1 on failure. getAllIrRecords later loads this id into
		// IrCode.time, which update and delete match on.
		return db.insert("ir_table", null, values);
	}
	
	/**
	 * The returned list starts with one placeholder per router from myApplication: code null,
	 * format set to the router type, learned set, lastUsed now. After them come the stored records
	 * whose router type still resolves, newest first by ir_createtime.
	 */
	public synchronized List<IrCode> getAllIrRecords() {
		List<IrCode> recs = new ArrayList<IrCode>();
		Cursor c = db.query("ir_table", irColumns, null, null, null, null, 
				irColumns[3] + " DESC");
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			IrCode ir = new IrCode();
			ir.device = new IrDevice();
			ir.pairedDevice = new IrDevice(); 
			ir.time = c.getLong(0);
			ir.code = c.getString(1);
			ir.format = c.getInt(2);
			Timestamp t = Timestamp.valueOf(c.getString(3));
			ir.lastUsed = t.getTime();
			ir.device.brand = c.getString(4);
			ir.device.category = c.getString(5);
			ir.device.name = c.getString(6);
			ir.pairedDevice.brand = c.getString(7);
			ir.pairedDevice.category = c.getString(8);
			ir.pairedDevice.name = c.getString(9);
			ir.name = c.getString(10);
			ir.brand = c.getString(11);
			ir.category = c.getString(12);
			ir.remark = c.getString(13);
			// don't include those whose router doesn't exist anymore
			if (myApplication.getInstance().getRouterByType(ir.format) != null && 
					myApplication.getInstance().getRouterByType(ir.format) != null) {
				recs.add(ir);
			}
		}
		c.close();
		// add predefined
		List<IrCode> predefined = new ArrayList<IrCode>();
		for (RouterInfo router : myApplication.getInstance().getRouters()) {
			IrCode ir = new IrCode();
			ir.code = null;
			ir.format = router.type;
			ir.lastUsed = Calendar.getInstance().getTimeInMillis();
			ir.learned = true;
			predefined.add(ir);
		}
		if (!recs.isEmpty()) predefined.addAll(recs);
		return predefined;
	}
}
