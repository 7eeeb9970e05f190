/*
 * Screen for creating or editing a rule, made of a title, a trigger held in rule.device, and
 * actions held in rule.scene. The trigger and the actions are picked in child activities started
 * with request codes 0 and 1, and onActivityResult stores their results into the working rule and
 * refreshes the matching views. Save is enabled only when the title is non-empty and both trigger
 * and actions are set. Clicking Save adds or updates the rule through RuleManager depending on
 * edit mode, then finishes with OK or CANCELED according to the server result. Edit mode starts
 * when the launching intent carries a "RuleInfo" extra, which is copied into the working rule.
 */
package com.zenvivio.smartrouter2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.remote.RuleManager;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.topic.SceneInfo;
import com.zenvivio.smartrouter2.topic.Schedule;

public class ActivityAddRule extends BaseActivity {

    private EditText ruleNameEdit;

    private LinearLayout selectTriggerLayout;

    private TextView triggerInfoView;
    private TextView actionsInfoView;
    private ImageView triggerIcon;

    /**
     * The working rule that the name field, both pickers and Save all read and write. In edit mode
     * it is replaced by a copy of the incoming rule.
     */
    private ItemInfo rule = new ItemInfo();
    /**
     * Set only in onCreate when a rule arrives in the intent. It selects updateRule over addRule
     * and decides whether the pickers receive the current rule.
     */
    private boolean editMode = false;
    private TextView saveView;
    private TextView titleView;
    /**
     * 16dp converted to pixels in onCreate and applied as right padding once the trigger icon is
     * visible.
     */
    private int paddingPx = 0;
    private ItemInfo originalRule;

