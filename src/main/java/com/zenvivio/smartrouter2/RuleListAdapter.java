/*
 * Shows automation rules in a RecyclerView, one row per ItemInfo with its title, a trigger
 * description, an action summary and a trigger icon. Tapping a row passes the holder and its
 * position to the RuleListener. The row's more button opens a PopupWindow on tablets and a bottom
 * sheet otherwise. Both offer an enable switch, edit and delete. Enabling and deleting change the
 * ItemInfo or the list first, then call RuleManager while the host BaseActivity shows a busy
 * state. When the call returns, listeners get onRulesChanged. The host activity must be a
 * BaseActivity, because those paths cast it. The rule list is stored as given, not copied, so
 * deletions here also change the caller's list.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.SmartRouterDatabase;
import com.zenvivio.smartrouter2.remote.RuleManager;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.topic.GridCell;
import com.zenvivio.smartrouter2.topic.ItemInfo;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.Schedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Each holder keeps a reference back to this adapter so row clicks can reach whatever listener is
 * set at the time of the click.
 */
public class RuleListAdapter extends RecyclerView.Adapter  {
    private RuleListener listener;
    private List<ItemInfo> rules = null;
    public long selectedId = -1;
    /**
     * Holds the last bottom sheet shown so that a second tap on a more button closes it instead of
     * stacking another sheet.
     */
    private BottomSheetDialog bottomSheet;
    private Activity activity;
    protected SmartRouterDatabase manager;

    /**
     * onRuleClick fires for a tap on a row. onRulesChanged fires once RuleManager answers an
     * enable change or a delete, whatever boolean it reports.
     */
    public interface RuleListener{
        void onRuleClick(RuleViewHolder holder, int position);
        void onRulesChanged();
    }

    /**
     * Looks up the row's subviews once when the holder is created and registers itself as the
     * click handler for the whole row.
     */
    public static class RuleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private RuleListAdapter adapter;
        public TextView primaryInfo;
        public ImageView iconView;
        public ImageView moreButton;
        public TextView secondaryInfo1;
        public TextView secondaryInfo2;


        public RuleViewHolder(View itemView, RuleListAdapter adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.adapter = adapter;

            primaryInfo = (TextView) itemView.findViewById(R.id.primary_info);
            iconView = (ImageView) itemView.findViewById(R.id.img_icon);
            moreButton = (ImageView) itemView.findViewById(R.id.act_more);
            secondaryInfo1 = (TextView) itemView.findViewById(R.id.secondary_info1);
            secondaryInfo2 = (TextView) itemView.findViewById(R.id.secondary_info2);

        }

