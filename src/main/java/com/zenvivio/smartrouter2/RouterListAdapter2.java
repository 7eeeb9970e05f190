/*
 * Shows a list of routers as rows with online or offline status, starts one connection attempt for
 * each disconnected router when its row is bound, and offers rename, info and delete actions
 * through a popup menu on tablets or a bottom sheet on other devices. The rows read and write the
 * RouterInfo objects in the caller's list directly, and each router's retryCount acts as a small
 * state: 0 means no attempt yet, 1 an attempt in progress, 2 connected, 3 failed, and -1 reset by
 * setAllOffline. Rename and delete call AccountManager while a busy dialog is shown, and they ask
 * the hosting ActivityRouters to refresh on success. Connection results and list changes go to the
 * RouterListListener given to setListener, if one is set.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zenvivio.liborbwebiot.ZenvivioIOTManager;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.AccountManager;
import com.zenvivio.smartrouter2.topic.GridCell;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Needs a host activity that is both a BaseActivity and an ActivityRouters, because the tablet
 * highlight and the rename and delete results cast it to those types.
 */
public class RouterListAdapter2 extends RecyclerView.Adapter<RouterListAdapter2.RouterViewHolder> {

    /**
     * Row holder that looks up the adapter's listener at click time, so a listener set after the
     * row was created still receives the click.
     */
    public static class RouterViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        /**
         * Back reference, used only to fetch the current listener when the row is tapped.
         */
        private RouterListAdapter2 adapter;

        public TextView primaryInfo;
        public ImageView moreButton, iconView;
        /**
         * Hidden together with both status texts and the more button while edit mode is on.
         */
        private View imagePart;
        public TextView secondaryInfo1, secondaryInfo2;


        public RouterViewHolder(View v, RouterListAdapter2 adapter) {
            super(v);

            // The holder handles row clicks itself, and onBindViewHolder then leaves the row
            // clickable only for connected routers.
            v.setOnClickListener(this);

            this.adapter = adapter;

            primaryInfo = (TextView) v.findViewById(R.id.primary_info);
            moreButton = (ImageView) v.findViewById(R.id.act_routerlist_more);
            iconView = (ImageView) v.findViewById(R.id.icon_router);

            secondaryInfo1 = (TextView) v.findViewById(R.id.secondary_info1);
            secondaryInfo2 = (TextView) v.findViewById(R.id.secondary_info2);

            imagePart = v.findViewById(R.id.img_part);
        }

