/*
 * Shows paired IoT devices in a RecyclerView, one row per device, and lets each row open a control
 * panel whose layout depends on device.state. The constructor filters devices by the router in
 * group, stamps each one with its latest event time from SmartRouterDatabase and sorts them, so
 * rows with the same routerIndex sit together under one header. Tapping a row's open icon runs
 * toggleExpand, which keeps at most one row open and inflates the matching bind*View panel into
 * that row. Panel controls either send commands to MQTTService through startService intents or, in
 * edit mode, only change the DeviceInfo in memory. Rename and remove first get a session token
 * from AccountManager and then call IotManager, with showBusy covering the wait.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.AccountManager;
import com.zenvivio.smartrouter2.manager.IotManager;
import com.zenvivio.smartrouter2.manager.MQTTService;
import com.zenvivio.smartrouter2.manager.SmartRouterDatabase;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.EventInfo;
import com.zenvivio.smartrouter2.topic.GridCell;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.topic.TopicDetails;
import com.zenvivio.smartrouter2.util.UiUtils;
import com.zenvivio.widget.ColorPicker;
import com.zenvivio.widget.GradientView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class IotListAdapter extends RecyclerView.Adapter {
    /**
     * Bottom sheet currently shown by showMoreMenu on phones. dismissSheet checks it, so a second
     * request while it is open closes it instead of stacking another sheet.
     */
    private BottomSheetDialog sheetDialog;

    private Activity activity;
    /**
     * Rows in display order. When sortDevices runs (more than two devices), this becomes the new
     * list it builds; otherwise it is either the caller's list or the filtered copy made in the
     * constructor.
     */
    private List<DeviceInfo> devices = null;
    /**
     * When non-null with type >= 0, only devices whose routerIndex equals group.type are kept, and
     * bindHolder draws no section headers.
     */
    private RouterInfo group = null;
    /**
     * In edit mode each row shows a checkbox bound to DeviceInfo.on, the more button is hidden,
     * and panel controls change only the DeviceInfo in memory without sending MQTT commands.
     */
    private boolean editMode = false;
    private MQTTService mqttService;
    /**
     * Adapter position of the row whose panel is open, or -1 when none is open. toggleExpand reads
     * it to close the previous row before opening another one.
     */
    private int expandedPosition = -1;
    private Handler uiHandler = new Handler();
    /**
     * Single progress dialog shared by every busy phase. showBusy(true) creates it lazily and
     * showBusy(false) dismisses it and sets it back to null.
     */
    private com.afollestad.materialdialogs.MaterialDialog busyDialog = null;
    /**
     * Sort key from preferences. The value 1 orders by state, 2 orders by the most recent event
     * first, and any other value orders by model name ignoring case.
     */
    private int sortMode;

    /**
     * Binding made by connectAndSend. The unpair callback unbinds it and clears the field.
     */
    private ServiceConnection serviceConnection;
    /**
     * Per-instance handler on workerThread's looper. It receives the debounced colour messages
     * queued by the dimmer panel's listeners.
     */
    private Handler workerHandler;
    /**
     * Static, so the thread is created by the first adapter and every later adapter reuses its
     * looper for its own workerHandler.
     */
    private static HandlerThread workerThread;

    /**
     * These six parallel arrays have eight entries and are indexed by device.state. toggleExpand
     * maps states 0 to 7 to the door, lamp (1 and 2), motion, outlet, leak (5 and 7) and siren
     * panels. A state outside 0..7 makes bindHolder throw ArrayIndexOutOfBoundsException when it
     * picks the icon or label.
     */
    public static int[] iconsOn = {R.drawable.ic_door, R.drawable.ic_desk_lamps_on, R.drawable.ic_desk_lamps_on, R.drawable.ic_motion_sensor, R.drawable.ic_power_outlet, R.drawable.ic_leak_sensor, R.drawable.ic_siren, R.drawable.ic_heat};
    public static int[] iconsOff = {R.drawable.ic_door, R.drawable.ic_desk_lamps_off, R.drawable.ic_desk_lamps_off, R.drawable.ic_motion_sensor, R.drawable.ic_power_outlet, R.drawable.ic_leak_sensor, R.drawable.ic_siren, R.drawable.ic_heat};
    /**
     * Row status strings: an entry from onLabels when device.online is true, otherwise the entry
     * from offLabels at the same index.
     */
    public static int[] onLabels = {R.string.iot_list_ind_open, R.string.iot_list_ind_on, R.string.iot_list_ind_on, R.string.event_motion_sensor_motion, R.string.iot_list_ind_on, R.string.iot_list_ind_active, R.string.iot_list_ind_on, R.string.iot_list_ind_active};
    public static int[] offLabels = {R.string.iot_list_ind_close, R.string.iot_list_ind_off, R.string.iot_list_ind_off, R.string.event_motion_sensor_nomotion, R.string.iot_list_ind_off, R.string.iot_list_ind_inactive, R.string.iot_list_ind_off, R.string.iot_list_ind_inactive};
    /**
     * Same indexing as onLabels and offLabels, but for index 5 these read as wet/dry and for index
     * 6 as siren start/stop.
     */
    public static int[] alertOnLabels = {R.string.iot_list_ind_open, R.string.iot_list_ind_on, R.string.iot_list_ind_on, R.string.event_motion_sensor_motion, R.string.iot_list_ind_on, R.string.iot_flood_wet, R.string.siren_start, R.string.iot_list_ind_on};
    public static int[] alertOffLabels = {R.string.iot_list_ind_close, R.string.iot_list_ind_off, R.string.iot_list_ind_off, R.string.event_motion_sensor_nomotion, R.string.iot_list_ind_off, R.string.iot_flood_dry, R.string.siren_stop, R.string.iot_list_ind_off};

    /**
     * Receives row clicks, panel-open notices and changes to checks or to the list. It may be
     * null, and every call site checks for that.
     */
    private DeviceListener listener;

    /**
     * A null group, or one with a negative type, shows every device and keeps the caller's list
     * object. In that case the in-place sort inside sortDevices also reorders the caller's list
     * before the field is replaced.
     */
    public IotListAdapter(Activity activity, List<DeviceInfo> devices, RouterInfo group) {
        this.activity = activity;
        this.group = group;
        if (this.group == null || this.group.type < 0) {
            this.devices = devices;
        } else {
            this.devices = new ArrayList<>();
            for (DeviceInfo dev : devices) {
                if (this.group.type == dev.routerIndex) {
                    this.devices.add(dev);
                }
            }
        }

        // fillLastActiveTimes must run before sortDevices, because sort mode 2 compares the
        // lastSeen values it writes.
        sortMode = activity.getSharedPreferences("smartrouter2", Context.MODE_PRIVATE).getInt("smartrouter2_sort", 0);
        fillLastActiveTimes();
        Log.v("IOTListAdpater", "Sort by " + sortMode);
        if (this.devices != null)
            sortDevices();

        // The thread is started once and never replaced, so adapters created later skip this block
        // and only build a new handler on the existing looper.
        if (workerThread == null) {
            workerThread = new HandlerThread("IOTThread");
            workerThread.start();
        }
        // Color changes are sent from a background thread
        workerHandler = new Handler(workerThread.getLooper())   {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // Message what 0 carries the DeviceInfo itself. The intent therefore takes the
                // colorValue the device holds when the message is handled, which is the latest
                // value after a burst of changes.
                switch (message.what) {
                    case 0:
                        DeviceInfo dev = (DeviceInfo)message.obj;
                        Intent i = new Intent(IotListAdapter.this.activity, MQTTService.class);
                        i.putExtra("cmd", "cmd_color");
                        i.putExtra("iot", dev);
                        activity.startService(i);
                        break;
                }
            }
        };
    }

    /**
     * Returns true only when it actually closed a visible sheet. showMoreMenu uses that result to
     * treat a repeated tap as "close".
     */
    private boolean dismissSheet() {
        if (sheetDialog != null && sheetDialog.isShowing()) {
            sheetDialog.dismiss();
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return devices == null ? 0 : devices.size();
    }

    /**
     * Every row is rebound because checkbox visibility, header colour and the more button are all
     * decided from editMode at bind time.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    /**
     * Returns copies of the devices whose on flag is set, so callers can change them without
     * touching the rows. A device whose copy throws CloneNotSupportedException is left out after
     * its stack trace is printed. A null list gives an empty result.
     */
    public List<DeviceInfo> getCheckedDevices() {
        List<DeviceInfo> rv = new ArrayList<>();
        if (this.devices != null) {
            for (DeviceInfo r : devices) {
                if (r.on) {
                    try {
                        rv.add(r.copy());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return rv;
    }

    /**
     * Writes the flag to every device and rebinds, so the visible checkboxes match. The checkbox
     * listeners are detached during bind, so this does not trigger onChanged.
     */
    public void setAllChecked(boolean checked) {
        if (this.devices != null) {
            for (DeviceInfo r : devices) {
                r.on = checked;
            }
        }
        notifyDataSetChanged();
    }

    public DeviceListener getListener() {
        return listener;
    }

    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    /**
     * onChanged fires after a checkbox toggles or after a remote rename or removal finishes.
     * onItemClick fires from a tap on the row view. onItemMore fires only after a row's panel has
     * been opened.
     */
    public interface DeviceListener {
        void onChanged();
        void onItemClick(ItemHolder holder, int position);
        void onItemMore(ItemHolder holder, int position);
    }

    /**
     * A null or empty list gives null. For a non-empty list, an index out of range still throws
     * from get.
     */
    public DeviceInfo getDevice(int i) {
        return (devices == null || devices.isEmpty()) ? null : devices.get(i);
    }

    /**
     * The device is refreshed through the application, and then c is called with the same index.
     * The entry itself stays in devices.
     */
    public void deleteDevice(int i) {
        myApplication.getInstance().refreshDevice(devices.get(i));
        c(i);
    }

    /**
     * dev.locked is the open flag: true means the panel is shown and the open icon is ic_close.
     * Calling this again on the same row closes it.
     */
    public void toggleExpand(DeviceInfo dev, ItemHolder holder, int position) {
        // The size check skips a stale position that no longer exists after rows were removed.
        // Only a different row is closed here; the current row is handled by the flip below.
        if (expandedPosition >= 0 && expandedPosition != position && expandedPosition < devices.size()) {
            devices.get(expandedPosition).locked = false;
            // The earlier row's c call is posted to uiHandler, so it runs after this method has
            // finished changing the current holder.
            final int p = expandedPosition;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    c(p);
                }
            });
            expandedPosition = -1;
        }
        dev.locked = !dev.locked;
        holder.openImage.setImageResource(dev.locked ? R.drawable.ic_close : R.drawable.ic_open);
        // Computed before the panel is built: only the last row shows dividerLast when open.
        boolean last = position == (getItemCount() - 1);
        // Old panel views are removed first, so both opening and closing start from an empty
        // container.
        holder.controlLayout.removeAllViews();
        if (!dev.locked) {
            holder.className.setBackgroundResource(R.drawable.btn_routerlist);
            holder.divider.setVisibility(View.VISIBLE);
            holder.dividerLast.setVisibility(View.GONE);
        } else {
            expandedPosition = position;
            holder.className.setBackgroundColor(ContextCompat.getColor(activity, R.color.black_text40));
            holder.divider.setVisibility(View.INVISIBLE);
            holder.dividerLast.setVisibility(last ? View.VISIBLE : View.GONE);
            // The device is refreshed through the application before its panel reads fields such
            // as online, brightness and colorValue.
            myApplication.getInstance().refreshDevice(dev);
            // The panel is chosen by state: 0 door, 1 and 2 dimmer, 3 motion, 4 outlet, 5 and 7
            // leak, 6 siren.
            switch (dev.state) {
                case 0:
                    bindDoorView(dev, holder.controlLayout);
                    break;
                case 1:
                case 2:
                    bindDimmerView(dev, holder.controlLayout, holder);
                    break;
                case 3:
                    bindMotionView(dev, holder.controlLayout);
                    break;
                case 4:
                    bindPowerView(dev, holder.controlLayout, holder);
                    break;
                case 5:
                case 7:
                    bindLeakView(dev, holder.controlLayout);
                    break;
                case 6:
                    bindSirenView(dev, holder.controlLayout);
                    break;
                // A state without a panel cannot stay open. locked goes back to false and the row
                // gets its closed background and open icon again.
                default:
                    dev.locked = false;
                    holder.className.setBackgroundResource(R.drawable.btn_routerlist);
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.openImage.setImageResource(dev.locked ? R.drawable.ic_close : R.drawable.ic_open);
                    break;
            }
            // The listener is told only when a panel opens, never when one closes.
            IotListAdapter.DeviceListener listener = holder.adapter.getListener();
            if (null != listener) {
                listener.onItemMore(holder, position);
            }
        }
    }

    /**
     * Removal runs on two parallel paths. removeDeviceRemote deletes the device through
     * IotManager, while the service binding below asks MQTTService to unpair it. The device's
     * local events are deleted from the database straight away, before either path finishes.
     */
    private void connectAndSend(DeviceInfo dev, com.afollestad.materialdialogs.MaterialDialog dialog) {
        showBusy(true);
        removeDeviceRemote(dev, dialog);
        SmartRouterDatabase db = SmartRouterDatabase.getInstance(activity);
        db.deleteEventsByDevice(dev);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                MQTTService.LocalBinder binder = (MQTTService.LocalBinder) service;
                mqttService = binder.getService();
                mqttService.unpairDevice(dev, new MQTTService.PairCallback() {
                    @Override
                    public void onPaired(boolean ok, DeviceInfo dev) {
                        activity.unbindService(serviceConnection);
                        serviceConnection = null;
                    }
                });
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mqttService = null;
            }
        };
        Intent intent = new Intent(activity, MQTTService.class);
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The new name goes into a copy that is sent to the server. The row's own device is renamed at
     * once, so the list shows the new name before the server replies.
     */
    private void showRenameDialog(DeviceInfo device) {
        try {
            final DeviceInfo copy = device.copy();
            // Only the positive callback acts. The other three callbacks are empty, so those
            // buttons just close the dialog.
            com.afollestad.materialdialogs.MaterialDialog dialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity).a(R.string.dialog_rename_title).theme(com.afollestad.materialdialogs.Theme.LIGHT).customView(R.layout.dialog_rename, true).d(android.R.string.ok).e(android.R.string.cancel).a(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction target) {
                    boolean modelNameSpecial = false;
                    EditText newname = (EditText) dialog.h().findViewById(R.id.newname);
                    copy.modelName = newname.getEditableText().toString();
                    device.modelName = copy.modelName;  // For local update
                    notifyDataSetChanged();
                    // If the name contains any of these nine characters, an alert is shown and
                    // updateDeviceRemote is not called.
                    final String[] special = { "/", "\\", ":", "*", "?", "\"", "<", ">", "|" };
                    for (int i = 0; i < special.length; i++) {
                        if (copy.modelName.indexOf(special[i]) != -1) {
                            modelNameSpecial = true;
                            break;
                        }
                    }
                    if (modelNameSpecial) {
                        UiUtils.showAlert(activity.getString(R.string.dialog_rename_title), activity.getString(R.string.special_character), activity);
                    } else {
                        updateDeviceRemote(copy, dialog);
                    }
                }
            }).c(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction target) {
                }
            }).b(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction target) {
                }
            }).d(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction target) {
                }
            }).b();

            final View viewYes = dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE);
            final EditText newname = (EditText) dialog.h().findViewById(R.id.newname);
            // setText runs before the TextWatcher is added, so filling in the old name does not
            // enable OK.
            newname.setText(device.modelName);
            TextView title = (TextView) dialog.h().findViewById(android.support.v4.R.id.title);
            title.setText(R.string.iotdevice_rename_title);
            newname.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // OK is enabled only while the trimmed text is not empty. For example, "  "
                    // keeps it disabled, and "Lamp " enables it.
                    viewYes.setEnabled(s.toString().trim().length() > 0);
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The keyboard is hidden on every dismiss, whichever button closed the dialog.
                    UiUtils.hideKeyboard(activity);
                }
            });
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Log.v("IOTListAdpater", "onShow ");
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The soft keyboard is requested only once the dialog window is shown, since
                    // newname can take input only after that.
                    imm.showSoftInput(newname, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            dialog.show();
            // OK is disabled after show, so it stays off until the user edits the text. An
            // unchanged name cannot be sent without typing.
            viewYes.setEnabled(false);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored account and password (empty strings when absent) are used to get a session token.
     * If that fails, only the busy dialog is hidden. On success the delete runs, and then the
     * whole device list is reloaded through the application before this row is removed, whatever
     * the delete reported.
     */
    private void removeDeviceRemote(DeviceInfo device, final com.afollestad.materialdialogs.MaterialDialog dialog) {
        SharedPreferences in = activity.getSharedPreferences("smartrouter2", Context.MODE_PRIVATE);
        String signIn = in.getString("smartrouter2_account", "");
        String signInPass = in.getString("smartrouter2_password", "");
        final TopicDetails details = new TopicDetails();
        details.label = signInPass;
        details.key = signIn;
        AccountManager.getInstance().getSessionToken(details, new AccountManager.SessionTokenCallback() {
            @Override
            public void onResult(boolean ok, String token) {
                if (ok) {
                    showBusy(true);
                    IotManager.getInstance().deleteDevice(details.key, AccountManager.clientKey, token, device, new IotManager.StatusCallback() {
                        @Override
                        public void onResult(boolean ok, String message) {
                            myApplication.getInstance().loadDevices(new myApplication.LoadCallback() {
                                @Override
                                public void onLoaded(boolean ok) {
                                    showBusy(false);
                                    // remove(device) finds the entry with equals, so it depends on
                                    // the same DeviceInfo object (or an equal one) still being in
                                    // devices.
                                    devices.remove(device);
                                    notifyDataSetChanged();
                                    if (null != listener) {
                                        listener.onChanged();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    showBusy(false);
                }
                // The confirm dialog closes as soon as the token result arrives, well before the
                // delete and reload finish.
                dialog.dismiss();
            }
        });
    }

    /**
     * The busy dialog is hidden and the rename dialog dismissed right after the token result. The
     * rows are rebound and the listener is notified later, when updateDevice answers, whatever its
     * ok flag says.
     */
    private void updateDeviceRemote(DeviceInfo device, final com.afollestad.materialdialogs.MaterialDialog dialog) {
        showBusy(true);
        SharedPreferences in = activity.getSharedPreferences("smartrouter2", Context.MODE_PRIVATE);
        String signIn = in.getString("smartrouter2_account", "");
        String signInPass = in.getString("smartrouter2_password", "");
        final TopicDetails details = new TopicDetails();
        details.label = signInPass;
        details.key = signIn;
        AccountManager.getInstance().getSessionToken(details, new AccountManager.SessionTokenCallback() {
            @Override
            public void onResult(boolean ok, String token) {
                if (ok) {
                    IotManager.getInstance().updateDevice(details.key, AccountManager.clientKey, token, device, new IotManager.StatusCallback() {
                        @Override
                        public void onResult(boolean ok, String message) {
                            notifyDataSetChanged();
                            if (null != listener) {
                                listener.onChanged();
                            }
                        }
                    });
                }
                showBusy(false);
                dialog.dismiss();
            }
        });
    }

    /**
     * Must run after the panel layout is inflated, because it looks up its views inside
     * controlLayout. With no stored event the whole last-seen container is hidden. Otherwise the
     * event's millisecond timestamp is formatted with EventLogAdapter.dateTimeFormat and placed
     * into the iot_lastseen string.
     */
    private void bindLastSeen(DeviceInfo dev, LinearLayout controlLayout) {
        SmartRouterDatabase db = SmartRouterDatabase.getInstance(activity);
        EventInfo info = db.getLatestEvent(dev);
        String lastseen = null;
        if (null != info) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(info.timestamp);
            lastseen = EventLogAdapter.dateTimeFormat.format(calendar.getTime());
        }
        TextView tvl = (TextView) (controlLayout.findViewById(R.id.iot_txt_lastseen));
        View btnl = controlLayout.findViewById(R.id.iot_txt_lastseen_container);
        if (null == lastseen) {
            btnl.setVisibility(View.GONE);
        } else {
            btnl.setVisibility(View.VISIBLE);
            tvl.setText(String.format(activity.getString(R.string.iot_lastseen), lastseen));
        }

    }

    /**
     * The device goes to ActivityActivity as the "IOTInfo" extra. The cast needs the hosting
     * activity to be a BaseActivity, or a ClassCastException is thrown.
     */
    private void startEventActivity(DeviceInfo dev) {
        Intent intent = new Intent();
        intent.setClass(activity, ActivityActivity.class);
        intent.putExtra("IOTInfo", dev);
        activity.startActivity(intent);
        if (((BaseActivity) activity).useSlideOut) {
            activity.overridePendingTransition(R.anim.pg_right_area_in, 0);
        }
    }

    /**
     * The four fields are filled as: name from modelName, brand from manufacturer, model from
     * firmwareVersion and device id from location.
     */
    private void showAccessoryInfo(DeviceInfo dev) {
        com.afollestad.materialdialogs.MaterialDialog dialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity).a(R.string.iotdevice_accessory_info).theme(com.afollestad.materialdialogs.Theme.LIGHT).customView(R.layout.dialog_accessory_info, true).d(android.R.string.ok).a(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction target) {
            }
        }).b();
        TextView name = (TextView) dialog.h().findViewById(R.id.iotdevice_name);
        TextView brand = (TextView) dialog.h().findViewById(R.id.iotdevice_brandname);
        TextView model = (TextView) dialog.h().findViewById(R.id.iotdevice_modelname);
        TextView id = (TextView) dialog.h().findViewById(R.id.iotdevice_deviceid);
        name.setText(dev.modelName);
        brand.setText(dev.manufacturer);
        model.setText(dev.firmwareVersion);
        id.setText(dev.location);
        dialog.show();
    }

    /**
     * If a sheet is already open, this call only closes it. Tablets get a popup menu anchored to
     * the panel, and other devices get a bottom sheet with the same four actions.
     */
    private void showMoreMenu(final DeviceInfo dev, final LinearLayout controlLayout) {
        if (dismissSheet()) return;

        if (myApplication.getInstance().isTablet) {
            showPopupMenu(dev, controlLayout);
        } else {
            List<GridCell> items = new ArrayList<>();
            items.add(new GridCell(R.string.iotdevice_rename, R.drawable.ic_btnsheet_rename, false));
            items.add(new GridCell(R.string.iotdevice_event_activity, R.drawable.ic_btnsheet_event_activity, false));
            items.add(new GridCell(R.string.iotdevice_accessory_info, R.drawable.ic_btnsheet_info, false));
            items.add(new GridCell(R.string.iotdevice_remove_accessory, R.drawable.ic_btnsheet_remove, false));
            final SheetAdapter mainAdapter = new SheetAdapter(items);
            mainAdapter.setListener(new SheetAdapter.SheetListener() {
                @Override
                public void onItemClick(SheetAdapter.SheetViewHolder holder, int position) {
                    dismissSheet();
                    // The positions match the order in which the four cells were added above, so
                    // reordering items means changing these branches too.
                    if (position == 0) {
                        showRenameDialog(dev);
                    } else if (position == 1) {
                        startEventActivity(dev);
                    } else if (position == 2) {
                        showAccessoryInfo(dev);
                    } else if (position == 3) {
                        confirmRemove(dev, controlLayout);
                    }
                }
                @Override
                public void onToggle(boolean on, int position) {}
            });
            View view = activity.getLayoutInflater().inflate(R.layout.sheet_main, null);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setAdapter(mainAdapter);
            sheetDialog = new BottomSheetDialog(activity);
            sheetDialog.setContentView(view);
            sheetDialog.show();
        }
    }

    /**
     * Does nothing while the activity is finishing, for hide requests as well as show requests.
     */
    private void showBusy(boolean show) {
        if (!activity.isFinishing()) {
            // The keep-screen-on flag is added only when a new dialog is built, and it is cleared
            // on every hide.
            if (null == busyDialog && show) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                busyDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity).customView(R.layout.dialog_busyprogress, true).theme(com.afollestad.materialdialogs.Theme.LIGHT).b();
            }
            // Repeated show calls, as in removal where confirmRemove, connectAndSend and
            // removeDeviceRemote each call showBusy(true), reuse the same non-cancelable dialog.
            if (show) {
                busyDialog.setCancelable(false);
                busyDialog.show();
                busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (busyDialog != null) {
                    busyDialog.dismiss();
                }
                // Cleared, so the next show builds a fresh dialog and sets the screen flag again.
                busyDialog = null;
            }
        }
    }

    /**
     * The message is the dialog_delete_msg format filled with the device's model name. Confirming
     * clears the open panel and starts the removal through connectAndSend, which dismisses this
     * dialog when the token result returns.
     */
    private void confirmRemove(final DeviceInfo dev, final LinearLayout controlLayout) {
        final com.afollestad.materialdialogs.MaterialDialog dialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity).a(R.string.iotdevice_remove_accessory).theme(com.afollestad.materialdialogs.Theme.LIGHT).b(String.format(activity.getResources().getString(R.string.dialog_delete_msg), dev.modelName)).d(R.string.btn_remove).e(R.string.btn_cancel).a(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction target) {
                controlLayout.removeAllViews();
                showBusy(true);
                connectAndSend(dev, dialog);
            }
        }).b();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {}
        });
        dialog.show();
    }

    /**
     * The menu is built from menu_iot_more under MyThemePopup. Its items lead to the same four
     * actions as the phone bottom sheet, and it is anchored to controlLayout with icons forced on.
     */
    private void showPopupMenu(final DeviceInfo dev, final LinearLayout controlLayout) {
        Context wrapper = new android.support.v7.view.ContextThemeWrapper(activity, R.style.MyThemePopup);
        MenuBuilder menuBuilder = new MenuBuilder(wrapper);
        MenuInflater inflater = new MenuInflater(wrapper);
        inflater.inflate(R.menu.menu_iot_list_more, menuBuilder);
        android.support.v7.view.menu.MenuPopupHelper optionsMenu = new android.support.v7.view.menu.MenuPopupHelper(wrapper, menuBuilder, controlLayout);
        optionsMenu.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_iot_more_rename:
                        showRenameDialog(dev);
                        break;
                    case R.id.menu_iot_more_event_activity:
                        startEventActivity(dev);
                        break;
                    case R.id.menu_iot_more_accessory_info:
                        showAccessoryInfo(dev);
                        break;
                    case R.id.menu_iot_more_remove:
                        confirmRemove(dev, controlLayout);
                        break;
                    default:
                        // An unknown item returns false, so the selection is not reported as
                        // handled.
                        return false;
                }
                return true;
            }
            @Override
            public void onMenuModeChange(MenuBuilder menu) {}
        });
        // Offsets keep the popup inside the panel's right edge. For example, with a panel 1000 px
        // wide, 5 dp = 10 px and popmenu_width = 400 px, a receives x = 1000 − 10 − 400 = 590 and
        // y = −10.
        int offsetY = (int)UiUtils.dpToPx(5.0F, activity);
        optionsMenu.a(controlLayout.getWidth() - offsetY - (int)activity.getResources().getDimension(R.dimen.popmenu_width), -offsetY);
    }

    /**
     * The desklamp layout serves both lamp states. It holds an on/off switch, a brightness seek
     * bar, a full colour picker for state 1 and a gradient picker for state 2, and each change
     * either updates the device in memory or sends an MQTT command.
     */
    private void bindDimmerView(final DeviceInfo device, final LinearLayout controlLayout, final ItemHolder holder) {
        activity.getLayoutInflater().inflate(R.layout.iot_desklamp, controlLayout);
        final ColorPicker colorPicker = (ColorPicker)controlLayout.findViewById(R.id.colorPicker);
        final GradientView colorPicker2 = (GradientView)controlLayout.findViewById(R.id.colorPicker2);
        final ImageView desklampLeft = (ImageView) controlLayout.findViewById(R.id.iot_desklampleft);
        final ImageView desklampRight = (ImageView) controlLayout.findViewById(R.id.iot_desklampright);
        final DiscreteSeekBar seekBar1 = (DiscreteSeekBar)controlLayout.findViewById(R.id.colorSeek);
        final SwitchCompat toggleButton1 = (SwitchCompat)controlLayout.findViewById(R.id.iot_desklamp_switch);
        // Controls start enabled only for an online device, and the switch listener keeps them in
        // step afterwards.
        colorPicker.setEnabled(device.online);
        colorPicker2.setEnabled(device.online);
        seekBar1.setEnabled(device.online);

        // State 1 shows the full picker and state 2 the gradient, each only when isColorLight
        // accepts the firmware version. Other firmware gets just the switch and the seek bar.
        if (device.state == 1) {
            colorPicker.setVisibility(DeviceInfo.isColorLight(device.firmwareVersion) ? View.VISIBLE : View.GONE);
        } else {
            colorPicker.setVisibility(View.GONE);
        }
        if (device.state == 2) {
            colorPicker2.setVisibility(DeviceInfo.isColorLight(device.firmwareVersion) ? View.VISIBLE : View.GONE);
        } else {
            colorPicker2.setVisibility(View.GONE);
        }

        colorPicker2.setOnColorChangedListener(new GradientView.OnColorChangedListener(){
            @Override
            public void onColorChanged(GradientView view, int color, float brightness) {
                // Maps the gradient brightness to an integer from 153 to 370. Brightness 0 gives
                // 153, 1 gives 370, and 0.5 gives 153 + 108.5 = 261.5, which is truncated to 261.
                int col = (int)(153 + brightness * (370 - 153));
                String hex = String.format("0x%04x0000", col);

                // setColorFilter on the lamp image is applied only from API level 21.
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    desklampRight.setColorFilter(color);
                }
                device.colorValue = col;
                if (!editMode) {
                    // Removing pending what-0 messages before queueing a new one 100 ms later
                    // means a drag sends a single cmd_color once changes stop for 100 ms, instead
                    // of one per move.
                    workerHandler.removeMessages(0);
                    workerHandler.sendMessageDelayed(workerHandler.obtainMessage(0, 0, 0, device), 100);
                }
            }
        });
        if (device.state == 2) {
            // Values outside 153..370 are reset to 309 so toBrightness stays within 0..1. For 309
            // that gives 156 / 217 ≈ 0.72.
            if (device.colorValue < 153 || device.colorValue > 370) {
                device.colorValue = 309;
            }
            float brightness = toBrightness(device.colorValue);
            int color = GradientView.brightnessToColor(brightness);
            if (android.os.Build.VERSION.SDK_INT >= 21 && DeviceInfo.isColorLight(device.firmwareVersion)) {
                desklampRight.setColorFilter(color);
            }
            colorPicker2.setIsBrightnessGradient(true);
            // The gradient position is the reverse of brightness, so 0.72 puts the handle at about
            // 0.28.
            colorPicker2.setPos(1.0f - brightness);
            colorPicker2.setColor(color, true, brightness);
        }
        final View blobView = controlLayout.findViewById(R.id.iot_desklamp_color);
        toggleButton1.setChecked(device.online);
        blobView.setBackgroundColor(device.colorValue);
        colorPicker.setColor(device.colorValue);
        // Every event is passed to the picker by hand, and true is returned to consume it.
        // Activity transitions are disabled from finger down until up or cancel, so dragging the
        // picker does not also trigger them.
        colorPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                colorPicker.onTouchEvent(event);
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    Log.v("IOTListAdpater", "ACTION_DOWN");
                    ((BaseActivity) activity).setTransitionEnabled(false);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    Log.v("IOTListAdpater", "ACTION_UP");
                    ((BaseActivity) activity).setTransitionEnabled(true);
                } else {
                    Log.v("IOTListAdpater", "ACTION_? " + action);
                }
                return true;
            }

        });
        // Toggling re-enables or disables the colour and brightness controls and updates the row
        // label. In edit mode nothing else happens; otherwise cmd_turn_on or cmd_turn_off is sent
        // at once.
        toggleButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                device.online = isChecked;
                colorPicker.setEnabled(device.online);
                colorPicker2.setEnabled(device.online);
                seekBar1.setEnabled(device.online);
                holder.stateText.setText((device.online) ? onLabels[device.state] : offLabels[device.state]);
                if (editMode) {
                    holder.stateText.setText((device.online) ? onLabels[device.state] : offLabels[device.state]);
                } else {
                    Intent i = new Intent(IotListAdapter.this.activity, MQTTService.class);
                    i.putExtra("cmd", isChecked ? "cmd_turn_on" : "cmd_turn_off");
                    i.putExtra("iot", device);
                    activity.startService(i);
                }
            }
        });

        // The seek bar always runs 0..100. The device's brightness is converted with
        // UiUtils.pxToPercent against the model level from getModelLevel, and converted back with
        // percentOf as it moves.
        float maxValue = DeviceInfo.getModelLevel(device.firmwareVersion);
        seekBar1.setMax(100);
        int v = UiUtils.pxToPercent(device.brightness, maxValue);
        seekBar1.setProgress(v);
        seekBar1.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void a(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                int v = UiUtils.percentOf(value, maxValue);
                // brightness is written on every step, but no command is sent here.
                device.brightness = v;
            }

            // b sends a single cmd_level carrying the brightness last stored by onProgressChanged.
            // It is skipped in edit mode.
            @Override
            public void b(DiscreteSeekBar seekBar) {
                if (!editMode) {
                    Intent i = new Intent(IotListAdapter.this.activity, MQTTService.class);
                    i.putExtra("cmd", "cmd_level");
                    i.putExtra("iot", device);
                    activity.startService(i);
                }
            }
        });
        colorPicker.setColorChangedListener(new ColorPicker.ColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean throttled) {
                // Throttled callbacks are ignored. Only unthrottled colours update the colour
                // blob, colorValue and the debounced send.
                if (!throttled) {
                    blobView.setBackgroundColor(color);
                    device.colorValue = color;
                    if (!editMode) {
                        workerHandler.removeMessages(0);
                        workerHandler.sendMessageDelayed(workerHandler.obtainMessage(0, 0, 0, device), 100);
                    }
                }
            }
        });
        // The more button is hidden in edit mode. Each panel repeats this line and the click
        // handler below it.
        controlLayout.findViewById(R.id.iot_more_layout).setVisibility(editMode ? View.GONE : View.VISIBLE);
        controlLayout.findViewById(R.id.iot_more_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(device, controlLayout);
            }
        });
        // Runs last, after every panel view has been found and wired.
        bindLastSeen(device, controlLayout);
    }

    /**
     * The reverse of the mapping in the gradient listener: 153 gives 0, 370 gives 1, and 261 gives
     * 108 / 217 ≈ 0.498. Values outside 153..370 give results outside 0..1, which is why
     * bindDimmerView resets them first.
     */
    private float toBrightness(int value) {
        return (float)(value - 153)/(370 - 153);
    }

    /**
     * The outlet panel has one on/off switch. It sends MQTT commands unless edit mode is on, in
     * which case only the device and its row label change.
     */
    private void bindPowerView(final DeviceInfo device, final LinearLayout controlLayout, final ItemHolder holder) {
        activity.getLayoutInflater().inflate(R.layout.iot_powerlet, controlLayout);
        final SwitchCompat toggleButton1 = (SwitchCompat)controlLayout.findViewById(R.id.togglebutton);
        // The switch row appears only when isSupportedModel accepts the firmware version. Other
        // models show only the more button and the last-seen line.
        controlLayout.findViewById(R.id.power_switch_layout).setVisibility(DeviceInfo.isSupportedModel(device.firmwareVersion) ? View.VISIBLE : View.GONE);
        toggleButton1.setChecked(device.online);
        toggleButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                device.online = isChecked;
                if (editMode) {
                    holder.stateText.setText((device.online) ? onLabels[device.state] : offLabels[device.state]);
                } else {
                    device.online = isChecked;
                    holder.stateText.setText((device.online) ? onLabels[device.state] : offLabels[device.state]);
                    if (!editMode) {
                        Intent i = new Intent(IotListAdapter.this.activity, MQTTService.class);
                        i.putExtra("cmd", isChecked ? "cmd_turn_on" : "cmd_turn_off");
                        i.putExtra("iot", device);
                        activity.startService(i);
                    }
                }
            }
        });
        controlLayout.findViewById(R.id.iot_more_layout).setVisibility(editMode ? View.GONE : View.VISIBLE);
        controlLayout.findViewById(R.id.iot_more_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(device, controlLayout);
            }
        });
        bindLastSeen(device, controlLayout);
    }

    /**
     * The motion panel shows the last detection time and a percentage, both read from the device,
     * plus the shared more button and last-seen line.
     */
    private void bindMotionView(DeviceInfo dev, LinearLayout controlLayout) {
        activity.getLayoutInflater().inflate(R.layout.iot_motion, controlLayout);
        TextView state = (TextView) controlLayout.findViewById(R.id.iot_motion_state);
        TextView percent = (TextView) controlLayout.findViewById(R.id.iot_motion_percent);
        View btnlpercent = controlLayout.findViewById(R.id.iot_motion_percent_container);
        if (dev.online) {
            state.setVisibility(View.VISIBLE);
            Calendar calendar = new GregorianCalendar();
            // The detection time comes from getEventLongValue. Zero or a negative value hides the
            // line, as does an offline device.
            long ts = myApplication.getInstance().getEventLongValue(dev);
            Log.v("IOTListAdpater", "initMotionSensorView " + ts);
            if (ts > 0) {
                calendar.setTimeInMillis(ts);
                String lastDetect = EventLogAdapter.dateTimeFormat.format(calendar.getTime());
                state.setText(String.format(activity.getString(R.string.event_motion_sensor_detected), lastDetect));
            } else {
                state.setVisibility(View.GONE);
            }
        } else {
            state.setVisibility(View.GONE);
        }
        // A non-negative deviceType is shown with a percent sign, for example 80 gives "80%". A
        // negative value hides that row. The leak and door panels use the same rule.
        if (dev.deviceType >= 0) {
            percent.setText(dev.deviceType + "%");
            btnlpercent.setVisibility(View.VISIBLE);
        } else {
            btnlpercent.setVisibility(View.GONE);
        }
        controlLayout.findViewById(R.id.iot_more_layout).setVisibility(editMode ? View.GONE : View.VISIBLE);
        controlLayout.findViewById(R.id.iot_more_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(dev, controlLayout);
            }
        });
        bindLastSeen(dev, controlLayout);
    }

    /**
     * The leak panel shows a combined temperature and humidity line, a dry/wet status and a
     * percentage.
     */
    private void bindLeakView(DeviceInfo dev, LinearLayout controlLayout) {
        activity.getLayoutInflater().inflate(R.layout.iot_leak, controlLayout);
        TextView state = (TextView) controlLayout.findViewById(R.id.iot_leak_state);
        TextView percent = (TextView) controlLayout.findViewById(R.id.iot_leak_percent);
        TextView value = (TextView) controlLayout.findViewById(R.id.iot_leak_value);
        View btnlpercent = controlLayout.findViewById(R.id.iot_leak_percent_container);
        String val = "";
        // Values above −255 are shown in degrees Celsius, so 23 gives "23°C". −255 and lower hide
        // the temperature.
        if (dev.lightDelta > -255)
            val = dev.lightDelta + "\u00b0C";
        // Values from 0 to 100 are added through the iot_current_hum format, after ", " when a
        // temperature is already present. For example, 23 and 45 give "23°C, " followed by the
        // formatted humidity.
        if (dev.colorTempOffset >= 0 && dev.colorTempOffset < 101) {
            if (!val.isEmpty()) {
                val += ", ";
            }
            val += String.format(activity.getString(R.string.iot_current_hum), dev.colorTempOffset);
        }
        if (!val.isEmpty()) {
            value.setText(val);
            value.setVisibility(View.VISIBLE);
        } else {
            value.setVisibility(View.GONE);
        }
        state.setVisibility(View.VISIBLE);
        // 101 and 102 act as dry and wet flags and fall outside the humidity range above, so they
        // show a status but never a humidity.
        if (dev.colorTempOffset == 101) {
            state.setText(R.string.scensor_status_dry);
        } else if (dev.colorTempOffset == 102) {
            state.setText(R.string.scensor_status_wet);
        } else {
            state.setVisibility(View.GONE);
        }
        if (dev.deviceType >= 0) {
            percent.setText(dev.deviceType + "%");
            btnlpercent.setVisibility(View.VISIBLE);
        } else {
            btnlpercent.setVisibility(View.GONE);
        }
        controlLayout.findViewById(R.id.iot_more_layout).setVisibility(editMode ? View.GONE : View.VISIBLE);
        controlLayout.findViewById(R.id.iot_more_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(dev, controlLayout);
            }
        });
        bindLastSeen(dev, controlLayout);
    }

    /**
     * The siren panel has start and stop buttons. Outside edit mode they send siren commands. In
     * edit mode they only record the choice in dev.online and show it as the selected button.
     */
    private void bindSirenView(DeviceInfo dev, final LinearLayout controlLayout) {
        activity.getLayoutInflater().inflate(R.layout.iot_siren, controlLayout);
        final TextView start = (TextView) controlLayout.findViewById(R.id.sirent_start);
        final TextView stop = (TextView) controlLayout.findViewById(R.id.sirent_stop);
        start.setSelected(false);
        stop.setSelected(false);
        // Only in edit mode does the selection reflect dev.online; otherwise both buttons stay
        // unselected.
        if (editMode) {
            start.setSelected(dev.online);
            stop.setSelected(!dev.online);
        }
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dev.online is set before either branch, so edit mode records the choice and
                // normal mode sends the command with the updated device.
                dev.online = true;
                if (editMode) {
                    start.setSelected(true);
                    stop.setSelected(false);
                } else {
                    Intent i = new Intent(IotListAdapter.this.activity, MQTTService.class);
                    i.putExtra("cmd", "cmd_siren_start");
                    i.putExtra("iot", dev);
                    activity.startService(i);
                }
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dev.online = false;
                if (editMode) {
                    start.setSelected(false);
                    stop.setSelected(true);
                } else {
                    Intent i = new Intent(IotListAdapter.this.activity, MQTTService.class);
                    i.putExtra("cmd", "cmd_siren_stop");
                    i.putExtra("iot", dev);
                    activity.startService(i);
                }
            }
        });
        controlLayout.findViewById(R.id.iot_more_layout).setVisibility(editMode ? View.GONE : View.VISIBLE);
        controlLayout.findViewById(R.id.iot_more_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(dev, controlLayout);
            }
        });
        bindLastSeen(dev, controlLayout);
    }

    /**
     * The door panel shows open or closed from dev.online, plus the shared percentage row, more
     * button and last-seen line.
     */
    private void bindDoorView(DeviceInfo dev, LinearLayout controlLayout) {
        activity.getLayoutInflater().inflate(R.layout.iot_door, controlLayout);
        TextView state = (TextView) controlLayout.findViewById(R.id.iot_door_state);
        TextView percent = (TextView) controlLayout.findViewById(R.id.iot_door_percent);
        View btnlpercent = controlLayout.findViewById(R.id.iot_door_percent_container);
        state.setText(dev.online ? activity.getString(R.string.iot_door_state_open) : activity.getString(R.string.iot_door_state_close));
        if (dev.deviceType >= 0) {
            percent.setText(dev.deviceType + "%");
            btnlpercent.setVisibility(View.VISIBLE);
        } else {
            btnlpercent.setVisibility(View.GONE);
        }
        controlLayout.findViewById(R.id.iot_more_layout).setVisibility(editMode ? View.GONE : View.VISIBLE);
        controlLayout.findViewById(R.id.iot_more_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(dev, controlLayout);
            }
        });
        bindLastSeen(dev, controlLayout);
    }

    /**
     * Sets lastSeen to each device's newest event timestamp, or 0 when it has none. In sort mode 2
     * that places devices with no events after all others.
     */
    private void fillLastActiveTimes() {
        if (devices == null) {
            return;
        }
        SmartRouterDatabase db = SmartRouterDatabase.getInstance(activity);
        for (DeviceInfo dev : devices) {
            EventInfo info = db.getLatestEvent(dev);
            if (null != info) {
                dev.lastSeen = info.timestamp;
                Calendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(info.timestamp);
                Log.v("IOTListAdpater", "FillLastActiveTime: " + EventLogAdapter.dateTimeFormat.format(calendar.getTime()) + " " + dev.modelName);
            } else {
                dev.lastSeen = 0L;
            }
        }
    }

    /**
     * Groups devices by routerIndex in ascending order and then sorts inside each group by
     * sortMode. Lists of two or fewer devices keep their given order and are not regrouped.
     */
    private void sortDevices() {
        if (devices != null && devices.size() > 2) {
            Log.v("IOTListAdpater", "DoSorting: " + devices.size());
            int start = 0;
            int end = 0;
            List<DeviceInfo> islands = new ArrayList<DeviceInfo>();
            List<DeviceInfo> sortedDevices = new ArrayList<DeviceInfo>();
            // Sort by routerIdx
            Collections.sort(devices, new Comparator<DeviceInfo>() {
                public int compare(DeviceInfo a, DeviceInfo b) {
                    return Integer.valueOf(a.routerIndex).compareTo(b.routerIndex);
                }
            });
            // Sorting in each group
            int index = devices.get(0).routerIndex;
            for (int i = 0; i < devices.size(); i++) {
                if (index == devices.get(i).routerIndex) {
                    islands.add(devices.get(i));
                    end = i;
                    continue;
                }
                Log.v("IOTListAdpater", "Sorting sublist: " + start + "~" +  end);
                index = devices.get(i).routerIndex;
                Collections.sort(islands, new Comparator<DeviceInfo>() {
                    public int compare(DeviceInfo a, DeviceInfo b) {
                        // Mode 1 orders by ascending state. Mode 2 puts newer events first: a at
                        // 12000 ms and b at 5000 ms give (5000 − 12000) / 1000 = −7, so a comes
                        // first. Differences under 1000 ms truncate to 0 and keep their order.
                        // Other modes need a non-null modelName.
                        return (sortMode == 1) ? a.state - b.state : (sortMode == 2) ? (int)((b.lastSeen - a.lastSeen) / 1000) : a.modelName.compareToIgnoreCase(b.modelName);
                    }
                });
                sortedDevices.addAll(islands);
                islands.clear();
                islands.add(devices.get(i));
                start = end = i;
            }
            Log.v("IOTListAdpater", "Sorting sublist: " + start + "~" +  end);
            // The last run is never closed inside the loop, so it is sorted and appended here.
            if (islands.size() > 0) {
                Collections.sort(islands, new Comparator<DeviceInfo>() {
                    public int compare(DeviceInfo a, DeviceInfo b) {
                        return (sortMode == 1) ? a.state - b.state : (sortMode == 2) ? (int)((b.lastSeen - a.lastSeen) / 1000) : a.modelName.compareToIgnoreCase(b.modelName);
                    }
                });
                sortedDevices.addAll(islands);
                islands.clear();
            }
            // The field now points to a new list, so later removals no longer touch the caller's
            // list.
            devices = sortedDevices;
        }
    }

    /**
     * Rows are inflated without a parent. The holder is stored as the view's tag, so code holding
     * only the row view can reach it.
     */
    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_iotlist, null);
        ItemHolder vh = new ItemHolder(view, this);
        view.setTag(vh);
        return vh;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ItemHolder) holder, position);
    }

    /**
     * The a override forwards the holder to recycleHolder.
     */
    @Override
    public void a(RecyclerView.ViewHolder holder) {
        recycleHolder((ItemHolder) holder);
    }

    /**
     * Resets every view from the device at this position. It also reopens the panel for a device
     * that was open, because a recycled holder may still show another row's state.
     */
    public void bindHolder(final ItemHolder holder, final int position) {
        final DeviceInfo device = devices.get(position);
        int lastPos = position - 1;
        holder.checkContainer.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The old listener is removed before setChecked. Otherwise a recycled holder's listener
        // would write this device's check state into the previous device and fire onChanged.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(device.on);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                device.on = b;
                if (listener != null) {
                    listener.onChanged();
                }
            }
        });

        // With no group, a header shows on the first row and wherever routerIndex differs from the
        // row above. For routerIndex values 0, 0, 1, headers appear on rows 0 and 2. With a group,
        // no headers appear.
        boolean newSection;
        if (lastPos >= 0 && this.group == null) {
            newSection = (getDevice(lastPos).routerIndex != device.routerIndex);
        } else if (this.group == null) {
            newSection = true;
        } else {
            newSection = false;
        }
        holder.headerText.setVisibility(newSection ? View.VISIBLE : View.GONE);
        if (editMode) {
            holder.headerText.setBackgroundColor(ContextCompat.getColor(activity, R.color.black_text20));
        }
        if (this.group == null) {
            RouterInfo r = myApplication.getInstance().getRouterByType(device.routerIndex);
            if (r != null) {
                // The header text is the matching router's password field, or "n/a" when no router
                // of that type is found.
                holder.headerText.setText(r.password);
            } else {
                holder.headerText.setText("n/a");
            }
        }

        holder.nameText.setText(device.modelName);
        // The leak flags 101 and 102 take priority over the state labels. Siren rows show an empty
        // label.
        if (device.colorTempOffset == 101) {
            holder.stateText.setText(R.string.iot_flood_dry);
        } else if (device.colorTempOffset == 102) {
            holder.stateText.setText(R.string.iot_flood_wet);
        } else if (device.state == 6) {
            holder.stateText.setText("");
        } else {
            holder.stateText.setText((device.online) ? onLabels[device.state] : offLabels[device.state]);
        }
        // Every row starts closed here. A row that should be open is reopened below.
        holder.className.setBackgroundResource(R.drawable.btn_routerlist);
        holder.divider.setVisibility(View.VISIBLE);
        holder.iconImage.setImageResource(device.online ? iconsOn[device.state] : iconsOff[device.state]);
        holder.openImage.setImageResource(R.drawable.ic_open);
        holder.openImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleExpand(device, holder, position);
            }
        });
        // locked lives on the DeviceInfo and survives recycling. It is cleared first because
        // toggleExpand flips it, so this call sets it back to true and rebuilds the panel in the
        // new holder.
        if (device.locked) {
            device.locked = false;
            toggleExpand(device, holder, position);
        }
    }

    /**
     * Holds the views of one row and sends taps on the row to the adapter's listener.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View className;
        public TextView headerText;
        public TextView nameText;
        public TextView stateText;
        public ImageView iconImage;
        public ImageView openImage;
        public LinearLayout controlLayout;
        public View checkContainer;
        public CheckBox checkBox;
        public View divider;
        public View dividerLast;

        private IotListAdapter adapter;
        /**
         * All views are looked up once here. The whole row view is the click target.
         */
        public ItemHolder(View view, IotListAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            this.adapter = adapter;
            headerText = (TextView) view.findViewById(R.id.iot_item_header);
            nameText = (TextView) view.findViewById(R.id.primary_info);
            stateText = (TextView) view.findViewById(R.id.iot_list_ind);
            iconImage = (ImageView) view.findViewById(R.id.icon_iot);
            openImage = (ImageView) view.findViewById(R.id.act_iotlist_open);
            controlLayout = (LinearLayout)view.findViewById(R.id.layout);
            checkContainer = view.findViewById(R.id.chk_tick_container);
            checkBox = (CheckBox)view.findViewById(R.id.chk_tick);
            className = view.findViewById(R.id.iot_item_layout);
            divider = view.findViewById(R.id.divider);
            dividerLast = view.findViewById(R.id.dividerlast);
        }

        @Override
        public void onClick(View view) {
            IotListAdapter.DeviceListener listener = adapter.getListener();
            if (null != listener) {
                // Passes this holder and the value returned by e() to the listener.
                listener.onItemClick(this, e());
            }
        }
    }

    /**
     * Removes the panel views, so a reused holder never shows controls still wired to another
     * device. It also clears the checkbox listener.
     */
    public void recycleHolder(ItemHolder holder) {
        super.a(holder);
        if (holder.checkBox != null) {
            holder.checkBox.setOnCheckedChangeListener(null);
        }
        holder.controlLayout.removeAllViews();
    }

}
