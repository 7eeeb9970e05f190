/*
 * Collects the actions for a rule (devices to switch, scenes, learned IR codes and a notification
 * flag) into a SceneInfo. On save it returns that SceneInfo as the "ActionsInfo" extra with
 * RESULT_OK. With a "RuleInfo" extra it edits that rule's scene and pre-checks the matching
 * devices by createTime, scenes by duration and IR codes by key. Device and scene selections
 * exclude each other: checking one list clears the other. Each list listener and the switch call
 * updateSaveButton. While LearnedIRService is running, the IR list retries every 3 seconds through
 * handler, and onDestroy cancels any pending retry.
 */
package com.zenvivio.smartrouter2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.LearnedIRService;
import com.zenvivio.smartrouter2.remote.RuleManager;
import com.zenvivio.smartrouter2.topic.ActionInfo;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.topic.SceneInfo;
import com.zenvivio.smartrouter2.topic.SceneItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityAddAction extends BaseActivity {

    private RecyclerView recyclerView;
    private TextView titleView;
    private TextView saveButton;
    private IotListAdapter iotAdapter = null;
    private LinearLayoutManager layoutManager;
    /**
     * True means the next press of the add-all button checks every device; each press flips it.
     */
    private boolean allSelected = true;
    /**
     * Every known device. When editing, the rule's own DeviceInfo objects with on set true stand
     * in for matching devices.
     */
    private List<DeviceInfo> selectedIots = new ArrayList<>();
    /**
     * Replaced by the edited rule's scene object when "RuleInfo" is present, so edits change that
     * object directly.
     */
    private SceneInfo actionsInfo = new SceneInfo();
    private boolean editing = false;
    /**
     * From the "iot" extra; the device with the same createTime is removed from the list so it
     * cannot be picked as an action.
     */
    private DeviceInfo sourceIot = null;
    private SceneListAdapter sceneAdapter;
    private SwitchCompat notificationSwitch;
    private IrCheckboxListAdapter irAdapter;
    private View irPart, scenePart;

    private void setupIotList() {
        Iterator iterator;

        // skip source iot if needed
        DeviceInfo skipIot = null;
        // Matches by createTime and stops at the first match.
        if (sourceIot != null) {
            iterator = selectedIots.iterator();
            while (iterator.hasNext()) {
                DeviceInfo info = (DeviceInfo)iterator.next();
                if (info.createTime == sourceIot.createTime) {
                    skipIot = info;
                    Log.v("ActivityAddAction", "Skip iot: " + info.modelName);
                    break;
                }
            }
        }

        // The removal happens after the loop so the list is not changed while it is being
        // iterated.
        if (skipIot != null)
            selectedIots.remove(skipIot);


        recyclerView.setAdapter(iotAdapter = new IotListAdapter(this, selectedIots, null));
        iotAdapter.setEditMode(true);
        iotAdapter.setListener(new IotListAdapter.DeviceListener() {
            @Override
            public void onChanged() {

                // Checking any device unchecks every scene.
                if (sceneAdapter != null && iotAdapter.getCheckedDevices().size() > 0)
                    sceneAdapter.setAllChecked(false);

                Log.v("ActivityAddAction", "InvalidSaveButton: 1");
                updateSaveButton();
            }

            @Override
            public void onItemClick(IotListAdapter.ItemHolder itemHolder, int position) {

            }

            @Override
            public void onItemMore(IotListAdapter.ItemHolder itemHolder, int position) {
                layoutManager.b(position, 0);
            }
        });



        final TextView addAllButton = (TextView) findViewById(R.id.addscene_btn_addall);
        addAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When about to select all devices, scenes are unchecked first to keep the two
                // lists exclusive.
                if (allSelected && sceneAdapter != null)
                    sceneAdapter.setAllChecked(false);

                // The current flag is applied and then flipped. With true, every device is
                // checked, the flag becomes false and the label switches to the remove-all text;
                // the next press unchecks them all.
                iotAdapter.setAllChecked(allSelected);

                allSelected = !allSelected;
                addAllButton.setText(allSelected ? R.string.addscene_btn_addall : R.string.addscene_btn_removeall);

                updateSaveButton();
            }
        });
    }

    private void loadScenes() {
        final RuleManager ruleManager = new RuleManager();
        showBusy(true);
        ruleManager.loadScenes(false, new RuleManager.SceneListCallback() {
            @Override
            public void onResult(boolean success, List<SceneItem> items) {
                showBusy(false);
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclelist_scenes);
                recyclerView.setLayoutManager(new LinearLayoutManager(ActivityAddAction.this));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setNestedScrollingEnabled(false);

                // Every scene starts unchecked. When editing, a scene is checked if any scene of
                // the edited rule has the same duration.
                for (SceneItem item : items) {
                    item.enabled = false;
                    if (editing) {
                        for (SceneItem old : actionsInfo.sceneItems) {
                            if (old.duration == item.duration) {
                                item.enabled = true;
                                break;
                            }
                        }
                    }
                }

                // An empty result hides the scene section, but an adapter is still set, so
                // sceneAdapter becomes non-null.
                if (items.isEmpty())
                    scenePart.setVisibility(View.GONE);

                recyclerView.setAdapter(sceneAdapter = new SceneListAdapter(ActivityAddAction.this, items));
                sceneAdapter.setListener(new SceneListAdapter.SceneListener() {
                    @Override
                    public void onChanged() {

                        // Checking any scene unchecks every device.
                        if (sceneAdapter.getCheckedScenes().size() > 0)
                            iotAdapter.setAllChecked(false);

                        Log.v("ActivityAddAction", "InvalidSaveButton: 2");
                        updateSaveButton();
                    }

                    @Override
                    public void onItemClick(SceneListAdapter.SceneViewHolder sceneViewHolder, int i) {

                    }
                });
                sceneAdapter.setEditMode(true);

                // When editing, the save state is recomputed once the pre-checked scenes exist.
                // Before that, sceneItems kept the edited rule's list.
                if (editing)
                    updateSaveButton();
            }
        });
    }

    /**
     * Save is enabled when any scene, device or IR code is checked, or when the notification
     * switch is on. It reads both sceneAdapter and iotAdapter. Until the scene list or the IR list
     * exists, sceneItems or actions keeps its previous value.
     */
    private void updateSaveButton() {

        if (sceneAdapter != null)
            actionsInfo.sceneItems = sceneAdapter.getCheckedScenes();
        actionsInfo.deviceInfos = iotAdapter.getCheckedDevices();
        if (irAdapter != null)
            actionsInfo.actions = irAdapter.getCheckedItems();

        // With nothing checked and the switch off, save is disabled and drawn in the dimmed
        // white_text30 color.
        if (!actionsInfo.sceneItems.isEmpty() ||
                !actionsInfo.deviceInfos.isEmpty() ||
                !actionsInfo.actions.isEmpty() ||
                actionsInfo.modified) {
            saveButton.setEnabled(true);
            saveButton.setTextColor(0xFFFFFFFF);
        }
        else {
            saveButton.setEnabled(false);
            saveButton.setTextColor(ContextCompat.getColor(this, R.color.white_text30));
        }
    }

    private void loadIrCodes() {

        // While learning runs, this method retries itself every 3000 ms until the flag clears;
        // onDestroy removes any retry still pending.
        if (LearnedIRService.running) {
            showBusy(true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    loadIrCodes();
                }
            }, 3000);
            return;
        }

        // load cached
        List<ActionInfo> list = new ArrayList<>();
        // Merges the cached commands of every router, keyed by MAC address; routers with no cache
        // or an empty cache add nothing.
        for (RouterInfo routerInfo : myApplication.getInstance().getRouters()) {
            List<ActionInfo> cache_list = LearnedIRService.commandCache.get(routerInfo.mac);
            if (cache_list != null && cache_list.size() > 0)
                list.addAll(cache_list);
        }
        // An empty list hides the IR section, but the adapter below is still created.
        if (list.isEmpty()) {
            irPart.setVisibility(View.GONE);
        }

        RecyclerView recyclerView_ir = (RecyclerView) findViewById(R.id.recyclelist_ir);

        recyclerView_ir.setLayoutManager(new LinearLayoutManager(this));
        recyclerView_ir.setItemAnimator(new DefaultItemAnimator());
        recyclerView_ir.setNestedScrollingEnabled(false);
        // repeat is cleared on every code, then set when editing and an action of the rule has an
        // equal getKey().
        for (ActionInfo info : list) {
            info.repeat = false;
            if (editing) {
                for (ActionInfo action : actionsInfo.actions) {
                    if (action.getKey().equals(info.getKey())) {
                        info.repeat = true;
                        break;
                    }
                }
            }
        }

        // compare with selected actions
        for (ActionInfo action : actionsInfo.actions) {
            for (ActionInfo info : list) {
                if (action.key.equals(info.key) && action.level == info.level)
                    info.repeat = true;
            }
        }

        recyclerView_ir.setAdapter(irAdapter = new IrCheckboxListAdapter(this, list));
        irAdapter.setListener(new IrCheckboxListAdapter.IrCheckboxListener() {
            @Override
            public void onChanged() {
                updateSaveButton();
            }

            @Override
            public void onItemClick(IrCheckboxListAdapter.IrCheckboxViewHolder irViewHolder, int i) {
                // A click only logs the fire URL built from the code's key.
                ActionInfo info = irAdapter.getItem(i);
                Log.d("ActivityAddAction", "ActionIRFire: " + LearnedIRService.buildFireUrl(info.key, info));
            }
        });
    }

    /**
     * Bound to the looper of the thread that constructs the activity; it runs the IR retry.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addaction);

        irPart = findViewById(R.id.layout_ir_part);
        scenePart = findViewById(R.id.layout_scene_part);

        // A "RuleInfo" extra switches to edit mode, and its scene becomes the working actionsInfo.
        ItemInfo ruleInfo = (ItemInfo)getIntent().getSerializableExtra("RuleInfo");
        if (ruleInfo != null) {
            actionsInfo = ruleInfo.scene;
            editing = true;
        }

        sourceIot = (DeviceInfo)getIntent().getSerializableExtra("iot");

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.a(true);
        actionBar.b(true);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);

        titleView = (TextView) findViewById(R.id.toolbar_title);
        saveButton = (TextView) findViewById(R.id.toolbar_save);
        // Stays disabled until updateSaveButton finds a selection.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The selections are read again at click time using the same rule as
                // updateSaveButton; with nothing selected the click returns without setting a
                // result.
                if (sceneAdapter != null)
                    actionsInfo.sceneItems = sceneAdapter.getCheckedScenes();
                actionsInfo.deviceInfos = iotAdapter.getCheckedDevices();
                if (irAdapter != null)
                    actionsInfo.actions = irAdapter.getCheckedItems();
                if (actionsInfo.sceneItems.isEmpty() && actionsInfo.deviceInfos.isEmpty() && actionsInfo.actions.isEmpty() && !actionsInfo.modified)
                    return;

                Intent intent = new Intent();
                intent.putExtra("ActionsInfo", actionsInfo);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        notificationSwitch = (SwitchCompat)findViewById(R.id.switch_enbale_notification);
        // The switch starts from the stored flag, and toggling it writes the flag back.
        notificationSwitch.setChecked(actionsInfo.modified);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                actionsInfo.modified = isChecked;
                updateSaveButton();
            }
        });

        // load all device
        for (DeviceInfo info : myApplication.getInstance().getDevices()) {
            // sync switch status
            info.on = false;
            // Outside edit mode the application's own device object is added with on false. In
            // edit mode, a device matched by createTime is replaced by the rule's DeviceInfo with
            // on true.
            if (editing) {
                for (DeviceInfo selectedIot : actionsInfo.deviceInfos) {
                    if (selectedIot.createTime == info.createTime) {
                        info = selectedIot;
                        info.on = true;
                        break;
                    }
                }
            }
            selectedIots.add(info);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclelist);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);

        // init
        setupIotList();
        // setupIotList must run first, because updateSaveButton and the scene listener use
        // iotAdapter without a null check.
        loadScenes();
        loadIrCodes();
    }

    @Override
    protected void onDestroy() {
        // Removes a pending IR retry so it cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