        @Override
        public void onClick(View v) {
            RouterListListener listener = adapter.getListener();
            // The click is dropped when no listener is set; otherwise the listener gets this
            // holder and the value of e().
            if (listener != null)
                listener.onItemClick(this, e());
        }
    }

    /**
     * Owner callbacks: onItemClick for a row tap, onListChanged right after delete removes a
     * router from the list, and onStatusChanged with the router's current index once its
     * connection attempt ends.
     */
    public interface RouterListListener {
        public void onItemClick(RouterViewHolder holder, int position);

        public void onListChanged();

        public void onStatusChanged(int position);
    }

    /**
     * The caller's list, held by reference and changed in place: delete removes entries, and
     * binding updates connected and retryCount on the elements.
     */
    private List<RouterInfo> routers = null;

    private Activity activity;
    /**
     * The last bottom sheet shown on phones, kept so that a second tap on the more button closes
     * it instead of opening another.
     */
    private BottomSheetDialog sheetDialog;
    private RouterListListener listener;

    /**
     * setEditMode only stores this flag, so rows show the change the next time they are bound.
     */
    private boolean editMode = false;

    /**
     * The copy of the router being renamed; the OK handler reads this field when pressed, so
     * opening another rename dialog replaces it.
     */
    private RouterInfo editRouter = null;
    /**
     * Non-null only while busy: setBusy creates it on demand and clears it when busy ends.
     */
    private MaterialDialog busyDialog = null;

    /**
     * Resolved once here so that binding does not look up the colors for every row.
     */
    private int whiteColor, offlineColor, onlineColor;

    public RouterListAdapter2(Activity activity, List<RouterInfo> routers, int retryCount) {
        this.routers = routers;
        this.activity = activity;


        whiteColor = ContextCompat.getColor(this.activity, android.R.color.white);
        onlineColor = ContextCompat.getColor(this.activity, R.color.onlinecolor);
        offlineColor = ContextCompat.getColor(this.activity, R.color.offlinecolor);



        // Seeds every router with the given retryCount: 0 lets each disconnected row try one
        // connection on its first bind, while any other value, such as 3, keeps binding from
        // starting a connection.
        if (routers != null && !routers.isEmpty()) {
            for (RouterInfo router : routers) {
                router.retryCount = retryCount;
            }
        }
    }

    private void showRouterActions(final RouterInfo router, View anchor) {

        // A tap while the sheet is already open only closes it.
        if (dismissSheet())
            return;

        myApplication app = myApplication.getInstance();

        // Tablets get a popup anchored to the more button; other devices get a bottom sheet with
        // the same three actions.
        if(app.isTablet)
            showPopupMenu(router, anchor);
        else {
            List<GridCell> items = new ArrayList<GridCell>();
            items.add(new GridCell(R.string.routerlist_rename, R.drawable.ic_btnsheet_rename, false));
            items.add(new GridCell(R.string.routerlist_info, R.drawable.ic_btnsheet_info, false));
            items.add(new GridCell(R.string.routerlist_delete, R.drawable.ic_btnsheet_remove, false));

            SheetAdapter sheetAdapter = new SheetAdapter(items);
            sheetAdapter.setListener(new SheetAdapter.SheetListener() {
                @Override
                public void onItemClick(SheetAdapter.SheetViewHolder view, int position) {
                    dismissSheet();
                    Log.v("devlog", "onclick " + position);

                    // Positions follow the order in which the cells were added above, so
                    // reordering those adds means changing these branches too.
                    if (position == 0)
                        showRenameDialog(router);
                    else if (position == 1)
                        showInfoDialog(router);
                    else if (position == 2)
                        confirmDelete(router);
                }

                @Override
                public void onToggle(boolean isChecked, int position) {

                }
            });

            View sheetView = activity.getLayoutInflater().inflate(R.layout.sheet_main, null);

            RecyclerView recyclerView = (RecyclerView) sheetView.findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setAdapter(sheetAdapter);

            sheetDialog = new BottomSheetDialog(activity);
            sheetDialog.setContentView(sheetView);
            sheetDialog.show();
        }


    }

    /**
     * Matches on router type rather than identity, and only while the activity's current router is
     * connected; used to highlight the row on tablets.
     */
    private boolean isCurrentRouter(RouterInfo router) {
        BaseActivity activity = (BaseActivity) this.activity;
        return activity.currentRouter != null && activity.currentRouter.type == router.type && activity.currentRouter.connected;
    }

    /**
     * Opens a name editor for a copy of the router, so the listed router keeps its old name until
     * the refresh that follows a successful update.
     */
    private void showRenameDialog(final RouterInfo router) {


        MaterialDialog.SingleButtonCallback renameAction = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void a(MaterialDialog dialog, DialogAction which) {
                final EditText editText = (EditText) dialog.h().findViewById(R.id.newname);
                // The entered text goes into the copy's password field, which is the field shown
                // as the router's name in the list.
                editRouter.password = editText.getEditableText().toString();
                final String name = editRouter.password;

                // A name containing any of these characters is rejected before the server is
                // contacted; for example, Home/Office stops at the slash and shows the
                // special-character alert, while Home Office passes.
                String[] badChars = {"/", "\\", ":", "*", "?", "\"", "<", ">", "|"};
                boolean contain = false;

                for (int i = 0; i < badChars.length; i++) {

                    contain = (name.indexOf(badChars[i]) != -1);
                    if (contain) break;
                }

                if (contain)
                    UiUtils.showAlert(activity.getString(R.string.dialog_rename_title), activity.getString(R.string.special_character), activity);
                else {
                    // Busy stays on until AccountManager answers, and the result handler clears it
                    // in both outcomes.
                    setBusy(true);

                    AccountManager.getInstance().updateDevice(new AccountManager.OperationCallback() {
                        @Override
                        public void onResult(boolean success, String message, int errorCode) {

                            // On success the list is reloaded through the host activity; on
                            // failure the message shows the old name from the original router next
                            // to the rejected name from the copy.
                            if(success)
                                ((ActivityRouters)activity).refreshListener.onRefresh();
                            else {
                                Resources res=activity.getResources();
                                String text = String.format(res.getString(R.string.dialog_renamefailed_msg), router.password, editRouter.password);
                                UiUtils.showAlert(activity.getString(R.string.dialog_rename_title), text, activity);
                            }

                            setBusy(false);

                        }
                    }, editRouter);

                }

            }
        };

        // Cleared first, so a failed copy leaves no router from an earlier rename and no dialog is
        // shown at all.
        editRouter = null;
        try {
            editRouter = router.copy();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        if (editRouter != null) {

            MaterialDialog dialog = new MaterialDialog.Builder(activity).a(R.string.dialog_rename_title)
                    .a(Theme.LIGHT)
                    .b(R.layout.dialog_rename_router, true)
                    .d(android.R.string.ok)
                    .e(android.R.string.cancel)
                    .a(renameAction)
                    .c(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void a(MaterialDialog dialog, DialogAction which) {

                        }
                    })
                    .b(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void a(MaterialDialog dialog, DialogAction which) {
                        }
                    })
                    .d(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void a(MaterialDialog dialog, DialogAction which) {
                        }
                    })
                    .b();

            final View positiveButton = dialog.a(DialogAction.POSITIVE);
            final EditText nameEditText = (EditText) dialog.h().findViewById(R.id.newname);

            // The current name is filled in before the text watcher is attached, so setting it
            // does not enable OK.
            nameEditText.setText(router.password);

            // Opens the soft keyboard for the name field once the dialog is visible.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Log.v("RouterListAdpater", "onShow ");

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            TextView tv1 = (TextView) dialog.h().findViewById(android.support.v4.R.id.title);

            nameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Whitespace-only input counts as empty; for example, three spaces trim to
                    // length 0 and keep OK disabled.
                    int len = s.toString().trim().length();
                    positiveButton.setEnabled(len > 0);

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            // Closes the keyboard however the dialog ends.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    UiUtils.hideKeyboard(activity);

                }
            });

            dialog.show();
            // Disabled after show, so even the prefilled name needs an edit before OK can be
            // pressed.
            positiveButton.setEnabled(false);
        }
    }


    /**
     * Builds the tablet popup from the menu resource and sends each item to the matching action;
     * unknown item ids return false, so they count as not handled.
     */
    private void showPopupMenu(final RouterInfo router, View anchor) {


        // Wraps the activity with the MyThemePopup style so the popup is built with that theme.
        ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.MyThemePopup);
        MenuBuilder menuBuilder = new MenuBuilder(context);
        MenuInflater inflater = new MenuInflater(context);
        inflater.inflate(R.menu.menu_router_list_more, menuBuilder);

        MenuPopupHelper menuPopup = new MenuPopupHelper(context, menuBuilder, anchor);
        menuPopup.a(true);

        menuBuilder.a(new MenuBuilder.Callback() {
            @Override
            public boolean a(MenuBuilder menu, MenuItem item) {
                boolean bRet = true;

                int id = item.getItemId();

                switch (id) {
                    case R.id.menu_routerlist_rename:
                        showRenameDialog(router);
                        break;
                    case R.id.menu_routerlist_info:
                        showInfoDialog(router);
                        break;
                    case R.id.menu_routerlist_delete:
                        confirmDelete(router);
                        break;
                    default:
                        bRet = false;
                        break;
                }

                return bRet;
            }

            @Override
            public void a(MenuBuilder menu) {

            }
        });

        // shift the popup so its right edge lines up with the anchor, slightly overlapping it
        int margin = (int) UiUtils.dpToPx(5.0f, activity);
        // For example, an anchor 48 px wide, a 10 px margin and a 200 px menu width give 48 - 10 -
        // 200 = -162 as the horizontal offset.
        int horiz = anchor.getWidth() - margin - (int) activity.getResources().getDimension(R.dimen.popmenu_width);

        menuPopup.a(horiz, -margin);

    }

    /**
     * Shows or hides one shared, non-cancelable progress dialog and keeps the screen on while it
     * is up; it does nothing once the activity is finishing.
     */
    private void setBusy(boolean busy) {
        if (activity.isFinishing()) return;

        // Created only on the first busy call, so repeated busy calls reuse one dialog and add the
        // screen-on flag once.
        if (busyDialog == null && busy) {
            activity.getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            busyDialog = new MaterialDialog.Builder(activity).b(R.layout.dialog_busyprogress, true)
                    .a(Theme.LIGHT)
                    .b();

        }

        if (busy) {
            busyDialog.setCancelable(false);

            busyDialog.show();

            busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });

        } else {
            // Ending busy when nothing is showing is harmless: the flag is cleared and the null
            // check skips the dismiss.
            activity.getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (busyDialog != null)
                busyDialog.dismiss();

            busyDialog = null;
        }
    }

    /**
     * After confirmation the router is removed from the list before the server is asked, so the
     * row disappears at once; a failed deletion shows an alert but does not put the row back.
     */
    private void confirmDelete(final RouterInfo router) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity).a(R.string.routerlist_delete)
                .a(Theme.LIGHT)
                .b(String.format(activity.getResources().getString(R.string.dialog_delete_msg), router.password))
                .d(R.string.btn_remove)
                .e(R.string.btn_cancel)
                .a(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void a(MaterialDialog dialog, DialogAction which) {
                        routers.remove(router);
                        e();
                        // Lets the owner react to the shorter list right away, before the server
                        // answers.
                        if (listener != null)
                            listener.onListChanged();

                        setBusy(true);

                        // Model type 1 is first unbound through the application and then deleted
                        // from the account; model type 0 is only deleted from the account.
                        if (router.getModelType() == 1) {
                            myApplication.getInstance().unbindDevice(router.mac, new ZenvivioIOTManager.CommonListener() {
                                @Override
                                public void onDone(boolean success, String str) {
                                    // Runs once the unbind reports done, whatever its success
                                    // flag.
                                    AccountManager.getInstance().deleteDevice(new AccountManager.OperationCallback() {
                                        @Override
                                        public void onResult(boolean success, String message, int errorCode) {

                                            if (success)
                                                ((ActivityRouters) activity).refreshListener.onRefresh();
                                            else
                                                UiUtils.showAlert(activity.getResources().getString(R.string.routerlist_delete), String.format(activity.getResources().getString(R.string.dialog_delete_msg_failed), router.password), activity);
                                            // Busy ends in both outcomes.
                                            setBusy(false);
                                        }
                                    }, router);

                                }
                            });
                        } else if (router.getModelType() == 0) {
                            AccountManager.getInstance().deleteDevice(new AccountManager.OperationCallback() {
                                @Override
                                public void onResult(boolean success, String message, int errorCode) {

                                    if (success)
                                        ((ActivityRouters) activity).refreshListener.onRefresh();
                                    else
                                        UiUtils.showAlert(activity.getResources().getString(R.string.routerlist_delete), String.format(activity.getResources().getString(R.string.dialog_delete_msg_failed), router.password), activity);
                                    setBusy(false);
                                }
                            }, router);
                        }
                    }
                })
                .b();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        dialog.show();
    }

    /**
     * Fills a read-only dialog with the password field as the name, the model, and hardwareVersion
     * in the serial number slot.
     */
    private void showInfoDialog(final RouterInfo router) {

        MaterialDialog dialog = new MaterialDialog.Builder(activity).a(R.string.routerlist_info)
                .a(Theme.LIGHT)
                .b(R.layout.dialog_router_info, true)
                .d(android.R.string.ok)
                .a(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void a(MaterialDialog dialog, DialogAction which) {
                    }
                })
                .b();

        TextView name = (TextView) dialog.h().findViewById(R.id.routername);
        TextView info = (TextView) dialog.h().findViewById(R.id.modelname);
        TextView serialNumber = (TextView) dialog.h().findViewById(R.id.serialnumber);

        name.setText(router.password);
        info.setText(router.model);
        serialNumber.setText(router.hardwareVersion);

        dialog.show();
    }

    /**
     * Returns true only if a sheet was showing and got dismissed; showRouterActions uses this to
     * treat the tap as a close.
     */
    private boolean dismissSheet() {
        boolean bRet = false;
        if (sheetDialog != null && sheetDialog.isShowing()) {
            sheetDialog.dismiss();
            bRet = true;
        }
        return bRet;
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return routers == null ? 0 : routers.size();
    }

    @Override
    public RouterViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflated without a parent, and the holder is also stored as the view's tag.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_routerlist, null);
        RouterViewHolder vh = new RouterViewHolder(v, this);
        v.setTag(vh);
        return vh;
    }

    @Override
    public void onViewRecycled(RouterViewHolder holder) {
        super.onViewRecycled(holder);

        final int position = holder.e();

        if (routers != null && routers.size() > position && position >= 0) {


        }
    }


    /**
     * Sets text, icon, colors and visibility from the router's state and may start its connection
     * attempt; each bind replaces the more button's listener so that it acts on the router now in
     * this row.
     */
    @Override
    public void onBindViewHolder(final RouterViewHolder holder, final int position) {
        final RouterInfo router = routers.get(position);

        // Only connected rows respond to taps.
        holder.itemView.setClickable(router.connected);

        holder.primaryInfo.setText(router.password);
        holder.iconView.setImageResource(router.connected ? R.drawable.ic_router_online : R.drawable.ic_router_offline);

        holder.secondaryInfo2.setText(router.connected ? R.string.routerlist_status_online : R.string.routerlist_status_offline);

        // try one connection per router that is not connected yet
        if (!router.connected && router.retryCount == 0) {
            // Set before the request, so rebinding this row while it is connecting does not start
            // a second attempt.
            router.retryCount = 1;

            // Replaces the offline text set just above while the attempt runs; the colors below
            // still use the offline ones because connected is false.
            holder.secondaryInfo2.setText(R.string.routerlist_status_connecting);


            ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(activity, router.mac, 9, "relay.example", myApplication.getInstance().ports, new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
                @Override
                public void onConnect(int i, P2PManager p2PManager) {
                    // A late result is ignored once the state has moved off 1, for example after
                    // setAllOffline has set it to -1.
                    if (router.retryCount == 1) {
                        // A code of 0 marks the router connected; any other value ends the attempt
                        // as failed, so i = 5 gives connected false and retryCount 3.
                        if (i == 0) {
                            router.connected = true;
                            router.retryCount = 2;
                        } else {
                            router.connected = false;
                            router.retryCount = 3;
                        }

                        // Reports the router's current position so the owner can refresh that
                        // row.
                        int current = routers.indexOf(router);
                        // current is -1 if the router was removed from the list in the meantime,
                        // and then nothing is reported.
                        if (listener != null && current >= 0) listener.onStatusChanged(current);
                    }
                }
            }, new P2PManager.P2P_OnConnectionLostListener() {
                @Override
                public void onConnectionLost(String s, int i) {

                }
            });


        }

        holder.secondaryInfo1.setTextColor(router.connected ? whiteColor : offlineColor);
        holder.secondaryInfo2.setTextColor(router.connected ? onlineColor : offlineColor);
        holder.primaryInfo.setTextColor(router.connected ? whiteColor : offlineColor);

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRouterActions(router, holder.moreButton);
            }
        });

        // Edit mode hides the icon part, both status texts and the more button.
        holder.imagePart.setVisibility(editMode ? View.GONE : View.VISIBLE);
        holder.secondaryInfo1.setVisibility(editMode ? View.GONE : View.VISIBLE);
        holder.secondaryInfo2.setVisibility(editMode ? View.GONE : View.VISIBLE);
        holder.moreButton.setVisibility(editMode ? View.GONE : View.VISIBLE);

        myApplication app = myApplication.getInstance();
        // Only tablets highlight the row of the current connected router; each other row gets the
        // btn_routerlist background back, since a recycled view may carry the highlight.
        if (app.isTablet) {
            if (isCurrentRouter(router))
                holder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.focus_text40));
            else
                holder.itemView.setBackgroundResource(R.drawable.btn_routerlist);
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setListener(RouterListListener listener) {
        this.listener = listener;
    }

    /**
     * Marks connected and still-connecting routers offline with retryCount -1, which keeps binding
     * from retrying them (binding needs 0) and makes pending connection results be ignored (they
     * need 1); the index of each changed row is passed to c(i).
     */
    public void setAllOffline() {
        if (routers != null && !routers.isEmpty()) {
            try {
                for (int i = 0; i < routers.size(); i++) {

                    RouterInfo info = routers.get(i);

                    if (info.connected || info.retryCount == 1) {
                        info.connected = false;
                        info.retryCount = -1;

                        c(i);

                    }
                }


            } catch (Exception ex) {

            }

        }
    }

    public RouterListListener getListener() {
        return listener;
    }


    /**
     * Returns null for a null or empty list; otherwise an out-of-range index throws from List.get.
     */
    public RouterInfo getRouter(int position) {
        return (routers == null || routers.isEmpty()) ? null : routers.get(position);
    }
}
