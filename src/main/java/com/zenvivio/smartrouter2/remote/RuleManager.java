/*
 * Exchanges scenes and automation rules with a remote rule service, sending JSON bodies through
 * the RuleAsync*Task helpers with an HTTP Basic header built once from stored credentials. Scenes
 * and rules are cached in static lists shared by every instance: the load calls fill them, the
 * lookup methods search them, and clearCache empties them. Rules come in three trigger kinds keyed
 * by device.type (0 location, 1 time, 2 event). The extract methods turn server JSON into ItemInfo
 * objects, and the make*Body methods turn them back into request bodies. Load scenes before rules,
 * because scene references inside rule actions are resolved against the cached scene list.
 */
package com.zenvivio.smartrouter2.remote;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.zenvivio.smartrouter2.manager.AlarmRuleReceiver;
import com.zenvivio.smartrouter2.manager.GeofenceTrasitionService;
import com.zenvivio.smartrouter2.manager.LearnedIRService;
import com.zenvivio.smartrouter2.manager.SmartRouterDatabase;
import com.zenvivio.smartrouter2.myApplication;
import com.zenvivio.smartrouter2.topic.ActionInfo;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.topic.SceneInfo;
import com.zenvivio.smartrouter2.topic.SceneItem;
import com.zenvivio.smartrouter2.topic.Schedule;
import com.zenvivio.smartrouter2.topic.TopicEventInfo;
import com.zenvivio.smartrouter2.topic.TopicInfo;
import com.zenvivio.smartrouter2.topic.TopicMessage;
import com.zenvivio.smartrouter2.util.UiUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleManager {
	protected SharedPreferences preferences = null;
	/**
	 * Local store that receives the rule list after each successful network load in loadRules.
	 */
	protected SmartRouterDatabase deviceManager = SmartRouterDatabase.getInstance(myApplication.getInstance());
	private String account;
	private String password;
	/**
	 * Holds "Basic " plus the Base64 of account:password, and every request in this class passes
	 * it to its task.
	 */
	private String authHeader;

	/**
	 * In these callbacks the flag reports whether the request succeeded; the rule and scene
	 * variants always get null as the item from this class, and the list variants get the parsed
	 * list.
	 */
	public interface BoolCallback {
		void onResult(boolean result);
	}

	public interface RuleCallback {
		void onResult(boolean result, ItemInfo rule);
	}

	public interface SceneCallback {
		void onResult(boolean result, SceneItem scene);
	}

	public interface RuleListCallback {
		void onResult(boolean result, List<ItemInfo> rules);
	}

	public interface SceneListCallback {
		void onResult(boolean result, List<SceneItem> scenes);
	}

	/**
	 * Credentials are read only here, so a changed account or password is picked up only by a new
	 * RuleManager; missing preferences become empty strings, and mode 0 is the private file mode.
	 */
	public RuleManager() {
		preferences = myApplication.getInstance().getSharedPreferences("smartrouter2", 0);
		account = preferences.getString("smartrouter2_account", "");
		password = preferences.getString("smartrouter2_password", "");
		String key = account + ":" + password;
		// NO_WRAP keeps the encoded token on one line so the header holds no line break; getBytes
		// uses the platform default charset.
		String token = new String(Base64.encode(key.getBytes(), Base64.NO_WRAP));
		authHeader = "Basic " + token;
	}

	/**
	 * Static, so every RuleManager shares one scene cache: loadScenes replaces it, and
	 * getSceneById and extractActions read it.
	 */
	private static List<SceneItem> scenes = new ArrayList<SceneItem>();

	/**
	 * Sends the id in a DELETE to /scene and reports only the success flag; the cached scene list
	 * is left as it was, so a forced load is needed to drop the scene locally.
	 */
	public void deleteScene(long sceneId, final BoolCallback callback) {
		RuleAsyncDeleteTask deleteTask = new RuleAsyncDeleteTask(webUrl + "/scene", authHeader, new RuleAsyncDeleteTask.Callback() {
            @Override
            public void onResult(boolean result, String body) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
        // The id is quoted, so it travels as a JSON string, e.g. 42 becomes {"sceneId":"42"}.
        String body = String.format("{\"sceneId\":\"%d\"}", sceneId);
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
	}

	/**
	 * Replaces the name and topic list of scene sceneId with a PUT to /scene; here the id goes as
	 * a JSON number, unlike in deleteScene and runScene.
	 */
	public void updateScene(long sceneId, String name, List<String> doTopics, final BoolCallback callback) {
		JSONObject data = new JSONObject();
		JSONArray topics = new JSONArray();
		for (String topic : doTopics) {
			topics.put(topic);
		}
		try {
			data.put("sceneId", sceneId);
			data.put("name", name);
			data.put("action", topics);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        RuleAsyncPutTask getTask = new RuleAsyncPutTask(webUrl + "/scene", authHeader, new RuleAsyncPutTask.Callback() {
            @Override
            public void onResult(boolean result, String body) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
		getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.toString());
	}

	/**
	 * Base address for every endpoint in this class; each request appends its own path.
	 */
	final static private String webUrl = "https://automation.example";

	/**
	 * Without force, a non-empty cache is handed back at once and no request is made; an empty
	 * cache always triggers a load.
	 */
	public void loadScenes(boolean force, final SceneListCallback callback) {
		if (!force && !scenes.isEmpty()) {
			callback.onResult(true, scenes);
			return;
		}
		RuleAsyncGetTask getTask = new RuleAsyncGetTask(webUrl + "/scene", authHeader, new RuleAsyncGetTask.Callback() {
			@Override
			public void onResult(boolean result, String body) {
                List<SceneItem> returnArray = new ArrayList<SceneItem>();
                if(result) {
                    try {
                        JSONObject root = new JSONObject(body);
                        // api_content must be an array of scenes; any other type throws a
                        // ClassCastException, which is caught below and fails the whole load.
                        JSONArray items = (JSONArray) root.get("api_content");
                        if (items != null && items.length() > 0) {
                            for (int i = 0; i < items.length(); i++) {
                                SceneItem info = new SceneItem();
                                JSONObject item = (JSONObject) items.get(i);
                                // Scene fields land in slots as they stand: the server id in
                                // duration, which getSceneById and buildActionArray read back, the
                                // owner email in subtitle and the creation date in deviceId.
                                info.duration = UiUtils.optLong("id", item);
                                info.subtitle = UiUtils.optUtf8String("email", item);
                                try {
                                    // A missing name becomes "n/a", so the title sort below never
                                    // meets a null title from this parse.
                                    info.title = item.getString("sceneName");
                                } catch (Exception e) {
                                    Log.v("RuleManager", "Exception " + e.toString());
                                    info.title = "n/a";
                                }
                                info.deviceId = UiUtils.optUtf8String("createdDate", item);

                                // getJSONArray throws when doTopic is absent, which fails the
                                // whole load rather than just this scene.
                                JSONArray jsonArrayDoTopic = item.getJSONArray("doTopic");
                                if (jsonArrayDoTopic != null && jsonArrayDoTopic.length() > 0) {
                                    for (int j = 0; j < jsonArrayDoTopic.length(); j++) {
                                        String strTopic = jsonArrayDoTopic.getString(j);
                                        TopicInfo topicInfo = new TopicInfo(strTopic);
                                        // findOrLoadDevice gathers devices on this SceneItem, and
                                        // applyState copies the topic's state onto the device, so
                                        // the scene's actions end up in info's device list; topics
                                        // whose device is not found are skipped.
                                        DeviceInfo vInfo = info.findOrLoadDevice(topicInfo.deviceId);
                                        if( vInfo != null ){
                                            topicInfo.applyState(vInfo);
                                        }
                                    }
                                }
                                returnArray.add(info);
                            }
                        }
                    } catch (Exception e) {
                        Log.v("RuleManager", "Exception " + e.toString());
                        // Any parse error marks the whole load as failed, and no partial list is
                        // kept.
                        result = false;
                    }
                }
                // Caching and sorting happen only when a callback was given.
                if (callback != null) {
                    if(result) {
                        // On failure the old cache stays; it is still sorted, but the callback
                        // receives the empty returnArray. On success returnArray becomes the cache
                        // itself, so the caller sees the sorted list.
                        scenes = returnArray;
                    }
                    // Orders by title ignoring case, e.g. "bedroom" before "Kitchen".
                    Collections.sort(scenes, new Comparator() {
                        public int compareTitles(SceneItem elem1, SceneItem elem2) {
                            return elem1.title.compareToIgnoreCase(elem2.title);
                        }

                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareTitles((SceneItem) o1, (SceneItem) o2);
                        }
                    });
                    callback.onResult(result, returnArray);
                }
			}
		});
		getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Asks the server to run the scene now; the outcome is not reported to the caller.
	 */
	public void runScene(long sceneId) {
        RuleAsyncPostTask postTask = new RuleAsyncPostTask(webUrl + "/scene/run", authHeader, new RuleAsyncPostTask.Callback() {
            @Override
            public void onResult(boolean result, String body) {
            }
        });
        String body = String.format("{\"sceneId\":\"%d\"}", sceneId);
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
	}

	/**
	 * Static rule cache shared by all instances; loadRules replaces it, and getRuleByTaskUuid and
	 * getRuleByName search it.
	 */
	private static List<ItemInfo> rules = new ArrayList<ItemInfo>();

	/**
	 * taskId is the rule's task_uuid, which this class keeps in ItemInfo.note; the cached list is
	 * left as it was.
	 */
	public void deleteRule(String taskId, final BoolCallback callback) {
		RuleAsyncDeleteTask deleteTask = new RuleAsyncDeleteTask(webUrl + "/deltask", authHeader, new RuleAsyncDeleteTask.Callback() {
            @Override
            public void onResult(boolean result, String body) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
        String body = String.format("{\"task_uuid\":\"%s\"}", taskId);
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
	}

	/**
	 * Sends rule.enabled as the new state, so the caller sets the flag before calling; nothing
	 * else in the cache changes.
	 */
	public void setRuleEnabled(ItemInfo rule, final BoolCallback callback) {
		JSONObject data = new JSONObject();
		try {
			data.put("task_uuid", rule.note);
			data.put("enable", rule.enabled ? "on" : "off");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        RuleAsyncPutTask putTask = new RuleAsyncPutTask(webUrl + "/switch", authHeader, new RuleAsyncPutTask.Callback() {
            @Override
            public void onResult(boolean result, String body) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
		putTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.toString());
	}

	/**
	 * Chooses the endpoint and body builder from the trigger kind, e.g. type 1 goes to /time with
	 * makeTimeBody. The callback's rule is always null, so in this class the server-side task_uuid
	 * reaches the app only through a later loadRules.
	 */
	public void addRule(final ItemInfo rule, final RuleCallback callback) {
		String url = null;
		String body = null;
		if (rule.device.type == 2) { // event
			url = webUrl + "/event";
			body = makeEventBody(rule);
		} else if (rule.device.type == 0) { // location
			url = webUrl + "/location";
			body = makeLocationBody(rule);
		} else if (rule.device.type == 1) { // time
			url = webUrl + "/time";
			body = makeTimeBody(rule);
		} else {
			Log.e("RuleManager", "addRule: Invalid trigger type");
			if (callback != null) {
				callback.onResult(false, null);
			}
			return;
		}
		// A builder returns null when the router cannot be found or the body cannot be built, and
		// no request is sent then.
		if (body == null) {
			if (callback != null) {
				callback.onResult(false, null);
			}
			return;
		}
        RuleAsyncPostTask postTask = new RuleAsyncPostTask(url, authHeader, new RuleAsyncPostTask.Callback() {
            @Override
            public void onResult(boolean result, String body) {
                if (callback != null) {
                    callback.onResult(result, null);
                }
            }
        });
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
	}

	/**
	 * Builds the same body as addRule, adds the rule's task_uuid from note so the server can tell
	 * which task to replace, and PUTs it to /updateTask.
	 */
	public void updateRule(final ItemInfo rule, final RuleCallback callback) {
		String body = null;
		if (rule.device.type == 2) { // event
			body = makeEventBody(rule);
		} else if (rule.device.type == 0) { // location
			body = makeLocationBody(rule);
		} else if (rule.device.type == 1) { // time
			body = makeTimeBody(rule);
		} else {
			Log.e("RuleManager", "updateRule: Invalid trigger type");
			if (callback != null) {
				callback.onResult(false, null);
			}
			return;
		}
		if ((rule == null) || (body == null) || (rule.note == null)) {
			Log.e("RuleManager", "updateRule: Invalid body!");
			if (callback != null) {
				callback.onResult(false, null);
			}
			return;
		}
		try {
			// The body string is parsed back into JSON only to add task_uuid; a parse failure
			// reports false without sending anything.
			JSONObject data = new JSONObject(body);
			data.put("task_uuid", rule.note);
			body = data.toString();
		} catch (JSONException e) {
			Log.e("RuleManager", "updateRule: Invalid body " + e.toString());
			if (callback != null) {
				callback.onResult(false, null);
			}
			return;
		}
        RuleAsyncPutTask putTask = new RuleAsyncPutTask(webUrl + "/updateTask", authHeader, new RuleAsyncPutTask.Callback() {
            @Override
            public void onResult(boolean result, String body) {
                if (callback != null) {
                    callback.onResult(result, null);
                }
            }
        });
        putTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
	}

	/**
	 * Fetches all tasks, grouped by kind under api_content.event, .location and .time. Each group
	 * is parsed by its extractor, and an item whose router or device is unknown, or whose fields
	 * fail to parse, comes back null and is the only one skipped.
	 */
	public void loadRules(boolean force, final RuleListCallback callback) {
		if (!force && !rules.isEmpty()) {
			callback.onResult(true, rules);
			return;
		}
		RuleAsyncGetTask getTask = new RuleAsyncGetTask(webUrl + "/alltask", authHeader, new RuleAsyncGetTask.Callback() {
            @Override
            public void onResult(boolean result, String body) {
                List<ItemInfo> returnArray = new ArrayList<ItemInfo>();
                if(result) {
                    try {
                        JSONObject root = new JSONObject(body);
                        JSONObject api_content = (JSONObject) root.get("api_content");

                        // get throws if any of the three keys is missing, so the server must send
                        // all three arrays, even empty ones, or the whole load fails.
                        JSONArray events = (JSONArray) api_content.get("event");
                        if (events != null && events.length() > 0) {
                            for (int i = 0; i < events.length(); i++) {
                                JSONObject item = (JSONObject) events.get(i);
                                ItemInfo info = extractEvent(item);
                                if (info != null) {
                                    returnArray.add(info);
                                }
                            }
                        }

                        JSONArray locations = (JSONArray) api_content.get("location");
                        if (locations != null && locations.length() > 0) {
                            for (int i = 0; i < locations.length(); i++) {
                                JSONObject item = (JSONObject) locations.get(i);
                                ItemInfo info = extractLocation(item);
                                if (info != null) {
                                    returnArray.add(info);
                                }
                            }
                        }

                        JSONArray times = (JSONArray) api_content.get("time");
                        if (times != null && times.length() > 0) {
                            for (int i = 0; i < times.length(); i++) {
                                JSONObject item = (JSONObject) times.get(i);
                                ItemInfo info = extractTime(item);
                                if (info != null) {
                                    returnArray.add(info);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.v("RuleManager", "Exception " + e.toString());
                        result = false;
                    }
                }

                if (callback != null) {
                    // On success the new list replaces the cache before being saved; disabled
                    // rules and event rules get no alarm or geofence in the loop below.
                    if(result) {
                        rules = returnArray;
                        // The phone keeps the rules and runs its time and location rules itself too.
                        deviceManager.saveRules(rules);
                        for (ItemInfo rule : rules) {
                            if (rule.enabled && rule.device.type == 1)
                                AlarmRuleReceiver.setAlarm(myApplication.getInstance(), rule);
                            else if (rule.enabled && rule.device.type == 0)
                                GeofenceTrasitionService.addGeofence(myApplication.getInstance(), rule);
                        }
                        // Sorted by title ignoring case after the alarms are set; returnArray is
                        // the same list, so the callback gets it sorted.
                        Collections.sort(rules, new Comparator() {
                            public int compareTitles(ItemInfo elem1, ItemInfo elem2) {
                                return elem1.title.compareToIgnoreCase(elem2.title);
                            }

                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareTitles((ItemInfo) o1, (ItemInfo) o2);
                            }
                        });
                    }
                    // On failure the callback gets an empty list while the previous cache stays.
                    callback.onResult(result, returnArray);
                }
            }
		});
		getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reverses buildActionArray: the notification flag, referenced scenes and single topics of one
	 * action object become a SceneInfo. The two parts are parsed in separate try blocks, so a
	 * missing or broken sceneId part does not stop the single part.
	 */
	private SceneInfo extractActions(JSONObject obj) {
		SceneInfo sceneInfo = new SceneInfo();
		String toRouter = UiUtils.optUtf8String("notification", obj);
		// modified holds whether the notification action is on; buildActionArray adds the
		// notification entry when it is true.
		sceneInfo.modified = toRouter.equalsIgnoreCase("true");
		try {
			// Each entry is itself an array whose first object carries the scene id; ids are
			// looked up in the cached scenes, so a scene not yet loaded is dropped from the rule
			// without notice.
			JSONArray sceneIds = (JSONArray) obj.get("sceneId");
			if (sceneIds != null && sceneIds.length() > 0) {
				for (int n = 0; n < sceneIds.length(); ++n) {
					JSONArray item = (JSONArray) sceneIds.get(n);
					if (item.length() > 0) {
						long sceneId = UiUtils.optLong("id", (JSONObject) item.get(0));
						SceneItem sceneItem = getSceneById(sceneId);
						if (sceneItem != null) {
							sceneInfo.sceneItems.add(sceneItem);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("RuleManager", "ExtractActions  sceneId Exception: " + e.toString());
		}

		try {
			JSONArray singles = (JSONArray) obj.get("single");
            // A scratch SceneItem collects the devices found by findOrLoadDevice, and its device
            // list becomes sceneInfo.deviceInfos.
            SceneItem sceneItem = new SceneItem();
            if (singles != null && singles.length() > 0) {
				for (int n = 0; n < singles.length(); ++n) {
					JSONObject item = (JSONObject) singles.get(n);
					String topic = UiUtils.optUtf8String("topic", item);
                    // Learned IR topics become ActionInfo entries, which buildActionArray turns
                    // back into fire URLs; IR topics that fail to parse are skipped.
                    if(LearnedIRService.isIrTopic(topic)) {
                        ActionInfo actionInfo = LearnedIRService.parseIrCommand(topic);
                        if(actionInfo != null) {
                            sceneInfo.actions.add(actionInfo);
                        }
                    }
                    else {
                        TopicInfo topicInfo = new TopicInfo(topic);
                        DeviceInfo vInfo = sceneItem.findOrLoadDevice(topicInfo.deviceId);
                        if( vInfo != null ){
                            topicInfo.applyState(vInfo);
                        }
                    }
                }
                sceneInfo.deviceInfos = sceneItem.devices;
			}
		} catch (Exception e) {
			Log.e("RuleManager", "ExtractActions  single Exception: " + e.toString());
		}
		return sceneInfo;
	}

	/**
	 * Builds an event rule (type 2) from one server item. It returns null, dropping the rule from
	 * the load, when its router or its trigger device is not known to the app or any field fails
	 * to parse.
	 */
	private ItemInfo extractEvent(JSONObject item) { // event
		ItemInfo info = new ItemInfo();
		info.device = new Schedule();
		info.device.type = 2; // event
		try {
			// Shared task fields land in slots as they stand: the id in startTime, the trigger
			// count in position, the last trigger date in iconUrl, the creation date in extra and
			// task_uuid in note; all three extractors fill them the same way.
			info.startTime = UiUtils.optLong("id", item);
			try {
				info.title = item.getString("taskName");
			} catch (Exception e) {
				Log.v("RuleManager", "Exception " + e.toString());
				info.title = "n/a";
			}
			info.ownerName = UiUtils.optUtf8String("email", item);
			String enabled = UiUtils.optUtf8String("switch", item);
			info.enabled = enabled.equalsIgnoreCase("on");
			int triggerTimes = UiUtils.optInt("triggerTimes", item);
			info.position = triggerTimes;
			String lastTriggerDate = UiUtils.optUtf8String("lastTriggerDate", item);
			info.iconUrl = lastTriggerDate;
			String createdDate = UiUtils.optUtf8String("createdDate", item);
			info.extra = createdDate;
			String routerSid = UiUtils.optUtf8String("routerSid", item);
			// routerSid is matched against the known routers by MAC, and the router's type is kept
			// in device.hour; the make*Body methods map it back with getRouterByType.
			RouterInfo routerInfo = myApplication.getInstance().getRouterByMac(routerSid);
			if (routerInfo == null) {
				Log.e("RuleManager", "SID not found " + routerSid + " " + info.title + " > " + item.toString() + "\n");
				return null;
			}
			info.device.hour = routerInfo.type;
			String taskUuid = UiUtils.optUtf8String("task_uuid", item);
			info.note = taskUuid;
			String ifTopic = UiUtils.optUtf8String("ifTopic", item);
			String ifMsg = UiUtils.optUtf8String("ifMsg", item);
			// The trigger topic and message yield the device id and the active state; onState
			// takes that flag, and the device's createTime is kept in timeMillis.
			TopicEventInfo event = new TopicEventInfo(ifTopic, ifMsg);
			DeviceInfo device = myApplication.getInstance().getDeviceByZbId(event.deviceId);
			if (device == null) {
                return null;
			}
			info.device.timeMillis = device.createTime;
			info.device.onState = event.isActive();

			info.scene = extractActions((JSONObject) item.get("action"));
		} catch (Exception e) {
			Log.e("RuleManager", "ExtractEvent " + e.toString());
			info = null;
		}
		return info;
	}

	/**
	 * Builds a location rule (type 0) from the item's coordinates and alert distance. alertMode
	 * "in" is stored as minute 0 and "out" as minute 1, the same codes makeLocationBody writes
	 * back.
	 */
	private ItemInfo extractLocation(JSONObject item) { // location
		ItemInfo info = new ItemInfo();
		info.device = new Schedule();
		info.device.type = 0; // location
		try {
			info.startTime = UiUtils.optLong("id", item);
			try {
				info.title = item.getString("taskName");
			} catch (Exception e) {
				Log.v("RuleManager", "Exception " + e.toString());
				info.title = "n/a";
			}
			info.ownerName = UiUtils.optUtf8String("email", item);
			String enabled = UiUtils.optUtf8String("switch", item);
			info.enabled = enabled.equalsIgnoreCase("on");
			int triggerTimes = UiUtils.optInt("triggerTimes", item);
			info.position = triggerTimes;
			String lastTriggerDate = UiUtils.optUtf8String("lastTriggerDate", item);
			info.iconUrl = lastTriggerDate;
			String createdDate = UiUtils.optUtf8String("createdDate", item);
			info.extra = createdDate;
			String routerSid = UiUtils.optUtf8String("routerSid", item);
			RouterInfo routerInfo = myApplication.getInstance().getRouterByMac(routerSid);
			if (routerInfo == null) {
				Log.e("RuleManager", "SID not found " + item.toString());
				return null;
			}
			info.device.hour = routerInfo.type;
			String taskUuid = UiUtils.optUtf8String("task_uuid", item);
			info.note = taskUuid;

			info.device.latitude = UiUtils.optDouble("host_latitude", item);
			info.device.longitude = UiUtils.optDouble("host_longitude", item);
			// getDouble throws when alertDistance is missing or not numeric, which drops the rule.
			// The distance is kept as a float in luxThreshold, e.g. 150.5 stays 150.5 here.
			info.device.luxThreshold = BigDecimal.valueOf(item.getDouble("alertDistance")).floatValue();

			String alertMode = UiUtils.optUtf8String("alertMode", item);
			// Any other mode leaves minute unchanged.
			if (alertMode.equalsIgnoreCase("out")) {
				info.device.minute = 1;
			} else if (alertMode.equalsIgnoreCase("in")) {
				info.device.minute = 0;
			}
			info.scene = extractActions((JSONObject) item.get("action"));
		} catch (Exception e) {
			Log.e("RuleManager", "ExtractLocation " + e.toString());
			info = null;
		}
		return info;
	}

	/**
	 * Builds a time rule (type 1). The UTC crontab from the server gives the local hour in
	 * actionType, the local minute in mode and the repeat days moved to the local week; the
	 * next-run text goes in device.name.
	 */
	private ItemInfo extractTime(JSONObject item) { // time
		ItemInfo info = new ItemInfo();
		info.device = new Schedule();
		info.device.type = 1; // time
		try {
			info.startTime = UiUtils.optLong("id", item);
			try {
				info.title = item.getString("taskName");
			} catch (Exception e) {
				Log.v("RuleManager", "Exception " + e.toString());
				info.title = "n/a";
			}
			info.ownerName = UiUtils.optUtf8String("email", item);
			String enabled = UiUtils.optUtf8String("switch", item);
			info.enabled = enabled.equalsIgnoreCase("on");
			int triggerTimes = UiUtils.optInt("triggerTimes", item);
			info.position = triggerTimes;
			String lastTriggerDate = UiUtils.optUtf8String("lastTriggerDate", item);
			info.iconUrl = lastTriggerDate;
			String createdDate = UiUtils.optUtf8String("createdDate", item);
			info.extra = createdDate;
			String routerSid = UiUtils.optUtf8String("routerSid", item);
			RouterInfo routerInfo = myApplication.getInstance().getRouterByMac(routerSid);
			if (routerInfo == null) {
				Log.e("RuleManager", "SID not found " + item.toString());
				return null;
			}
			info.device.hour = routerInfo.type;
			String taskUuid = UiUtils.optUtf8String("task_uuid", item);
			info.note = taskUuid;
			String nextRun = UiUtils.optUtf8String("nextRunDate", item);
			info.device.name = nextRun;
			String crontabUtc = UiUtils.optUtf8String("crontab_of_UTC", item);
			crontabUtc = crontabUtc.trim();
			// Fields are split on single spaces, so field 0 is the minute, field 1 the hour and
			// field 4 the days; fewer than five fields throws and the rule is dropped.
			String[] crontabFields = crontabUtc.split(" ");
			// crontab time is in UTC; convert it to the local time, and its days with it
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Hour and minute are set on today's UTC date, so the conversion uses today's offset.
			calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(crontabFields[1]));
			calendar.set(Calendar.MINUTE, Integer.valueOf(crontabFields[0]));
			Calendar localinfo = Calendar.getInstance();
			localinfo.setTimeInMillis(calendar.getTimeInMillis());
			info.device.actionType = localinfo.get(Calendar.HOUR_OF_DAY);
			info.device.mode = localinfo.get(Calendar.MINUTE);
			// shift is the local weekday minus the UTC weekday for the same instant. E.g. 23:30
			// UTC Monday in UTC+2 is 01:30 local Tuesday, so shift is 3-2 = 1 and day 1 becomes 2.
			// Across the week edge, Saturday to Sunday gives 1-7 = -6, and (day-6+7)%7 is still a
			// move of one day forward.
			int shift = localinfo.get(Calendar.DAY_OF_WEEK) - calendar.get(Calendar.DAY_OF_WEEK);
			String repeatDays = crontabFields[4];
			repeatDays = repeatDays.trim();
			String[] repeatFields = repeatDays.split(",");
			// Each day is an index into repeatDays (0 Monday), moved to the local day. A day of "*"
			// throws, and the whole rule is dropped.
			for (String repeat : repeatFields) {
				int day = Integer.valueOf(repeat);
				// Adding 7 keeps the index non-negative when shift is -1, e.g. day 0 gives
				// (0-1+7)%7 = 6.
				info.device.repeatDays[(day + shift + 7) % 7] = true;
			}
			info.scene = extractActions((JSONObject) item.get("action"));
		} catch (Exception e) {
			Log.e("RuleManager", "ExtractTime " + e.toString());
			info = null;
		}
		return info;
	}

	/**
	 * Builds a request's action list in a fixed order: a notification entry with the account email
	 * when modified is set, one single entry per device topic, one per IR action as a fire URL,
	 * then one scene entry per referenced scene. extractActions reads the same shape back.
	 */
	private JSONArray buildActionArray(SceneInfo sceneInfo) throws JSONException {
		JSONArray actions = new JSONArray();

		if (sceneInfo.modified) {
			JSONObject data = new JSONObject();
			data.put("tag", "notification");
			data.put("email", account);
			actions.put(data);
		}

        // buildActionList works from a SceneItem's devices, so a scratch one is filled with the
        // rule's devices to reuse it.
        SceneItem sceneItem = new SceneItem();
		sceneItem.devices = sceneInfo.deviceInfos;
        List<String> topics = sceneItem.buildActionList();
		for( String topic : topics ){
			JSONObject data = new JSONObject();
			data.put("tag", "single");
			data.put("topic", topic);
			data.put("msg", "android task action");
			actions.put(data);
		}


		for( ActionInfo action : sceneInfo.actions ){
            String url = LearnedIRService.buildFireUrl(action.key, action);
            JSONObject data = new JSONObject();
            data.put("tag", "single");
            data.put("topic", url);
            data.put("msg", "android task action");
            actions.put(data);
        }

		for( SceneItem info : sceneInfo.sceneItems ){
			JSONObject data = new JSONObject();
			data.put("tag", "scene");
			// The scene's server id, which loadScenes keeps in duration.
			data.put("sceneId", info.duration);
			actions.put(data);
		}
		return actions;
	}

	/**
	 * Linear search of the cached scenes by server id; returns null when scenes are not loaded or
	 * the id is unknown.
	 */
	public SceneItem getSceneById(long id) {
		for (SceneItem info : scenes) {
			if (info.duration == id) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Matches the task_uuid held in note, ignoring case; the first match wins, and null means no
	 * cached rule has that id.
	 */
	public ItemInfo getRuleByTaskUuid(String taskUuid) {
		for (ItemInfo info : rules) {
			if (info.note.equalsIgnoreCase(taskUuid)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive title match against the cache; with duplicate titles the first in
	 * sorted order is returned.
	 */
	public ItemInfo getRuleByName(String title) {
		for (ItemInfo info : rules) {
			if (info.title.equals(title)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Empties both shared caches, so the next load call goes to the server even without force.
	 */
	public static void clearCache() {
		scenes.clear();
		rules.clear();
	}

	/**
	 * Returns the JSON body for a time rule, or null when its router is unknown or building fails.
	 */
	private String makeTimeBody(ItemInfo rule) {
		String body = null;
		JSONObject data = new JSONObject();
		try {
			RouterInfo routerInfo = myApplication.getInstance().getRouterByType(rule.device.hour);
			if (routerInfo == null) {
				Log.e("RuleManager", "Can't  makeTimeBody,invalid Router id: " + rule.title);
				return null;
			}
			data.put("routerSid", routerInfo.mac);
			data.put("objName", rule.title);

			JSONObject trigger = new JSONObject();
			// local time converted to the UTC time used by the crontab; the days move with it
			// when it falls on the day before or after in UTC
			Calendar calendar = Calendar.getInstance();
			// E.g. local 01:30 on a Tuesday in UTC+2 is 23:30 Monday UTC, so shift is 2-3 = -1 and
			// each chosen day n is sent as (n-1+7)%7.
			calendar.set(Calendar.HOUR_OF_DAY, rule.device.actionType);
			calendar.set(Calendar.MINUTE, rule.device.mode);
			Calendar gmtValue = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			gmtValue.setTimeInMillis(calendar.getTimeInMillis());
			int shift = gmtValue.get(Calendar.DAY_OF_WEEK) - calendar.get(Calendar.DAY_OF_WEEK);
			String repeatDays = "";
			for (int n = 0; n < rule.device.repeatDays.length; ++n) {
				if (rule.device.repeatDays[n]) {
					if (!repeatDays.isEmpty()) {
						repeatDays += ",";
					}
					repeatDays += (n + shift + 7) % 7;
				}
			}
			// Minute comes before hour, and day-of-month and month are wildcards; for 07:30 with
			// no offset and days 0 and 2 set this gives "30 7 * * 0,2". With no day selected the
			// last field is empty.
			trigger.put("crontab_of_UTC", String.format("%d %d * * %s", gmtValue.get(Calendar.MINUTE), gmtValue.get(Calendar.HOUR_OF_DAY), repeatDays));

			data.put("objTrigger", trigger);

			JSONArray actions = buildActionArray(rule.scene);

			data.put("objAction", actions);

			body = data.toString();
		} catch (Exception e) {
			Log.e("RuleManager", "makeTimeBody Exception: " + e.toString());
			body = null;
		}
		return body;
	}

	/**
	 * Returns the JSON body for a location rule, or null when the router is unknown, minute is
	 * neither 0 nor 1, or building fails.
	 */
	private String makeLocationBody(ItemInfo rule) {
		String body = null;
		JSONObject data = new JSONObject();
		try {
			RouterInfo routerInfo = myApplication.getInstance().getRouterByType(rule.device.hour);
			if (routerInfo == null) {
				Log.e("RuleManager", "Can't  makeLocationBody,invalid Router id: " + rule.title);
				return null;
			}
			data.put("routerSid", routerInfo.mac);
			data.put("objName", rule.title);

			JSONObject trigger = new JSONObject();
			trigger.put("hostName", routerInfo.password);
			trigger.put("host_latitude", String.valueOf(rule.device.latitude));
			trigger.put("host_longitude", String.valueOf(rule.device.longitude));
			// Coordinates go as strings, and the distance is truncated to a whole number, e.g.
			// 150.7 is sent as "150".
			trigger.put("alertDistance", String.valueOf((int)rule.device.luxThreshold));
			if (rule.device.minute == 0) {
				trigger.put("alertMode", "in");
			} else if (rule.device.minute == 1) {
				trigger.put("alertMode", "out");
			} else {
				Log.e("RuleManager", "Can't  makeLocationBody,location_type: " + rule.title);
				return null;
			}
			data.put("objTrigger", trigger);

			JSONArray actions = buildActionArray(rule.scene);

			data.put("objAction", actions);

			body = data.toString();
		} catch (Exception e) {
			Log.e("RuleManager", "makeLocationBody Exception: " + e.toString());
		}
		return body;
	}

	/**
	 * Returns the JSON body for an event rule, or null when the router is unknown, no trigger
	 * message can be built from device, or building fails.
	 */
	private String makeEventBody(ItemInfo rule) {
		String body = null;
		JSONObject data = new JSONObject();
		try {
			RouterInfo routerInfo = myApplication.getInstance().getRouterByType(rule.device.hour);
			if (routerInfo == null) {
				Log.e("RuleManager", "Can't  makeEventBody,invalid Router id: " + rule.title);
				return null;
			}
			data.put("routerSid", routerInfo.mac);
			data.put("objName", rule.title);

			JSONObject trigger = new JSONObject();

			TopicMessage event = TopicEventInfo.buildMessage(rule.device);
			if (event == null) {
				Log.e("RuleManager", "Can't  makeEventBody: " + rule.title);
				return null;
			}

			// The payload is parsed so that ifMsg is sent as a nested JSON object, not a string; a
			// payload that is not a JSON object throws and yields null.
			JSONObject ifMsg = new JSONObject(event.payload);

			trigger.put("ifTopic", event.path);
			trigger.put("ifMsg", ifMsg);
			data.put("objTrigger", trigger);

			JSONArray actions = buildActionArray(rule.scene);

			data.put("objAction", actions);

			body = data.toString();
		} catch (Exception e) {
			Log.e("RuleManager", "makeEventBody Exception: " + e.toString());
		}
		return body;
	}

	/**
	 * Posts the phone's coordinates as strings to /location/client; the reply lists location tasks
	 * with their distance and trigger status.
	 */
	public void reportClientLocation(Location location) {
		JSONObject data = new JSONObject();
		JSONArray actions = new JSONArray();
		try {
			data.put("client_latitude", String.valueOf(location.getLatitude()));
			data.put("client_longitude", String.valueOf(location.getLongitude()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        RuleAsyncPostTask postTask = new RuleAsyncPostTask(webUrl + "/location/client", authHeader, new RuleAsyncPostTask.Callback() {
            @Override
            public void onResult(boolean result, String body) {
                if(result) {
                    try {
                        JSONObject root = new JSONObject(body);
                        JSONArray items = root.getJSONArray("api_content");
                        if (items != null && items.length() > 0) {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject value = (JSONObject) items.get(i);
                                String task_id = UiUtils.optUtf8String("task_uuid", value);
                                String name = UiUtils.optUtf8String("task_name", value);
                                String type = UiUtils.optUtf8String("alertMode", value);
                                String dist = UiUtils.optUtf8String("alertDistance", value);
                                String curdist = UiUtils.optUtf8String("currentDiff", value);
                                String scope = UiUtils.optUtf8String("inTriggerScope", value);
                                boolean triggered = UiUtils.hasStringValue("nowTrigger", value, "true");
                            }
                        }
                    } catch (JSONException e) {
                        Log.v("RuleManager", "Exception " + e.toString() + " " + body);
                    }
                }
            }
        });
		postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.toString());
	}

	/**
	 * Creates a scene from a name and topic list with a POST to /scene. The callback's scene is
	 * always null and the cache is not updated, so loadScenes with force brings the new scene in.
	 */
	public void addScene(String title, List<String> doTopics, final SceneCallback callback) {
		JSONObject data = new JSONObject();
		JSONArray topics = new JSONArray();
		for (String topic : doTopics) {
			topics.put(topic);
		}
		try {
			data.put("name", title);
			data.put("action", topics);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        RuleAsyncPostTask postTask = new RuleAsyncPostTask(webUrl + "/scene", authHeader, new RuleAsyncPostTask.Callback() {
            @Override
            public void onResult(boolean result, String body) {
                if (callback != null) {
                    callback.onResult(result, null);
                }
            }
        });
		postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.toString());
	}
}
