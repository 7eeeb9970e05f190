/*
 * Lists scenes in a RecyclerView and supports an edit mode. In edit mode each row shows a checkbox
 * in place of the more button. Each checkbox reads and writes SceneItem.enabled. Checking one box
 * clears the flag on every other scene, so after a checkbox change at most one scene is marked.
 * setAllChecked marks all or none, and getCheckedScenes returns copies of the marked scenes. In
 * normal mode the more button opens a popup menu on tablets and a bottom sheet otherwise, each
 * offering edit and delete. Delete removes the scene locally, asks RuleManager to delete it, and
 * then reports onChanged.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.SmartRouterDatabase;
import com.zenvivio.smartrouter2.remote.RuleManager;
import com.zenvivio.smartrouter2.topic.GridCell;
import com.zenvivio.smartrouter2.topic.SceneItem;
import com.zenvivio.smartrouter2.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class SceneListAdapter extends RecyclerView.Adapter {
    private SceneListener listener;
    /**
     * Applied only in bindItem, which is why setEditMode refreshes every row.
     */
    private boolean editMode = false;
    private List<SceneItem> scenes = null;
    private BottomSheetDialog bottomSheet;
    private Activity activity;
    protected SmartRouterDatabase manager;

    /**
     * onItemClick reports row taps. onChanged fires after a checkbox change and after a delete
     * request returns.
     */
    public interface SceneListener{
        void onItemClick(SceneViewHolder holder, int position);
        void onChanged();
    }

    public static class SceneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private SceneListAdapter adapter;
        public View tickContainer;
        public CheckBox tickCheck;
        public TextView primaryInfo;
        public ImageView moreButton;
        public TextView secondaryInfo;


        public SceneViewHolder(View itemView, SceneListAdapter adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.adapter = adapter;

            primaryInfo = (TextView) itemView.findViewById(R.id.primary_info);
            moreButton = (ImageView) itemView.findViewById(R.id.act_routerlist_more);
            secondaryInfo = (TextView) itemView.findViewById(R.id.secondary_info);
            tickContainer = itemView.findViewById(R.id.chk_tick_container);
            tickCheck = (CheckBox) itemView.findViewById(R.id.chk_tick);
        }

        @Override
        public void onClick(View view) {
            // The listener is read from the adapter at click time, and with none set the tap is
            // ignored.
            SceneListAdapter.SceneListener listener = adapter.getListener();
            if(listener != null){
                listener.onItemClick(this,e());
            }
        }
    }

    public SceneListAdapter(Activity activity, List<SceneItem> sceneList){
        scenes = sceneList;
        this.activity = activity;
        manager = SmartRouterDatabase.getInstance(activity);
    }

    @Override
    public int getItemCount() {
        // A null scene list counts as empty.
        return (scenes==null)?0:scenes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return createSceneViewHolder(viewGroup, position);
    }

    public SceneViewHolder createSceneViewHolder(ViewGroup viewGroup, int position){
        //create a new view
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View itemLayoutView = inflater.inflate(R.layout.item_scenelist, null);
        SceneViewHolder viewHolder = new SceneViewHolder(itemLayoutView, this);
        itemLayoutView.setTag(viewHolder);

        return viewHolder;
    }

    @Override
    public void a(RecyclerView.ViewHolder holder) {
        resetViewHolder(((SceneViewHolder)holder));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        bindItem((SceneViewHolder)viewHolder, position);
    }

    public void setListener(SceneListener listener){
        this.listener = listener;
    }

    /**
     * Clears the checkbox listener so a holder that is reused cannot report a check change for the
     * scene it showed before.
     */
    public void resetViewHolder(final SceneViewHolder holder){
        super.a(holder);
        if (holder.tickCheck != null){
            holder.tickCheck.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Each bind sets visibility, text and listeners again for the scene at this position. The
     * count text uses the singular string for 0 or 1 devices and the plural string from 2 up.
     */
    public void bindItem(final SceneViewHolder holder, final int position){

        final SceneItem scene = scenes.get(position);

        holder.primaryInfo.setText(scene.title);
        holder.tickContainer.setVisibility(editMode? View.VISIBLE:View.GONE);
        holder.moreButton.setVisibility(editMode?View.GONE:View.VISIBLE);
        int n = scene.devices.size();
        String str = String.format(
                activity.getString(n<=1? R.string.scenelist_num_accessories_singular : R.string.scenelist_num_accessories_plural),
                n);
        holder.secondaryInfo.setText(str);

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionSheet(holder.moreButton, scene);
            }
        });

        // The listener is removed before setChecked, so restoring the stored state does not run
        // the single-selection logic below and start another refresh.
        holder.tickCheck.setOnCheckedChangeListener(null);
        holder.tickCheck.setChecked(scene.enabled);
        holder.tickCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // For example, with A checked, checking B clears A and sets B. Unchecking B leaves
                // no scene marked.
                if (scenes != null){
                    for (SceneItem scn : scenes)
                        scn.enabled = false;
                }

                scene.enabled = isChecked;
                // Every row is rebound so the other checkboxes show their cleared state.
                notifyDataSetChanged();
                if (listener != null)
                    listener.onChanged();
            }
        });
    }

    private boolean dismissSheet(){
        boolean result = false;

        if(bottomSheet != null && bottomSheet.isShowing()){
            bottomSheet.dismiss();
            result = true;
        }

        return result;
    }

    /**
     * Tablet form of the row menu, built from menu_scene_list_more and anchored to the tapped
     * view. Edit opens ActivityAddScene with the scene as "SceneInfo" and request code 4. Delete
     * goes through the confirmation dialog. Any other item id is reported as not consumed.
     */
    private void showPopupMenu(View view, final SceneItem scene){
        ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.MyThemePopup);

        MenuBuilder menu = new MenuBuilder(wrapper);
        MenuInflater inflater = new MenuInflater(wrapper);
        inflater.inflate(R.menu.menu_scene_list_more, menu);
        MenuPopupHelper popup = new MenuPopupHelper(wrapper, menu, view);
        popup.a(true);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public void onMenuModeChange(MenuBuilder menuBuilder) {
            }

            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
                boolean consumed = true;
                switch (menuItem.getItemId()){
                    case R.id.menu_scene_more_edit:
                        Intent gotoPage = new Intent();
                        gotoPage.setClass(activity, ActivityAddScene.class);
                        gotoPage.putExtra("SceneInfo", scene);
                        activity.startActivityForResult(gotoPage, 4);
                        if (BaseActivity.useSlideOut)
                            activity.overridePendingTransition(R.anim.pg_right_area_in, 0);
                        break;
                    case R.id.menu_scene_more_delete:
                        confirmDelete(scene);
                        break;
                    default:
                        consumed = false;
                        break;
                }
                return consumed;
            }
        });

        // offsetY is 5dp converted to pixels for the activity's display density.
        int offsetY = (int)UiUtils.dpToPx(5, activity);
        Log.v("SceneListAdpater", "sss "+ view.getWidth());
        popup.a(0, -offsetY);
    }

    /**
     * A tap while a sheet is visible only closes it. On phones the sheet has edit at index 0 and
     * delete at index 1, which the position checks below depend on.
     */
    private void showActionSheet(View view, final SceneItem scene){

        if(dismissSheet())
            return;

        if(myApplication.getInstance().isTablet){
            showPopupMenu(view, scene);
            return;
        }

        List<GridCell> list = new ArrayList<GridCell>();

        GridCell edit = new GridCell(R.string.scenelist_edit, R.drawable.ic_btnsheet_rename, false);
        GridCell delete = new GridCell(R.string.scenelist_delete, R.drawable.ic_btnsheet_remove, false);

        list.add(edit);
        list.add(delete);

        SheetAdapter adapt = new SheetAdapter(list);
        adapt.setListener(new SheetAdapter.SheetListener() {
            @Override
            public void onItemClick(SheetAdapter.SheetViewHolder holder, int position) {
                // The sheet is closed before the editor or the dialog opens.
                dismissSheet();

                Log.v("SceneListAdpater", "onclick " + position);

                if (position == 0){
                    Intent gotoPage = new Intent();
                    gotoPage.setClass(activity, ActivityAddScene.class);
                    gotoPage.putExtra("SceneInfo", scene);

                    activity.startActivityForResult(gotoPage, 4);
                    if (BaseActivity.useSlideOut)
                        activity.overridePendingTransition(R.anim.pg_right_area_in, 0);
                }
                else if(position == 1){
                    confirmDelete(scene);
                }
            }

            @Override
            public void onToggle(boolean toggle, int position) {
            }
        });

        View v = activity.getLayoutInflater().inflate(R.layout.sheet_main, null);
        RecyclerView rv = (RecyclerView) v.findViewById(R.id.recyclerView);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapt);

        bottomSheet = new BottomSheetDialog(activity);
        bottomSheet.setContentView(v);
        bottomSheet.show();
    }

    /**
     * After the dialog callback, the scene is removed from the shared list and the rows are
     * refreshed. The server delete is then keyed by scene.duration, with the busy state shown
     * until it returns.
     */
    private void confirmDelete(final SceneItem scene){
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) { }
        };

        MaterialDialog.SingleButtonCallback callback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                scenes.remove(scene);
                notifyDataSetChanged();

                final BaseActivity baseActivity = (BaseActivity) activity;
                RuleManager clientManager = new RuleManager();
                baseActivity.showBusy(true);
                clientManager.deleteScene(scene.duration, new RuleManager.BoolCallback() {
                    @Override
                    public void onResult(boolean b) {
                        baseActivity.showBusy(false);
                        if (listener != null)
                            listener.onChanged();
                    }
                });
            }
        };

        // The dialog_delete_msg format gets the scene title as its argument.
        String msg = String.format(activity.getResources().getString(R.string.dialog_delete_msg), scene.title);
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
     * Refreshes every row so each one switches between checkbox and more button.
     */
    public void setEditMode(boolean bEdit){
        editMode = bEdit;
        notifyDataSetChanged();
    }

    public SceneListener getListener(){
        return listener;
    }

    /**
     * Unlike the checkbox handler, this can mark every scene at once. It sets the flags directly
     * and then rebinds the rows.
     */
    public void setAllChecked(boolean checked){
        if (scenes != null){
            for (SceneItem scn : scenes)
                scn.enabled = checked;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns copies made with copy() rather than the list's own items. A scene whose copy throws
     * CloneNotSupportedException is left out. A null scene list gives an empty result.
     */
    public List<SceneItem> getCheckedScenes(){
        List<SceneItem> result = new ArrayList<SceneItem>();
        if (scenes != null){
            for (SceneItem scn : scenes){
                if(scn.enabled){
                    try {
                        result.add(scn.copy());
                    }catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }
}
