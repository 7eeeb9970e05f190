/*
 * Lists IR codes. With no hub they are grouped under per-format headers; with a hub whose type is
 * non-negative, only codes of that format are listed and the headers are hidden. The constructor
 * either keeps the caller's list or builds a filtered list of copies, then sorts it by format,
 * learned codes first, and then by the sort mode saved in SharedPreferences. Learned codes bind as
 * a ir_learn row with no details or more button. Other codes show their name, category and remark,
 * a brand-based icon and a more button. The more button opens a bottom sheet or a tablet popup
 * offering edit, via listener.onEdit, and delete, which after confirmation removes the code from
 * the list and from SmartRouterDatabase.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.SmartRouterDatabase;
import com.zenvivio.smartrouter2.topic.GridCell;
import com.zenvivio.smartrouter2.topic.IrCode;
import com.zenvivio.smartrouter2.topic.RouterInfo;
import com.zenvivio.smartrouter2.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IrListAdapter extends RecyclerView.Adapter {

    /**
     * Indexed by the number stored in a code's device.brand. Entry 0 holds 0 rather than a
     * drawable, and indices 1 to 10 hold type icons.
     */
    public static int[] iconTypes = {
            0,
            R.drawable.ic_ir_type_tv,
            R.drawable.ic_ir_type_ac,
            R.drawable.ic_ir_type_set_top_box,
            R.drawable.ic_ir_type_amp,
            R.drawable.ic_ir_type_dvd,
            R.drawable.ic_ir_type_mp3,
            R.drawable.ic_ir_type_game,
            R.drawable.ic_ir_type_fan,
            R.drawable.ic_ir_type_projector,
            R.drawable.ic_ir_type_robot,
    };

    /**
     * Holds the views of one row. It looks up the adapter's listener at click time, so a listener
     * set later is still used, and a null listener ignores taps.
     */
    public static class IrListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /// Reference of ViewHolder's parent adapter
        private IrListAdapter adapter;

        /// Heading shown on the top of a section, indicates the hub. Can be invisible for repeat items.
        public TextView header;

        /// Data container holding the rest of UI.
        public View itemLayout;

        /// Item's primary info, such as name.
        public TextView primaryInfo;

        /// Item's secondary info, such as status.
        public TextView secondaryInfo;

        /// Item's image view, used as picture or shape of an object
        public ImageView iconView;

        /// The more button
        public ImageView moreButton;

        public View imgPart;
        public View divider;

        public IrListViewHolder(View v, IrListAdapter adapter) {
            super(v);
            v.setOnClickListener(this);
            this.adapter = adapter;
            header = (TextView) v.findViewById(R.id.iot_item_header);
            itemLayout = v.findViewById(R.id.iot_item_layout);
            primaryInfo = (TextView)v.findViewById(R.id.primary_info);
            secondaryInfo = (TextView)v.findViewById(R.id.secondary_info);
            iconView = (ImageView)v.findViewById(R.id.icon_iot);
            moreButton = (ImageView) v.findViewById(R.id.act_more);
            imgPart = v.findViewById(R.id.img_part);
            divider = v.findViewById(R.id.divider);
        }

        @Override
        public void onClick(View v) {
            IrListListener listener = adapter.getListener();
            if (listener != null)
                listener.onItemClick(this, e());
        }
    }


    /**
     * onItemClick fires on a row tap. onEdit fires when edit is picked from the sheet or the
     * popup.
     */
    public interface IrListListener {
        void onItemClick(IrListViewHolder holder, int pos);
        void onEdit(IrCode device);
    }

    /**
     * Either the caller's own list or a new list of filtered copies. It is sorted in place either
     * way, so without a hub filter the caller's list is reordered.
     */
    private List<IrCode> items = null;
    private RouterInfo hub =null;
    /**
     * Taken from the activity's routerManager, which is why the constructor needs a BaseActivity.
     * Any other Activity type throws ClassCastException.
     */
    private SmartRouterDatabase deviceManager;
    private IrListListener listener;
    /**
     * Read once in the constructor. Later changes to the preference only apply to a new adapter.
     */
    private int sortMode;

    private BottomSheetDialog sheetDialog;
    private MaterialDialog deleteDialog=null;

    private Activity activity;
    /**
     * The message fills the code's name into dialog_delete_msg. On confirm, the code is removed
     * from the list, then its database record is deleted, then e() is called.
     */
    private void showDeleteDialog(final IrCode device) {

        final MaterialDialog dialog = new MaterialDialog.Builder(activity).a(R.string.scenelist_delete).theme(Theme.LIGHT)
                .b(String.format(activity.getResources().getString(R.string.dialog_delete_msg), device.name))
                .d(R.string.btn_remove)
                .e(R.string.btn_cancel)  //cancel button
                .a(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // device is the object taken from items, so remove finds that very
                        // element.
                        items.remove(device);
                        deviceManager.deleteIrRecord(device);
                        e();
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
     * If a sheet is open, this tap only closes it. Tablets get a popup. Otherwise a bottom sheet
     * opens where position 0 is edit and 1 is delete, with no null check on listener for edit.
     */
    private void showMoreSheet(final IrListViewHolder holder, final IrCode device) {
        if (dismissSheet())
            return;
        if(myApplication.getInstance().isTablet){
            showPopupMenu(holder, device);
        }else {
            // Construct a sheet with menu items and show it.
            List<GridCell> moreSheetItems = new ArrayList<>();
            moreSheetItems.add(new GridCell(R.string.scenelist_edit, R.drawable.ic_btnsheet_edit, false));
            moreSheetItems.add(new GridCell(R.string.scenelist_delete, R.drawable.ic_btnsheet_remove, false));

            SheetAdapter adapter = new SheetAdapter(moreSheetItems);
            adapter.setListener(new SheetAdapter.SheetListener() {

                @Override
                public void onItemClick(SheetAdapter.SheetViewHolder holder, int pos) {
                    dismissSheet();
                    Log.v("IRListAdpater", "onclick " + pos);
                    if (pos == 0) {
                        // Edit.
                        listener.onEdit(device);
                    } else if (pos == 1) {
                        // Delete
                        showDeleteDialog(device);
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

            sheetDialog = new BottomSheetDialog(activity);
            sheetDialog.setContentView(view);
            sheetDialog.show();
        }
    }

    /**
     * Builds a popup themed with MyThemePopup from menu_ir_list_more, anchored at the row's more
     * button. The callback returns true for delete and edit and false for any other id.
     */
    private void showPopupMenu(final IrListViewHolder holder, final IrCode device){
        Context context = new ContextThemeWrapper(activity, R.style.MyThemePopup);
        MenuBuilder menuBuilder=new MenuBuilder(context);
        MenuInflater inflater = new MenuInflater(context);
        inflater.inflate(R.menu.menu_ir_list_more, menuBuilder);
        MenuPopupHelper popupMenu  = new MenuPopupHelper(context, menuBuilder, holder.moreButton);
        popupMenu.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
                int id=menuItem.getItemId();
                switch (id){

                    case R.id.menu_ir_more_delete:
                        // Delete
                        showDeleteDialog(device);
                        return true;
                    case R.id.menu_ir_more_edit:
                        // Edit.
                        listener.onEdit(device);
                        return true;
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menuBuilder) {

            }
        });
        // The second argument is 5 dp turned into pixels and negated.
        popupMenu.a(0,-(int)UiUtils.dpToPx(5.0F,activity));
    }
    private boolean dismissSheet() {
        if (sheetDialog != null && sheetDialog.isShowing()) {
            sheetDialog.dismiss();
            return true;
        }

        return false;
    }
    /**
     * With no hub, or a hub whose type is below 0, the caller's list is used as is and may be
     * null. Otherwise items must be non-null, and only codes whose format equals hub.type are
     * kept, each added through copy(). A code whose copy throws is printed and dropped.
     */
    public IrListAdapter(Activity activity, List<IrCode> items, RouterInfo hub) {
        this.hub = hub;
        deviceManager= ((BaseActivity)activity).routerManager;
        if (this.hub==null || this.hub.type<0) {
            this.items = items;
        } else {
            this.items = new ArrayList<>();
            for (final IrCode i : items){
                if (this.hub.type == i.format) {
                    try {
                        this.items.add(i.copy());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        this.activity = activity;

        // Reads "smartrouter2_sort" from the "smartrouter2" preferences in private mode. When the
        // key is absent it falls back to 0, which means ordering by name.
        SharedPreferences rebootPref = activity.getSharedPreferences("smartrouter2", 0);
        this.sortMode = rebootPref.getInt("smartrouter2_sort", 0);
        if (this.items!=null) {
            // A final local copy lets the anonymous comparator read the mode.
            final int sortMode = this.sortMode;
            // A raw Comparator, so compare casts its arguments and every element must be an
            // IrCode.
            Collections.sort(this.items, new Comparator() {
                public int compareCodes(IrCode lhs, IrCode rhs) {
                    // Sort first by hub format, then learned entries first, then by the chosen sort mode.
                    if (lhs.format != rhs.format) {
                        return Integer.valueOf(lhs.format).compareTo(Integer.valueOf(rhs.format));
                    } else if (!lhs.learned) {
                        if (rhs.learned)
                            return 1;
                        else {
                            if (sortMode == 1) {
                                // Mode 1 compares device.brand ignoring case.
                                return lhs.device.brand.compareToIgnoreCase(rhs.device.brand);
                            } else if (sortMode == 2) {
                                // Mode 2 puts the largest lastUsed first. For example, lhs 100
                                // against rhs 200 returns 1, so the code with 200 comes first.
                                if (lhs.lastUsed < rhs.lastUsed) {
                                    return 1;
                                } else if (lhs.lastUsed > rhs.lastUsed) {
                                    return -1;
                                }
                                return 0;
                            } else {
                                // Any other mode compares names ignoring case, with null names
                                // last. For example, "tv", null and "AC" sort as "AC", "tv", null.
                                if (lhs.name == null) {
                                    return rhs.name == null ? 0 : 1;
                                } else if (rhs.name == null) {
                                    return -1;
                                } else {
                                    return lhs.name.compareToIgnoreCase(rhs.name);
                                }
                            }
                        }
                    }
                    // lhs is learned here. It goes before a non-learned rhs and ties with a
                    // learned rhs.
                    return rhs.learned ? 0 : -1;
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareCodes((IrCode)lhs, (IrCode)rhs);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Create a view holder to display an IrCode item.
     * @param parent parent of the view
     * @param type view type
     * @return new view holder instance
     */
    public IrListViewHolder createListViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_irlist, null);

        IrListViewHolder holder = new IrListViewHolder(view, this);
        view.setTag(holder);
        return holder;
    }

    /**
     * Forwards the holder to {@link #recycleHolder(IrListViewHolder)}.
     * @param holder ViewHolder instance
     */
    @Override
    public void a(RecyclerView.ViewHolder holder) {
        recycleHolder((IrListViewHolder)holder);
    }

    /**
     * Bind data to ViewHolder.
     * @param holder ViewHolder instance
     * @param pos position
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos) {
        bindItem((IrListViewHolder) holder, pos);


    }

    public void setListener(IrListListener listener) {
        this.listener = listener;
    }


    public void recycleHolder(IrListViewHolder holder) {
        super.a(holder);
    }

    public void bindItem(final IrListViewHolder holder, int pos) {
        final IrCode device = items.get(pos);
        int prevIndex = pos - 1;
        // Without a hub the header starts each format group; with a hub it stays hidden.
        boolean shouldShow = prevIndex>=0 && hub==null ? getItem(prevIndex).format != device.format : hub==null;
        // For example, with no hub, formats 1, 1, 2 show headers on rows 0 and 2.
        holder.header.setVisibility((shouldShow ? View.VISIBLE : View.GONE));
        if (hub==null) {
            // The header text comes from getRouterByType with the code's format, and reads "n/a"
            // when none is found. With a hub the text is not set, since the header stays hidden.
            RouterInfo hub1 = myApplication.getInstance().getRouterByType(device.format);
            if (hub1==null)
                holder.header.setText("n/a");
            else
                holder.header.setText(hub1.model);
        }
        // The cast expects itemLayout to sit inside a LinearLayout. The height is set on every
        // bind because a reused holder can switch between learned and non-learned rows.
        LinearLayout.LayoutParams layoutParams =(LinearLayout.LayoutParams)holder.itemLayout.getLayoutParams();
        if(device.learned){
            layoutParams.height=(int) activity.getResources().getDimension(R.dimen.irlist_learn_height);
        }else {
            layoutParams.height=(int) activity.getResources().getDimension(R.dimen.irlist_pridaza_height);
        }
        holder.itemLayout.setLayoutParams(layoutParams);
        if(device.learned) {
            holder.primaryInfo.setText(R.string.ir_learn);
            holder.imgPart.setVisibility(View.GONE);
            holder.secondaryInfo.setVisibility(View.GONE);
            holder.moreButton.setVisibility(View.GONE);
        }else {
            holder.primaryInfo.setText(device.name);
            // Category and remark are joined by a comma, for example "TV,bedroom". For codes that
            // are not learned, pairedDevice must be non-null.
            holder.secondaryInfo.setText(device.pairedDevice.category+","+device.remark);
            holder.imgPart.setVisibility(View.VISIBLE);
            holder.secondaryInfo.setVisibility(View.VISIBLE);
            holder.moreButton.setVisibility(View.VISIBLE);
            // brand must hold a decimal number. A value of 11 or more fails the check below and
            // leaves whatever icon the reused holder last showed.
            int brandIdx=Integer.valueOf(device.device.brand);
            if(brandIdx< iconTypes.length)
                holder.iconView.setImageResource(iconTypes[brandIdx]);
        }
        // Set again on each bind, so the listener captures the code this holder now shows.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showMoreSheet(holder, device);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createListViewHolder(parent, type);
    }

    public IrListListener getListener() {
        return listener;
    }

    /**
     * Returns null for a null or empty list. Otherwise index must be within range.
     */
    public IrCode getItem(int index) {
        if(items==null || items.isEmpty()) return null;
        return items.get(index);
    }
}
