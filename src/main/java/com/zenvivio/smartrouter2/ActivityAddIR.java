/*
 * Creates or edits a stored IR record for the controller passed under RouterInfo.TAG. An "IRInfo"
 * extra switches to edit mode and fills the screen from a copy of that record. The text field is
 * written into irInfo.code, and the target device comes from ActivitySelectController (request
 * code 0), whose result fills the device fields of irInfo. Save stays disabled until the text is
 * non-empty and both pairedDevice and name are set. Save then updates or inserts the record
 * through routerManager and finishes with RESULT_OK.
 */
package com.zenvivio.smartrouter2;

import android.content.Intent;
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
import android.widget.TextView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.topic.IrCode;
import com.zenvivio.smartrouter2.topic.RouterInfo;

public class ActivityAddIR extends BaseActivity {

    private EditText nameInput;
    private TextView primaryInfo, secondaryInfo;

    private RouterInfo controller;
    private boolean editing = false;
    /**
     * Working record saved on exit; in edit mode it is replaced by a copy of the passed record.
     */
    private IrCode irInfo = new IrCode();
    private IrCode originalInfo;
    private TextView titleView;
    private TextView saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addir);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.a(true);
        actionBar.b(true);

        nameInput = (EditText) findViewById(R.id.addir_name);
        primaryInfo = (TextView) findViewById(R.id.primary_info);
        secondaryInfo = (TextView) findViewById(R.id.secondary_info);


        titleView = (TextView) findViewById(R.id.toolbar_title);
        saveButton = (TextView) findViewById(R.id.toolbar_save);
        // Enabled only by updateSaveButton.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Edit mode updates the existing record; otherwise a new one is inserted.
                if (editing)
                    routerManager.updateIrRecord(irInfo);
                else
                    routerManager.insertIrRecord(irInfo);

                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.selectir_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ActivityAddIR.this, ActivitySelectController.class);
                // The current controller goes to the selector; request code 0 is matched in
                // onActivityResult.
                intent.putExtra(RouterInfo.TAG, controller);
                startActivityForResult(intent, 0);
                if (useSlideOut) {
                    overridePendingTransition(R.anim.pg_right_area_in, 0);
                }
            }
        });

        controller = (RouterInfo)getIntent().getSerializableExtra(RouterInfo.TAG);
        IrCode editInfo = (IrCode)getIntent().getSerializableExtra("IRInfo");
        if (editInfo != null) {
            editing = true;
            // If copying throws, the trace is printed and irInfo stays the empty IrCode created
            // with the field.
            try {
                irInfo = editInfo.copy();
                originalInfo = editInfo.copy();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            // The text watcher is added later, so this setText does not enable save; save turns on
            // only after an edit or a new device pick.
            nameInput.setText(irInfo.code);
            titleView.setText(R.string.add_ir_act_title_edit);
            secondaryInfo.setText(irInfo.pairedDevice.name + ", " + irInfo.name);
        } else {
            secondaryInfo.setVisibility(View.GONE);
        }
        // The record format always comes from the controller's type, in both modes, so a
        // controller extra is required.
        irInfo.format = controller.type;

        nameInput.addTextChangedListener(new TextWatcher() {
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

    private void updateSaveButton() {
        irInfo.code = nameInput.getText().toString();
        // An empty text, or a missing pairedDevice or name, disables save. For example, "Power"
        // with no device picked stays disabled.
        if (irInfo.code.isEmpty() || irInfo.pairedDevice == null || irInfo.name == null) {
            saveButton.setEnabled(false);
            saveButton.setTextColor(ContextCompat.getColor(this, R.color.white_text30));
            return;
        }
        saveButton.setEnabled(true);
        saveButton.setTextColor(0xFFFFFFFF);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // Only the selection fields are copied; code and format keep their current values.
                IrCode info = (IrCode)data.getSerializableExtra("IRInfo");
                irInfo.pairedDevice = info.pairedDevice;
                irInfo.device = info.device;
                irInfo.category = info.category;
                irInfo.brand = info.brand;
                irInfo.name = info.name;
                irInfo.remark = info.remark;
                // The label is shown and save is rechecked only when both pairedDevice and name
                // came back set.
                if (irInfo.pairedDevice != null && irInfo.name != null) {
                    secondaryInfo.setVisibility(View.VISIBLE);
                    secondaryInfo.setText(irInfo.pairedDevice.name + "," + irInfo.name);
                    updateSaveButton();
                }
            }
        }
    }

}