    /**
     * Also copies the name field into rule.title, so the title follows every check. A disabled
     * Save is drawn in the white_text30 color.
     */
    private void updateSaveButton() {
        rule.title = ruleNameEdit.getText().toString();
        if (rule.title.isEmpty() || rule.device == null || rule.scene == null) {
            saveView.setEnabled(false);
            saveView.setTextColor(ContextCompat.getColor(ActivityAddRule.this, R.color.white_text30));
        } else {
            saveView.setEnabled(true);
            saveView.setTextColor(Color.WHITE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the trigger picker, whose extra is cast to Schedule and stored as the
        // trigger. Other codes, non-OK results or a null intent leave the rule unchanged.
        if (0 == requestCode && resultCode == RESULT_OK && data != null) {
            rule.device = (Schedule) data.getSerializableExtra("trigger_selection");

            //Update view
            triggerIcon.setImageResource(RuleListAdapter.getTriggerIcon(rule));
            triggerIcon.setVisibility(View.VISIBLE);
            triggerInfoView.setText(RuleListAdapter.describeTrigger(this, rule));
            // The trigger icon now occupies space, so the row gets right padding.
            selectTriggerLayout.setPadding(0, 0, paddingPx, 0);

            updateSaveButton();
        } else if (1 == requestCode && resultCode == RESULT_OK && data != null) {
            // Request code 1 is the actions picker, whose SceneInfo result becomes the rule's
            // actions.
            rule.scene = (SceneInfo) data.getSerializableExtra("ActionsInfo");
            actionsInfoView.setText(RuleListAdapter.describeActions(this, rule));
            updateSaveButton();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addrule);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.a(true);
        ab.b(true);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);

        ruleNameEdit = (EditText) findViewById(R.id.addrule_rulename);
        titleView = (TextView) findViewById(R.id.toolbar_title);

        saveView = (TextView) findViewById(R.id.toolbar_save);
        // Starts disabled, and only updateSaveButton turns it on.
        saveView.setEnabled(false);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the title and repeats the completeness check, so a click never submits
                // a rule missing its title, trigger or actions.
                rule.title = ruleNameEdit.getText().toString();

                if (!rule.title.isEmpty() && rule.device != null && rule.scene != null) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("RuleInfo", rule);

                    if (editMode) {
                        final RuleManager ruleManager = new RuleManager();
                        // The busy indicator covers the server call. The callback hides it and
                        // finishes with OK when the call succeeded and CANCELED otherwise.
                        showBusy(true);
                        ruleManager.updateRule(rule, new RuleManager.RuleCallback() {
                            @Override
                            public void onResult(boolean result, ItemInfo rule) {
                                showBusy(false);
                                setResult(result ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED);
                                finish();
                            }
                        });
                    } else {
                        final RuleManager ruleManager = new RuleManager();
                        showBusy(true);
                        ruleManager.addRule(rule, new RuleManager.RuleCallback() {
                            @Override
                            public void onResult(boolean result, ItemInfo rule) {
                                showBusy(false);
                                setResult(result ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED);
                                finish();
                            }
                        });
                    }
                }
            }
        });

        selectTriggerLayout = (LinearLayout) findViewById(R.id.addrute_selecttrigger);
        triggerInfoView = (TextView) findViewById(R.id.trigger_primary_info);
        actionsInfoView = (TextView) findViewById(R.id.actions_primary_info);
        triggerIcon = (ImageView) findViewById(R.id.addrute_selecttrigger_icon);
        triggerIcon.setVisibility(View.GONE);

        int white30 = ContextCompat.getColor(ActivityAddRule.this, R.color.white_text30);

        findViewById(R.id.addrute_selecttrigger_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ActivityAddRule.this, ActivitySelectTrigger.class);
                // The current working rule goes to the picker only in edit mode.
                if (editMode) {
                    intent.putExtra("RuleInfo", rule);
                }

                // Request code 0 routes the result to the trigger branch of onActivityResult.
                startActivityForResult(intent, 0);

                if (BaseActivity.useSlideOut) {
                    overridePendingTransition(R.anim.pg_right_area_in, 0);
                }
            }
        });

        findViewById(R.id.addrute_selectaction_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ActivityAddRule.this, ActivityAddAction.class);
                if (editMode) {
                    intent.putExtra("RuleInfo", rule);
                }

                // type 2: the trigger belongs to an IoT device
                if (rule.device != null && rule.device.type == 2) {
                    // The device is looked up using the trigger's timeMillis as its id, and the
                    // "iot" extra is added only when a device is found.
                    DeviceInfo iot = myApplication.getInstance().getDeviceById(rule.device.timeMillis);
                    if (iot != null) {
                        intent.putExtra("iot", iot);
                    }
                }

                // Request code 1 routes the result to the actions branch of onActivityResult.
                startActivityForResult(intent, 1);

                if (BaseActivity.useSlideOut) {
                    overridePendingTransition(R.anim.pg_right_area_in, 0);
                }
            }
        });

        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, density 2.6
        // gives 41.6 + 0.5 = 42.1, which becomes 42.
        paddingPx = (int) (getResources().getDisplayMetrics().density * 16.0f + 0.5f);

        ItemInfo itemInfo = (ItemInfo) getIntent().getSerializableExtra("RuleInfo");

        if (itemInfo != null) {
            editMode = true;
            try {
                // The working rule is a copy, so edits do not touch the object read from the
                // intent. If copy throws, rule keeps the fresh ItemInfo from its field initializer
                // while editMode stays true.
                rule = itemInfo.copy();
                originalRule = itemInfo.copy();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            // The TextWatcher is added later, so this setText does not run updateSaveButton. Save
            // stays disabled until the name changes or a picker returns a result.
            ruleNameEdit.setText(rule.title);
            titleView.setText(R.string.add_rule_act_title_edit);

            triggerIcon.setImageResource(RuleListAdapter.getTriggerIcon(rule));
            triggerIcon.setVisibility(View.VISIBLE);
            triggerInfoView.setText(RuleListAdapter.describeTrigger(this, rule));
            selectTriggerLayout.setPadding(0, 0, paddingPx, 0);

            actionsInfoView.setText(RuleListAdapter.describeActions(this, rule));
        }

        // Every text change re-evaluates Save and refreshes rule.title.
        ruleNameEdit.addTextChangedListener(new TextWatcher() {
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