        @Override
        public void onClick(View view) {
            // The listener is read from the adapter on each click, so a listener set after the
            // rows were created still receives taps, and with no listener the tap is ignored.
            RuleListener listener = adapter.getListener();
            if(listener != null){
                listener.onRuleClick(this,e());
            }
        }
    }

    public RuleListAdapter(Activity activity, List<ItemInfo> ruleList){
        rules = ruleList;
        this.activity = activity;
        manager = SmartRouterDatabase.getInstance(activity);
    }

    @Override
    public int getItemCount() {
        // A null rule list counts as empty rather than failing.
        return (rules==null)?0:rules.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return createRuleViewHolder(viewGroup, position);
    }

    public RuleViewHolder createRuleViewHolder(ViewGroup viewGroup, int position){
        //create a new view
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // The row is inflated without a parent, so layout_ attributes on the root of item_rules
        // are not resolved against the RecyclerView.
        View itemLayoutView = inflater.inflate(R.layout.item_rules, null);
        RuleViewHolder viewHolder = new RuleViewHolder(itemLayoutView, this);
        // The holder is also stored as the view's tag so code holding only the view can get back
        // to it.
        itemLayoutView.setTag(viewHolder);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        bindItem((RuleViewHolder)viewHolder, position);
    }

    /**
     * This is the tablet form of the row menu, anchored under the tapped more button. The popup is
     * focusable and accepts outside touches, and it is given a background, so a touch outside can
     * close it.
     */
    public void showMoreMenu(final ItemInfo ii, final View view){
        final ContextThemeWrapper c = new ContextThemeWrapper(activity, R.style.MyThemePopup);

        try {
            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_rule_more, null);
            int width = (int) activity.getResources().getDimension(R.dimen.popmenu_width);
            final PopupWindow pw = new PopupWindow(layout, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pw.setTouchable(true);
            pw.setOutsideTouchable(true);
            pw.setBackgroundDrawable(new ColorDrawable());
            pw.showAsDropDown(view);

            layout.findViewById(R.id.item_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is closed before acting, so it does not stay over the editor or
                    // the delete dialog.
                    pw.dismiss();
                    openEditor(ii);
                }
            });

            layout.findViewById(R.id.item_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pw.dismiss();
                    confirmDelete(ii);
                }
            });

            SwitchCompat enableSwitch = (SwitchCompat) layout.findViewById(R.id.myswitch);
            // The switch is set to the rule's state before its listener is attached, so showing
            // the popup does not itself call setRuleEnabled.
            enableSwitch.setChecked(ii.enabled);
            enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                    setRuleEnabled(ii, enabled);
                }
            });

        } catch (Exception e) {
            // Any failure while inflating or wiring the popup is only printed, and the menu may
            // simply not appear.
            e.printStackTrace();
        }
    }

    public void setListener(RuleListener listener){
        this.listener = listener;
    }

    /**
     * Picks the row icon from the trigger type: 0 gives the location icon, 1 the time icon, and
     * any other type keeps the event icon.
     */
    public static int getTriggerIcon(ItemInfo ii){
        int iconId = R.drawable.ic_event;
        switch (ii.device.type){
            // location trigger
            case 0:
                iconId = R.drawable.ic_location;
                break;
            // time trigger
            case 1:
                iconId = R.drawable.ic_time;
                break;
        }
        return iconId;
    }

    /**
     * Builds the trigger line for a row from ii.device, depending on its type. An unknown type
     * leaves "n/a". If a lookup fails, for example a missing router or device or a state outside
     * the label arrays, the exception is logged. The value primary held at that moment is then
     * returned: "n/a", or the approach/leave text when the router lookup failed.
     */
    public static String describeTrigger(Context context, ItemInfo ii){
        String primary = "n/a";
        try {
            switch (ii.device.type){
                case 0:
                    // For a location trigger the router is looked up by ii.device.hour. A minute
                    // of 0 selects the approach text and any other value the leave text. The
                    // router's password field is then appended after a comma.
                    RouterInfo gs = myApplication.getInstance().getRouterByType(ii.device.hour);
                    if(ii.device.minute == 0)
                        primary = context.getString(R.string.selectloc_item_approach);
                    else
                        primary = context.getString(R.string.selectloc_item_leave);

                    primary = primary + ", " + gs.password;
                    break;
                case 2:
                    // For type 2 the device is found by ii.device.timeMillis. Its state indexes
                    // the on-labels or the off-labels of IotListAdapter, depending on
                    // ii.device.onState.
                    DeviceInfo dsi = myApplication.getInstance().getDeviceById(ii.device.timeMillis);
                    primary = dsi.modelName + ", " +
                            context.getString(ii.device.onState
                                    ? IotListAdapter.alertOnLabels[dsi.state] : IotListAdapter.alertOffLabels[dsi.state]);
                    break;
                case 1:
                    // For a time trigger the hour comes from ii.device.actionType and the minute
                    // from ii.device.mode. The rest of the Calendar keeps the current date, and
                    // only the formatted time is shown.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, ii.device.actionType);
                    cal.set(Calendar.MINUTE, ii.device.mode * 1);
                    String repeatStr = "";
                    boolean everyDay = true;
                    // The loop joins the names of the selected days and clears everyDay when any
                    // day is unselected. A comma is added before the next selected day only once a
                    // name has been written. For [false,true,true,false,true] the result is
                    // dayName(1),dayName(2),dayName(4), with no leading comma.
                    for(int i=0;i<ii.device.repeatDays.length;i++){
                        if (ii.device.repeatDays[i]){
                            repeatStr += Schedule.dayName(i);
                        }
                        else{
                            everyDay = false;
                        }
                        if (i+1<ii.device.repeatDays.length &&
                                ii.device.repeatDays[i+1] &&
                                !repeatStr.isEmpty()){
                            repeatStr += ",";
                        }
                    }
                    String repeatDesc;
                    // If every entry is true, or the array is empty, the everyday string replaces
                    // the list. If no day is selected, the text after the slash is empty.
                    if (everyDay)
                        repeatDesc = context.getResources().getString(R.string.weekday_everyday);
                    else
                        repeatDesc = repeatStr;

                    primary = Schedule.timeFormat.format(cal.getTime()) + "/" + repeatDesc;

                    break;
            }
            return primary;

        }catch(Exception e){
            String msg = "generateTriggerText exception" + e.toString();
            Log.e("RuleListAdpater", msg);
        }
        return primary;
    }

    /**
     * Does nothing when the rule already has the requested state, so repeated or programmatic
     * switch changes do not cause extra server calls. The local flag is changed before the
     * request, and the busy state stays on until the callback runs.
     */
    private void setRuleEnabled(ItemInfo ii, boolean enabled){
        if(ii.enabled !=  enabled) {
            ii.enabled = enabled;
            final BaseActivity baseActivity = (BaseActivity) activity;
            RuleManager clientManager = new RuleManager();
            baseActivity.showBusy(true);
            clientManager.setRuleEnabled(ii, new RuleManager.BoolCallback() {
                @Override
                public void onResult(boolean b) {
                    baseActivity.showBusy(false);
                    if (listener != null)
                        listener.onRulesChanged();
                }
            });
        }

    }

    /**
     * Summarises the actions from the counts of scene items and accessories, choosing the singular
     * string for a count of 1. For example, 2 scene items and 1 device give the plural scene text
     * with 2, a comma, and the singular accessory text with 1. With neither, the no-actions text
     * is used. A modified scene puts the notifications text in front.
     */
    public static String describeActions(Context context, ItemInfo ii){

        String actionStr = "";

        if(!ii.scene.sceneItems.isEmpty()){
            int count = ii.scene.sceneItems.size();
            String format = count==1? context.getString(R.string.addaction_count_scene)
                    : context.getString(R.string.addaction_count_scenes);
            actionStr = String.format(format, count);
        }

        if(!ii.scene.deviceInfos.isEmpty()){
            if(!ii.scene.sceneItems.isEmpty())
                actionStr += ", ";
            int count = ii.scene.deviceInfos.size();
            String format = count==1? context.getString(R.string.addaction_count_accessory)
                    : context.getString(R.string.addaction_count_accessories);
            actionStr += String.format(format, count);
        }

        if (actionStr.isEmpty()){
            actionStr = context.getString(R.string.addaction_noactions);
        }

        if (ii.scene.modified){
            String separator = actionStr.isEmpty()? "" : ", ";
            actionStr = context.getString(R.string.addaction_count_notifications) + separator + actionStr;
        }

        return actionStr;
    }


    /**
     * The more button's listener is set again on every bind, so a recycled holder always acts on
     * the rule at its current position.
     */
    public void bindItem(RuleViewHolder holder, int position){

        final ItemInfo ii = rules.get(position);

        holder.primaryInfo.setText(ii.title);
        holder.secondaryInfo1.setText(describeTrigger(activity, ii));
        holder.secondaryInfo2.setText(describeActions(activity, ii));
        holder.iconView.setImageResource(getTriggerIcon(ii));
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionSheet(ii, v);
            }
        });
    }

    /**
     * When the dialog callback runs, the rule is removed from the shared list and the rows are
     * refreshed at once. The server delete, keyed by rule.note, runs afterwards.
     * List.remove(Object) removes the first element that equals the rule.
     */
    private void confirmDelete(final ItemInfo rule){
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) { }
        };

        MaterialDialog.SingleButtonCallback callback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                rules.remove(rule);
                notifyDataSetChanged();

                final BaseActivity baseActivity = (BaseActivity) activity;
                RuleManager clientManager = new RuleManager();
                baseActivity.showBusy(true);
                clientManager.deleteRule(rule.note, new RuleManager.BoolCallback() {
                    @Override
                    public void onResult(boolean b) {
                        baseActivity.showBusy(false);
                        if (listener != null)
                            listener.onRulesChanged();
                    }
                });
            }
        };

        // The dialog_delete_msg format gets the rule title as its argument.
        String msg = String.format(activity.getResources().getString(R.string.dialog_delete_msg), rule.title);
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .a(R.string.dialog_delete_title)
                .theme(Theme.LIGHT)
                .b(msg)
                .d(android.R.string.ok)
                .e(android.R.string.cancel)
                .a(callback)
                .b();
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * The rule goes to ActivityAddRule as the "RuleInfo" extra. Request code 6 identifies the
     * result in the host activity's onActivityResult. The slide-in animation is used only when
     * BaseActivity.useSlideOut is set.
     */
    private void openEditor(ItemInfo ri){
        Intent gotoPage = new Intent();
        gotoPage.setClass(activity, ActivityAddRule.class);
        gotoPage.putExtra("RuleInfo", ri);
        activity.startActivityForResult(gotoPage, 6);
        if (BaseActivity.useSlideOut)
            activity.overridePendingTransition(R.anim.pg_right_area_in, 0);

    }

    /**
     * Returns true only when it actually closed a visible sheet. showActionSheet uses this to
     * treat a second tap as "close".
     */
    private boolean dismissSheet(){
        boolean result = false;

        if(bottomSheet != null && bottomSheet.isShowing()){
            bottomSheet.dismiss();
            result = true;
        }

        return result;
    }

    /**
     * On phones the sheet rows are built in this order: enable (index 0), edit (1) and delete (2).
     * onItemClick below tests those positions, so adding or reordering cells requires changing
     * both places.
     */
    private void showActionSheet(final ItemInfo ii, View view){

        if(dismissSheet())
            return;

        if(myApplication.getInstance().isTablet){
            showMoreMenu(ii, view);
            return;
        }


        List<GridCell> list = new ArrayList<GridCell>();

        GridCell enable = new GridCell(R.string.rulelist_enable, R.drawable.ic_btnsheet_enable, true);
        list.add(enable);


        GridCell edit = new GridCell(R.string.scenelist_edit, R.drawable.ic_btnsheet_rename, false);
        GridCell delete = new GridCell(R.string.scenelist_delete, R.drawable.ic_btnsheet_remove, false);

        list.add(edit);
        list.add(delete);

        // The enable row is seeded with the rule's current state before the sheet adapter binds
        // it.
        enable.setHighlighted(ii.enabled);
        SheetAdapter adapt = new SheetAdapter(list);
        adapt.setListener(new SheetAdapter.SheetListener() {
            @Override
            public void onItemClick(SheetAdapter.SheetViewHolder holder, int position) {
                // Any row tap closes the sheet first. A tap on the enable row (position 0) does
                // nothing more, because enable changes arrive through onToggle.
                dismissSheet();

                Log.v("RuleListAdpater", "onclick " + position);
                if(position == 1){
                    openEditor(ii);
                }
                else if(position == 2){
                    confirmDelete(ii);
                }
            }

            @Override
            public void onToggle(boolean toggle, int position) {
                // setRuleEnabled ignores a value equal to the current state, so toggle reports
                // that repeat it cause no request.
                setRuleEnabled(ii, toggle);
            }
        });

        View v = activity.getLayoutInflater().inflate(R.layout.sheet_main, null);
        RecyclerView rv = (RecyclerView) v.findViewById(R.id.recyclerView);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapt);

        // A new dialog is built on each open and kept in bottomSheet so dismissSheet can close it
        // later.
        bottomSheet = new BottomSheetDialog(activity);
        bottomSheet.setContentView(v);
        bottomSheet.show();
    }

    public RuleListener getListener(){
        return listener;
    }
}
