/*
 * Lists the application's routers and hands the tapped one back to the calling activity as its
 * result. onCreate reads an int under RouterInfo.TAG to pick the toolbar title, builds
 * RouterListAdapter2 over myApplication's router list and registers itemClickListener on it. A tap
 * at position pos puts that router under RouterInfo.TAG in the result Intent with RESULT_OK and
 * finishes, while the toolbar home button behaves like Back.
 */
package com.zenvivio.smartrouter2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.topic.RouterInfo;

public class ActivityRouterChooser extends BaseActivity {
    private RouterListAdapter2 adapter;

    private SwipeRefreshLayout swipeLayout;
    /**
     * Pull-to-refresh only stops the spinner; nothing is reloaded, so the list stays as built in
     * onCreate.
     */
    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            swipeLayout.setRefreshing(false);
        }
    };
    private RecyclerView recyclerView;

    private RouterListAdapter2.RouterListListener itemClickListener = new RouterListAdapter2.RouterListListener() {
        @Override
        public void onListChanged() {
            // Returns early while finishing; nothing else runs on a list change either, so this
            // screen does no extra work when the list changes.
            if (isFinishing()) return;

        }

        @Override
        public void onStatusChanged(int index) {
        }

        @Override
        public void onItemClick(RouterListAdapter2.RouterViewHolder holder, int pos) {
            // pos indexes the adapter's rows; the router goes back under the same RouterInfo.TAG
            // key that onCreate reads as an int, so the caller must read the result as a
            // RouterInfo.
            RouterInfo router = adapter.getRouter(pos);
            Intent data = new Intent();
            data.putExtra(RouterInfo.TAG, router);
            setResult(RESULT_OK, data);
            finish();

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_router);

        // A missing extra defaults to 0, which picks the add-accessory title; values other than 0,
        // 1 and 2 leave the title unchanged.
        int type = getIntent().getIntExtra(RouterInfo.TAG, 0);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.a(true);
        actionBar.b(true);

        if ( type == 0 ) {
            actionBar.a(R.string.iotdevice_addaccessory_dialog_title);
        } else if ( type == 1 ) {
            actionBar.a(R.string.iotdevice_addir_dialog_title);
        } else if ( type == 2 ) {
            actionBar.a(R.string.iotdevice_selecttrigger_title);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclelist);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(null);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.laySwipe);
        swipeLayout.setOnRefreshListener(refreshListener);
        swipeLayout.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);

        adapter = new RouterListAdapter2(this, myApplication.getInstance().getRouters(), -1);
        adapter.setListener(itemClickListener);
        recyclerView.setAdapter(adapter);

        adapter.setEditMode(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow takes the same path as Back; no result is set here, unlike a list tap.
        if ( item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
