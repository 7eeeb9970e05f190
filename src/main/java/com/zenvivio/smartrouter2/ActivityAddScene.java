/*
 * Screen for creating or editing a scene, which is a name plus a set of checked devices taken from
 * the application's device list. onCreate builds the row list from every application device, and
 * in edit mode swaps in the scene's own device objects marked as on so they appear checked.
 * Checkbox changes from the adapter, the add-all toggle and name edits all call updateSaveButton,
 * which copies the checked devices and the name into the scene and enables Save when both are
 * present. Save sends the scene's action list through RuleManager, adding a new scene or updating
 * the existing one, then finishes with OK or CANCELED.
 */
package com.zenvivio.smartrouter2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.remote.RuleManager;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.SceneItem;

import java.util.ArrayList;
import java.util.List;

public class ActivityAddScene extends BaseActivity {

    /**
     * Created near the end of onCreate. updateSaveButton skips all work while it is still null.
     */
    private IotListAdapter adapter = null;
    /**
     * Decides what the next add-all press does: true checks every row and false unchecks them. It
     * flips after each press.
     */
    private boolean selectAll = true;
    /**
     * Taken from the "SceneInfo" extra in edit mode, otherwise a new SceneItem, so it is non-null
     * once onCreate has run.
     */
    private SceneItem scene = null;
    /**
     * One entry per application device, in the application's order, passed to the adapter as its
     * rows.
     */
    private List<DeviceInfo> devices = new ArrayList<>();
    private EditText nameEdit;
    private TextView titleView;
    private TextView saveView;

    private boolean editMode = false;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Save is enabled only when there is a name and at least one checked device, the same
     * requirement the click handler applies.
     */
    private void updateSaveButton() {
        if (adapter != null) {
            // Copies the adapter's checked devices and the name into the scene, so the scene
            // follows the UI on every check.
            scene.devices = adapter.getCheckedDevices();
            scene.title = nameEdit.getText().toString();

            if (!scene.devices.isEmpty() && !scene.title.isEmpty()) {
                saveView.setEnabled(true);
                saveView.setTextColor(Color.WHITE);
            } else {
                saveView.setEnabled(false);
                saveView.setTextColor(ContextCompat.getColor(ActivityAddScene.this, R.color.white_text30));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addscene);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.a(true);
        ab.b(true);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);

        nameEdit = (EditText) findViewById(R.id.addscene_scenename);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        saveView = (TextView) findViewById(R.id.toolbar_save);
        saveView.setEnabled(false);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same check as updateSaveButton, applied again at click time before anything
                // is sent.
                scene.devices = adapter.getCheckedDevices();
                scene.title = nameEdit.getText().toString();

                if (!scene.devices.isEmpty() && !scene.title.isEmpty()) {
                    if (!editMode) {
                        final RuleManager ruleManager = new RuleManager();
                        showBusy(true);
                        // A new scene is sent as its title plus the action list built from the
                        // checked devices.
                        ruleManager.addScene(scene.title, scene.buildActionList(), new RuleManager.SceneCallback() {
                            @Override
                            public void onResult(boolean result, SceneItem sceneItem) {
                                showBusy(false);
                                setResult(result ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED);
                                finish();
                            }
                        });
                    } else {
                        final RuleManager ruleManager = new RuleManager();
                        showBusy(true);
                        // An existing scene also passes its duration, and the callback reports
                        // only success or failure.
                        ruleManager.updateScene(scene.duration, scene.title, scene.buildActionList(), new RuleManager.BoolCallback() {
                            @Override
                            public void onResult(boolean result) {
                                showBusy(false);
                                setResult(result ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED);
                                finish();
                            }
                        });
                    }
                }
            }
        });

        scene = (SceneItem) getIntent().getSerializableExtra("SceneInfo");

        List<DeviceInfo> iots = myApplication.getInstance().getDevices();
        for (DeviceInfo iot : iots) {
            // The on flag is cleared on each application device first, so only devices found in
            // the scene end up checked.
            iot.on = false;

            // in edit mode, use the scene's own copy of the device and mark it as selected
            if (scene != null) {
                for (DeviceInfo sceneDevice : scene.devices) {
                    // Devices match by createTime and the first match wins. The scene's copy, set
                    // to on, replaces the application's entry in the list. Example: application
                    // devices 10 and 20 with a scene holding 20 give [10 off, scene's 20 on].
                    // Scene devices missing from the application list are not shown.
                    if (sceneDevice.createTime == iot.createTime) {
                        sceneDevice.on = true;
                        iot = sceneDevice;
                        break;
                    }
                }
            }

            devices.add(iot);
        }

        // Edit mode follows from whether the intent carried a scene.
        if (scene != null) {
            Log.v("ActivityAddScene", "Edit " + scene.title + " " + scene.devices);
            nameEdit.setText(scene.title);
            titleView.setText(R.string.add_scene_act_title_edit);
            editMode = true;
        } else {
            scene = new SceneItem();
        }

        nameEdit = (EditText) findViewById(R.id.addscene_scenename);
        recyclerView = (RecyclerView) findViewById(R.id.recyclelist);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new IotListAdapter(this, devices, null);
        recyclerView.setAdapter(adapter);
        adapter.setEditMode(true);
        adapter.setListener(new IotListAdapter.DeviceListener() {
            @Override
            public void onItemClick(IotListAdapter.ItemHolder item, int position) {

            }

            @Override
            public void onItemMore(IotListAdapter.ItemHolder item, int position) {
                layoutManager.b(position, 0);

            }

            @Override
            public void onChanged() {
                // The adapter reports checkbox changes here, so Save follows the selection.
                updateSaveButton();
            }
        });

        final TextView addAllView = (TextView) findViewById(R.id.addscene_btn_addall);
        addAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First press: selectAll is true, so all rows are checked, the flag becomes false
                // and the label switches to remove-all. The next press unchecks all of them.
                adapter.setAllChecked(selectAll);
                selectAll = !selectAll;
                addAllView.setText(selectAll ? R.string.addscene_btn_addall : R.string.addscene_btn_removeall);
                updateSaveButton();
            }
        });

        // Added after the edit-mode setText, so loading the name does not trigger a check. The
        // explicit call below covers that case.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Run once after the adapter exists so Save starts in the right state. In edit mode this
        // enables it immediately when the loaded scene has a name and listed devices.
        updateSaveButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The home button shows the clear icon set in onCreate and behaves like back.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
