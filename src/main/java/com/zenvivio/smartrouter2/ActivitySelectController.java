/*
 * Walks the user through three IR lists, device type, then brand, then model, and returns the
 * chosen codes to the caller. onCreate sets up IRKit and the list, then calls loadTypeList; each
 * tap stores its row in the shared selection and calls the next loader, which fetches from IRKit
 * when needed, swaps in a new RouterListAdapter and passes that level's touch listener to the
 * RecyclerView. Type and brand lists are cached on myApplication, while model lists are fetched
 * every time. Network calls are wrapped in setBusy(true)/setBusy(false), and any failed fetch
 * shows an alert and finishes. A model tap either returns selection under "IRInfo" or, in
 * createRemoteMode, builds an IRKit remote whose IR data is sent through MQTTService.
 */
package com.zenvivio.smartrouter2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.pridaza.IRKit.BIRReceiveDataCallback;
import com.pridaza.IRKit.BIRRemote;
import com.pridaza.IRKit.BrandItem;
import com.pridaza.IRKit.IRKit;
import com.pridaza.IRKit.IRemoteCreateCallBack;
import com.pridaza.IRKit.IWebAPICallBack;
import com.pridaza.IRKit.ModelItem;
import com.pridaza.IRKit.TypeItem;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.MQTTService;
import com.zenvivio.smartrouter2.topic.IrBlaster;
import com.zenvivio.smartrouter2.topic.IrCode;
import com.zenvivio.smartrouter2.topic.IrDevice;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivitySelectController extends BaseActivity {
    private RouterInfo routerInfo;
    /**
     * One touch listener per list level; the type and brand ones are built once in onCreate, and
     * each tap handler passes its own listener to recyclerView.b before loading the next level.
     */
    private RouterTouchListener typeItemTouchListener;
    private RouterTouchListener brandItemTouchListener;
    private RouterTouchListener modelItemTouchListener;
    /**
     * Replaced at every level; tap handlers call adapter.getRouter at tap time, so positions
     * resolve against whichever list is showing then.
     */
    private RouterListAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private String countryCode;
    /**
     * Collects the choices across levels: format from the router in onCreate, device from the type
     * tap, pairedDevice from the brand tap, then category, brand, name and remark from the model
     * tap.
     */
    private IrCode selection = new IrCode();
    private SearchView searchView;

    /**
     * Chooses what a model tap does: false returns selection as the result, true builds and tests
     * an IRKit remote while the activity stays open.
     */
    private boolean createRemoteMode = false;

    private BIRRemote remote;
    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            swipeLayout.setRefreshing(false);
        }
    };
    /**
     * Null whenever the activity is not busy; setBusy builds it on demand and drops it when busy
     * ends.
     */
    private MaterialDialog progressDialog = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Run before each new list is shown so the search box starts empty and unfocused at every
     * level.
     */
    private void clearSearch() {
        searchView.setQuery("", false);
        searchView.clearFocus();
    }

    /**
     * Arguments are the type id, brand id and model name taken from selection; busy is cleared in
     * remoteCallback once IRKit reports the outcome.
     */
    private void setupRemote(final String irmName, final String machineName, final String modelName) {
        setBusy(true);

        IRKit.setup("YOUR_IRKIT_API_KEY", getApplicationContext());
        IRKit.setUseChineseServer(false);

        IrBlaster hw = new IrBlaster();
        hw.setReceiveDataCallback(new BIRReceiveDataCallback() {

            @Override
            public void onDataReceived(final byte[] data) {
                // Received bytes leave the app only as IrBlaster.toHex text, through sendIrData.
                String raw = IrBlaster.toHex(data);
                Log.v("ASelectController", "sendData: " + raw);
                sendIrData(raw);
            }
        });
        IRKit.setIRHW(hw);
        IRKit.createRemote(irmName, machineName, modelName, remoteCallback);
    }

    private void loadTypeList() {
        IWebAPICallBack callback = new IWebAPICallBack() {
            @Override
            public void onPreExecute()
            {

            }

            @Override
            public void onProgressUpdate(Integer... params)
            {

            }

            @Override
            public void onPostExecute(Object result, int resultCode) {
                // resultCode 0 is success; any other code shows an alert and finishes the
                // activity.
                if (resultCode == 0)
                {
                    TypeItem[] items = (TypeItem[]) result;
                    // only the first ten types are listed
                    for (int i=0; i<items.length; ++i) {
                        // With, say, 14 types returned, only items[0] to items[9] are added.
                        if ( i == 10 ) break;
                        IrDevice item = new IrDevice(items[i].typeId, items[i].locationName, items[i].name);
                        // Added to the application-wide list, which is the cache checked below, so
                        // later visits skip the request.
                        myApplication.getInstance().irDevices.add(item);
                    }
                    showTypeList();
                } else {
                    Log.v("ASelectController", "error in get type list");
                    UiUtils.showAlertThenFinish(
                            getString(R.string.dialog_notice_title),
                            getString(R.string.err_ir_typelist),
                            ActivitySelectController.this);
                }
                setBusy(false);
            }

        };

        // Only an empty cache triggers a fetch; busy is set before the request and cleared in
        // onPostExecute.
        if ( myApplication.getInstance().irDevices.isEmpty() ) {
            setBusy(true);
            IRKit.webGetTypeList(countryCode, callback);
        } else {
            showTypeList();
        }
    }

    /**
     * Asks MQTTService to send IR data, passing the command name, the router matching
     * selection.format, and the hex string under "IRInfo".
     */
    private void sendIrData(String irdata) {
        Intent intent = new Intent(this, MQTTService.class);
        intent.putExtra("cmd", "ircmd_sendir");
        intent.putExtra(RouterInfo.TAG, myApplication.getInstance().getRouterByType(selection.format));
        intent.putExtra("IRInfo", irdata);
        startService(intent);
    }

    final IRemoteCreateCallBack remoteCallback = new IRemoteCreateCallBack()
    {
        @Override
        public void onPreCreate() {
        }

        @Override
        public void onProgressUpdate(Integer... params)
        {
        }

        @Override
        public void onCreateResult(Object remote, int resultCode) {

            Log.i("ASelectController", "Remote created: " + resultCode);

            // On success the remote is kept in the field, its key names are logged and the
            // power-toggle key is transmitted; busy is cleared in both cases.
            if (resultCode == 0)
            {
                ActivitySelectController.this.remote = (BIRRemote) remote;
                String[] keylist = ActivitySelectController.this.remote.getAllKeys();
                for(int i=0; i<keylist.length; ++i) {
                    Log.e("ASelectController", keylist[i]);
                }

                ActivitySelectController.this.remote.transmitIR("IR_KEY_POWER_TOGGLE", null);
            } else {
                Log.d("ASelectController", "Create remote fail");
            }

            setBusy(false);
        }
    };

    private void showTypeList() {
        clearSearch();
        adapter = new RouterListAdapter(this, myApplication.getInstance().irDevices, true, false);
        recyclerView.setAdapter(adapter);
        recyclerView.a(typeItemTouchListener);
    }

    /**
     * Ignored while finishing. busy=true shows a non-cancelable dialog, building it if absent, and
     * keeps the screen on; busy=false clears the flag, dismisses the dialog and nulls it. Two true
     * calls in a row reuse one dialog, and a later false removes it.
     */
    private void setBusy(boolean busy) {
        if ( isFinishing() ) return;

        if ( progressDialog == null && busy ) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog = new MaterialDialog.Builder(this)
                    .customView(R.layout.dialog_busyprogress, true)
                    .theme(Theme.LIGHT)
                    .b();
        }

        if (busy) {
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    private void loadBrandList() {
        // Captured before the request so the response is cached under the type that was tapped,
        // even if selection.device changes meanwhile.
        final String brand = selection.device.brand;
        IWebAPICallBack callback = new IWebAPICallBack() {
            @Override
            public void onPreExecute()
            {

            }

            @Override
            public void onProgressUpdate(Integer... params)
            {

            }

            @Override
            public void onPostExecute(Object result, int resultCode) {
                if (resultCode == 0)
                {
                    BrandItem[] items = (BrandItem[]) result;
                    List<IrDevice> items2 = new ArrayList<>();
                    for(int i=0; i<items.length; ++i) {
                        IrDevice item = new IrDevice(items[i].brandId, items[i].locationName, items[i].name);
                        items2.add(item);
                    }
                    // Brand rows are cached per type id in irBrandsByType, so revisiting a type
                    // reuses them.
                    myApplication.getInstance().irBrandsByType.put(brand, items2);

                    showBrandList();
                } else {
                    Log.v("ASelectController", "error in get brand list");
                    UiUtils.showAlertThenFinish(
                            getString(R.string.dialog_notice_title),
                            getString(R.string.err_ir_brandlist),
                            ActivitySelectController.this);
                }
                setBusy(false);
            }
        };

        List<IrDevice> list = myApplication.getInstance().irBrandsByType.get(brand);
        // A missing cached list and an empty one both trigger a fresh request.
        if ( list == null || list.isEmpty() ) {
            setBusy(true);
            IRKit.webGetTopBrandList(selection.device.brand, 0, 50000, this.countryCode, true, callback);
        } else {
            showBrandList();
        }
    }

    private void showBrandList() {
        // No type chosen yet means there is no brand list to show.
        if ( selection.device == null ) return;
        clearSearch();
        // Read from the cache that loadBrandList has just filled or found, keyed by the selected
        // type.
        List<IrDevice> list = myApplication.getInstance().irBrandsByType.get(selection.device.brand);
        adapter = new RouterListAdapter(this, list, false, false);
        recyclerView.setAdapter(adapter);
        recyclerView.a(brandItemTouchListener);

    }

    private void loadModelList() {
        // Needs both a type and a brand; unlike types and brands, models are fetched on every
        // call.
        if ( selection.device == null || selection.pairedDevice == null ) return;

        setBusy(true);

        IWebAPICallBack callback = new IWebAPICallBack() {
            @Override
            public void onPreExecute()
            {

            }

            @Override
            public void onProgressUpdate(Integer... params)
            {

            }

            @Override
            public void onPostExecute(Object result, int resultCode) {
                if (resultCode == 0)
                {
                    ModelItem[] items = (ModelItem[]) result;
                    final List<IrDevice> items2 = new ArrayList<>();
                    for(int i=0; i<items.length; ++i) {
                        IrDevice item = new IrDevice();
                        item.model = items[i];
                        items2.add(item);
                    }

                    // An empty model list ends the screen with no result set; the return skips the
                    // setBusy(false) at the end.
                    if ( items2.isEmpty() ) {
                        setBusy(false);
                        finish();
                        return;
                    }
                    // This listener is rebuilt for each response. Positions index the adapter's
                    // rows, which a search filters.
                    modelItemTouchListener = new RouterTouchListener(ActivitySelectController.this, new RouterTouchListener.TouchItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // Position comes from the adapter built below for this response.
                            ModelItem item = adapter.getRouter(position).model;

                            // These four assignments overwrite any earlier category, brand, name
                            // and remark, so a second model tap replaces the first.
                            selection.category = item.country;
                            selection.brand = item.machineModel;
                            selection.name = item.model;
                            selection.remark = item.releaseTime;

                            if ( createRemoteMode ) {
                                // Stays on this screen; IRKit creates the remote and
                                // remoteCallback reports back.
                                setupRemote(selection.device.brand, selection.pairedDevice.brand, selection.name);
                            } else {
                                recyclerView.b(modelItemTouchListener);
                                final Intent intent = new Intent();
                                // selection goes back whole under "IRInfo"; the same key carries a
                                // hex string in sendIrData's service intent.
                                intent.putExtra("IRInfo", selection);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    });
                    clearSearch();
                    adapter = new RouterListAdapter(ActivitySelectController.this, items2, false, true);
                    recyclerView.setAdapter(adapter);
                    recyclerView.a(modelItemTouchListener);
                } else {
                    Log.v("ASelectController", "error in get model list");
                    UiUtils.showAlertThenFinish(
                            getString(R.string.dialog_notice_title),
                            getString(R.string.err_ir_modellist),
                            ActivitySelectController.this);
                }
                setBusy(false);
            }
        };

        // Queried by the selected type id and brand id, read from the brand fields of the two
        // chosen IrDevice rows.
        IRKit.webGetRemoteModelList(selection.device.brand, selection.pairedDevice.brand, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // IRKit must be set up before loadTypeList below makes its first web call.
        IRKit.setup("YOUR_IRKIT_API_KEY", getApplicationContext());
        IRKit.setUseChineseServer(false);

        setContentView(R.layout.activity_select_controller);

        // The RouterInfo extra is required: its type is dereferenced at once and becomes
        // selection.format, which sendIrData later uses to find the router.
        routerInfo = (RouterInfo)getIntent().getSerializableExtra(RouterInfo.TAG);

        selection.format = routerInfo.type;

        // Lowercased country of the default locale, so a country of "US" gives "us"; it is passed
        // to the type and brand queries.
        this.countryCode = Locale.getDefault().getCountry().toLowerCase();
        Log.v("ASelectController", "Locale: " + this.countryCode);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.a(true);
        actionBar.b(true);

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

        // A type tap records the row as selection.device, shows its name as the title, passes this
        // listener to recyclerView.b and moves on to brands.
        typeItemTouchListener = new RouterTouchListener(this, new RouterTouchListener.TouchItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                IrDevice item = adapter.getRouter(position);
                selection.device = item;
                getSupportActionBar().a(selection.device.name);
                Log.v("ASelectController", "SetTypeList onItemClick " + selection.device.brand);
                recyclerView.b(typeItemTouchListener);
                loadBrandList();
            }
        });

        // A brand tap records the row as selection.pairedDevice, titles the bar with its name and
        // moves on to the model list.
        brandItemTouchListener = new RouterTouchListener(this, new RouterTouchListener.TouchItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                IrDevice item = adapter.getRouter(position);
                selection.pairedDevice = item;
                getSupportActionBar().a(selection.pairedDevice.name);
                Log.v("ASelectController", "SetBrandList onItemClick " + selection.pairedDevice.brand);
                recyclerView.b(brandItemTouchListener);
                loadModelList();
            }
        });

        searchView = (SearchView) findViewById(R.id.search_view);

        // Type loading starts before the query listener is set; the clearSearch below resets the
        // box afterwards.
        loadTypeList();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean a(String text) {
                return false;
            }

            // b filters the current list with the text once an adapter exists and returns true,
            // while a returns false; before the first list is shown adapter is null and nothing is
            // filtered.
            @Override
            public boolean b(String text) {
                if (adapter != null)
                    adapter.filter(text);
                return true;
            }

        });
        clearSearch();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow takes the Back path; no result is set, unlike a model tap.
        if ( item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
