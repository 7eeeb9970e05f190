package com.zenvivio.smartrouter2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.topic.RouterInfo;

/**
 * Chooses the kind of a rule's trigger: a location, a time (on a router picked first) or an
 * accessory event. The chosen screen gets the "RuleInfo" being edited, and its
 * "trigger_selection" is handed back unchanged.
 */
public class ActivitySelectTrigger extends BaseActivity {
    private static final int REQ_TRIGGER = 1, REQ_ROUTER_FOR_TIME = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_trigger);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.a(true);
        actionBar.b(true);

        findViewById(R.id.trigger_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTrigger(ActivitySelectLocation.class, null);
            }
        });
        findViewById(R.id.trigger_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivitySelectTrigger.this, ActivityRouterChooser.class);
                intent.putExtra(RouterInfo.TAG, 2);
                startActivityForResult(intent, REQ_ROUTER_FOR_TIME);
            }
        });
        findViewById(R.id.trigger_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTrigger(ActivitySelectEvent.class, null);
            }
        });
    }

    private void openTrigger(Class<?> screen, RouterInfo router) {
        Intent intent = new Intent(this, screen);
        if (getIntent().hasExtra("RuleInfo"))
            intent.putExtra("RuleInfo", getIntent().getSerializableExtra("RuleInfo"));
        if (router != null)
            intent.putExtra(RouterInfo.TAG, router);
        startActivityForResult(intent, REQ_TRIGGER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == REQ_ROUTER_FOR_TIME) {
            openTrigger(ActivitySelectTime.class, (RouterInfo) data.getSerializableExtra(RouterInfo.TAG));
        } else {
            Intent result = new Intent();
            result.putExtra("trigger_selection", data.getSerializableExtra("trigger_selection"));
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
