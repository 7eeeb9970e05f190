/*
 * Shows the ActionInfo entries of one hub. Enabled entries show their command, an IR icon and a
 * more button; other entries show the ir_add_new_control text with an add icon and no more button.
 * The more button opens a bottom sheet on phones or a popup menu on tablets. Both offer rename,
 * which opens a dialog that checks the name, writes it into the item and saves it through
 * saveRename, and edit, which goes to listener.onEdit. saveRename picks its path from
 * hub.getModelType(): an IR panel command for 0, an MQTTService intent for 1. The shared
 * sheetDialog field lets a second tap on more close an open sheet instead of stacking a new one.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomSheetDialog;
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
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.MQTTService;
import com.zenvivio.smartrouter2.topic.ActionInfo;
import com.zenvivio.smartrouter2.topic.GridCell;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class IrLearnListAdapter extends RecyclerView.Adapter {

    /**
     * Holds the views of one row. It looks up the adapter's listener at click time, so a listener
     * set later is still used, and a null listener makes the tap do nothing.
     */
    public static class IrLearnViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /// Reference of ViewHolder's parent adapter
        private IrLearnListAdapter adapter;

        /// Item's primary info, such as name.
        public TextView primaryInfo;

        /// Item's image view, used as picture or shape of an object
        public ImageView iconView;

        /// The more button
        public ImageView moreButton;

        public View imgPart;
        public View divider;

        public IrLearnViewHolder(View v, IrLearnListAdapter adapter) {
            super(v);
            v.setOnClickListener(this);
            this.adapter = adapter;
            primaryInfo = (TextView)v.findViewById(R.id.primary_info);
            iconView = (ImageView)v.findViewById(R.id.icon_iot);
            moreButton = (ImageView) v.findViewById(R.id.act_more);
            imgPart = v.findViewById(R.id.img_part);
            divider = v.findViewById(R.id.divider);
        }

        @Override
        public void onClick(View v) {
            IrLearnListener listener = adapter.getListener();
            if (listener != null)
                listener.onItemClick(this, e());
        }

    }

    /**
     * onItemClick fires on a row tap. onEdit fires when edit is picked from the bottom sheet or
     * the popup menu.
     */
    public interface IrLearnListener {
        void onItemClick(IrLearnViewHolder holder, int pos);
        void onEdit(ActionInfo item);
    }

    /**
     * The caller's list, kept by reference. A rename writes the new command into its elements in
     * place.
     */
    private List<ActionInfo> items = null;
    /**
     * saveRename reads its model type and passes it on, so it must be non-null before a rename is
     * confirmed.
     */
    private RouterInfo hub =null;
    private IrLearnListener listener;

    /**
     * The last bottom sheet shown. dismissSheet checks whether it is still showing.
     */
    private BottomSheetDialog sheetDialog;
    private MaterialDialog renameDialog=null;

    private Activity activity;
    /**
     * The title depends on item.enabled: the rename title for existing entries,
     * ir_new_controll_name_title for the add entry.
     */
    private void showRenameDialog(final ActionInfo item) {
        final MaterialDialog dialog = new MaterialDialog.Builder(activity).a(item.enabled?R.string.dialog_rename_title:R.string.ir_new_controll_name_title).theme(Theme.LIGHT)
                .customView(R.layout.dialog_add_ir, true)
                .d(android.R.string.ok)
                .e(android.R.string.cancel)  //cancel button
                .a(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        // The name is used as typed, untrimmed. The text watcher below only looks
                        // at the trimmed length to enable the button.
                        final String name = ((EditText) dialog.h().findViewById(R.id.newname))
                                .getEditableText().toString();

                        boolean invalid = false;
                        // Any of these nine characters rejects the name. For example, "TV/Living"
                        // contains "/", so an alert appears and the return leaves item.command and
                        // the saved data unchanged.
                        String[] SPECIAL_CHARS= { "/", "\\", ":", "*", "?", "\"", "<", ">", "|" };
                        for (int i=0; i<SPECIAL_CHARS.length; ++i) {
                            if (name.indexOf(SPECIAL_CHARS[i])!=-1) {
                                invalid = true;
                                break;
                            }
                        }
                        if(invalid){
                            UiUtils.showAlert(activity.getString(R.string.ir_new_controll_name_title), activity.getString(R.string.special_character), activity);
                            return;
                        }
                        // The new name goes into the item before saving. The in-memory item keeps
                        // it even if the save callback later reports failure.
                        item.command = name;

                        saveRename(item);
                    }
                })
                .c(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                    }
                })
                .b(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                })
                .d(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                })
                .b();
        // The positive button is kept so the text watcher can turn it on or off.
        final View positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
        final EditText nameField = (EditText) dialog.h().findViewById(R.id.newname);
        // The field is filled before the watcher is added, so the initial text does not trigger
        // the watcher.
        nameField.setText(item.command);
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The button is enabled only when the trimmed text is non-empty. For example,
                    // "   " keeps it disabled.
                    positiveButton.setEnabled(charSequence.toString().trim().length() > 0);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The keyboard is hidden whenever the dialog closes, whichever way it closes.
                UiUtils.hideKeyboard(activity);
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Log.v("IRLearnListAdpater", "onShow ");
                // The keyboard is requested in onShow, once the field is part of a window on
                // screen.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();
        // The current name is kept until the user edits it.
        if(item.enabled)
          positiveButton.setEnabled(false);
    }

    /**
     * If a sheet is open, this tap only closes it. On tablets the options come from a popup
     * anchored at the row's more button. Elsewhere they come from a bottom sheet whose cell order
     * matters: position 0 is rename, 1 is edit.
     */
    private void showMoreSheet(final IrLearnViewHolder holder, final ActionInfo item) {
        if (dismissSheet())
            return;
        if(myApplication.getInstance().isTablet){
            showPopupMenu(holder, item);
        }else {
            List<GridCell> moreSheetItems = new ArrayList<>();
            moreSheetItems.add(new GridCell(R.string.routerlist_rename, R.drawable.ic_btnsheet_rename, false));
            moreSheetItems.add(new GridCell(R.string.scenelist_edit, R.drawable.ic_btnsheet_edit, false));

            SheetAdapter adapter = new SheetAdapter(moreSheetItems);
            adapter.setListener(new SheetAdapter.SheetListener() {

                @Override
                public void onItemClick(SheetAdapter.SheetViewHolder holder, int pos) {
                    // The sheet is closed first, so the rename dialog does not open on top of it.
                    dismissSheet();
                    Log.v("IRLearnListAdpater", "onclick " + pos);
                    // This path calls listener.onEdit without a null check, so a listener must be
                    // set before edit is chosen.
                    if (pos == 0) {
                        // Rename
                        showRenameDialog(item);
                    } else if (pos == 1) {
                        // Edit.
                        listener.onEdit(item);
                    }
                }

                @Override
                public void onToggle(boolean checked, int pos) {
                }

            });
            View view = activity.getLayoutInflater().inflate(R.layout.sheet_main, null);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setAdapter(adapter);

            // A new sheet is built on each open. The field is replaced, so dismissSheet always
            // sees the latest one.
            sheetDialog = new BottomSheetDialog(activity);
            sheetDialog.setContentView(view);
            sheetDialog.show();
        }
    }


    // Model type 0 saves the name through the IR panel, model type 1 through the MQTT service.
    private void saveRename(ActionInfo item) {
        // For any model type other than 0 or 1, no save is sent, but e() is still called.
        if(hub.getModelType()==0) {
            // A false result only shows err_ir_rename. A true result shows nothing.
            ActivityIRPanel.sendIrCommand(activity, ActivityIRPanel.IrCommand.SAVE, hub, item, new ActivityIRPanel.ResultCallback() {
                @Override
                public void onResult(boolean result) {
                    if (!result) {
                        UiUtils.showMessage(activity.getString(R.string.err_ir_rename), activity);
                    }
                }
            });
        }else if(hub.getModelType()==1){
            // The service gets the command "ircmd_setname" with the hub under RouterInfo.TAG and
            // the item under "IRLearnItem" as extras.
            Intent intent = new Intent(activity, MQTTService.class);
            intent.putExtra("cmd", "ircmd_setname");
            intent.putExtra(RouterInfo.TAG, hub);
            intent.putExtra("IRLearnItem", item);
            activity.startService(intent);
        }
        e();
    }

    /**
     * Builds a popup themed with MyThemePopup from menu_ir_list_learn_more, anchored at the
     * holder's more button, with icons forced to show.
     */
    private void showPopupMenu(final IrLearnViewHolder holder, final ActionInfo item){
        Context context = new ContextThemeWrapper(activity, R.style.MyThemePopup);
        MenuBuilder menuBuilder=new MenuBuilder(context);
        MenuInflater inflater = new MenuInflater(context);
        inflater.inflate(R.menu.menu_ir_list_learn_more, menuBuilder);
        MenuPopupHelper optionsMenu = new MenuPopupHelper(context, menuBuilder, holder.moreButton);
        optionsMenu.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item1) {
                // Ids other than rename and edit return false, so the menu treats them as not
                // handled.
                int itemId=item1.getItemId();
                switch (itemId){
                    case R.id.menu_ir_more_rename:
                        showRenameDialog(item);
                        return true;
                    case R.id.menu_ir_more_edit:
                        listener.onEdit(item);
                        return true;
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menuBuilder) {

            }
        });
        // The second argument is 5 dp turned into pixels and negated.
        optionsMenu.a(0,-(int)UiUtils.dpToPx(5.0F,activity));

    }
    /**
     * Returns true only when a sheet was showing and has now been dismissed. This lets
     * showMoreSheet use a second tap to close the sheet.
     */
    private boolean dismissSheet() {
        if (sheetDialog != null && sheetDialog.isShowing()) {
            sheetDialog.dismiss();
            return true;
        }

        return false;
    }
    /**
     * Stores the list and hub by reference. Nothing is copied or filtered.
     */
    public IrLearnListAdapter(Activity activity, List<ActionInfo> items, RouterInfo hub) {
        this.hub = hub;

        this.items = items;
        this.activity = activity;

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Create a view holder to display an ActionInfo item.
     * @param parent parent of the view
     * @param type view type
     * @return new view holder instance
     */
    public IrLearnViewHolder createLearnViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The row is inflated without a parent.
        View view = inflater.inflate(R.layout.item_irlearnlist, null);

        IrLearnViewHolder holder = new IrLearnViewHolder(view, this);
        view.setTag(holder);
        return holder;
    }

    /**
     * Forwards the holder to {@link #recycleHolder(IrLearnViewHolder)}.
     * @param holder ViewHolder instance
     */
    @Override
    public void a(RecyclerView.ViewHolder holder) {
        recycleHolder((IrLearnViewHolder)holder);
    }

    /**
     * Bind data to ViewHolder.
     * @param holder ViewHolder instance
     * @param pos position
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos) {
        bindLearnItem((IrLearnViewHolder) holder, pos);


    }

    public void setListener(IrLearnListener listener) {
        this.listener = listener;
    }


    public void recycleHolder(IrLearnViewHolder holder) {
        super.a(holder);
    }

    /**
     * The click listener is set again on every bind, so a reused holder opens the sheet for the
     * item it now shows. It is set even while the more button is hidden.
     */
    public void bindLearnItem(final IrLearnViewHolder holder, int pos) {
        final ActionInfo item = items.get(pos);

        // item.enabled decides between a named entry and the add row. Each branch sets the text,
        // icon and button visibility, so nothing is left over from a previous bind.
        if(item.enabled) {
            holder.primaryInfo.setText(item.command);
            holder.iconView.setImageResource(R.drawable.ic_ir);
            holder.moreButton.setVisibility(View.VISIBLE);
        }else {
            holder.primaryInfo.setText(R.string.ir_add_new_control);
            holder.iconView.setImageResource(R.drawable.ic_add);
            holder.moreButton.setVisibility(View.GONE);
        }
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showMoreSheet(holder, item);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createLearnViewHolder(parent, type);
    }

    public IrLearnListener getListener() {
        return listener;
    }

    /**
     * Returns null for a null or empty list. Otherwise index must be within range.
     */
    public ActionInfo getItem(int index) {
        if(items==null || items.isEmpty()) return null;
        return items.get(index);
    }
}
