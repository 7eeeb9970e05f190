/*
 * Shows a list of ActionInfo entries, each with a checkbox tied to the entry's repeat flag,
 * grouped under headers that show the model of the router found for the entry's key. RecyclerView
 * calls onCreateViewHolder and onBindViewHolder, which hand off to createCheckboxViewHolder and
 * bindCheckboxItem. Ticking a box writes straight into the ActionInfo held in the list and then
 * calls the listener's onChanged. Row taps go through the holder to listener.onItemClick.
 * getCheckedItems builds a new list holding copy() of each entry whose repeat flag is set.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.topic.ActionInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;

import java.util.ArrayList;
import java.util.List;

public class IrCheckboxListAdapter extends RecyclerView.Adapter {

    /**
     * Holds the header, primary text and checkbox views of one row. It looks up the adapter's
     * listener when a click happens, so a listener set after the holder was built is still used.
     */
    public static class IrCheckboxViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /// Reference of ViewHolder's parent adapter
        private IrCheckboxListAdapter adapter;

        /// Heading shown on the top of a section, indicates the hub. Can be invisible for repeat items.
        public TextView header;

        /// Item's primary info, such as name.
        public TextView primaryInfo;

        public CheckBox tickBox;

        /**
         * The whole row view gets this holder as its click listener. The lookups expect a view
         * with these ids, such as one inflated from item_irlist_checkbox.
         */
        public IrCheckboxViewHolder(View v, IrCheckboxListAdapter adapter) {
            super(v);
            v.setOnClickListener(this);
            this.adapter = adapter;
            header = (TextView) v.findViewById(R.id.activity_item_header);
            primaryInfo = (TextView)v.findViewById(R.id.primary_info);
            tickBox = (CheckBox) v.findViewById(R.id.chk_tick);
        }

        @Override
        public void onClick(View v) {
            // If no listener is set, a row tap does nothing.
            IrCheckboxListener listener = adapter.getListener();
            if (listener != null)
                listener.onItemClick(this, e());
        }
    }

    /**
     * onItemClick fires on a row tap. onChanged fires after a checkbox has already written its new
     * state into an item's repeat flag.
     */
    public interface IrCheckboxListener {
        void onItemClick(IrCheckboxViewHolder holder, int pos);
        void onChanged();
    }

    /**
     * The caller's list, kept by reference, whose elements have their repeat flags changed by the
     * checkboxes. A null list shows zero rows.
     */
    private List<ActionInfo> items = null;
    private IrCheckboxListener listener;

    private Activity activity;

    private int selectedCount=0;
    public IrCheckboxListAdapter(Activity activity, List<ActionInfo> items) {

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
    public IrCheckboxViewHolder createCheckboxViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_irlist_checkbox, null);

        IrCheckboxViewHolder holder = new IrCheckboxViewHolder(view, this);
        view.setTag(holder);
        return holder;
    }

    /**
     * Forwards the holder to {@link #recycleHolder(IrCheckboxViewHolder)}.
     * @param holder ViewHolder instance
     */
    @Override
    public void a(RecyclerView.ViewHolder holder) {
        // The cast expects every holder of this adapter to come from createCheckboxViewHolder.
        recycleHolder((IrCheckboxViewHolder)holder);
    }

    /**
     * Bind data to ViewHolder.
     * @param holder ViewHolder instance
     * @param pos position
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos) {
        bindCheckboxItem((IrCheckboxViewHolder) holder, pos);


    }

    public void setListener(IrCheckboxListener listener) {
        this.listener = listener;
    }


    public void recycleHolder(IrCheckboxViewHolder holder) {
        super.a(holder);
    }

    public void bindCheckboxItem(final IrCheckboxViewHolder holder, int pos) {
        // Only positions below getItemCount are bound, so items is non-null here.
        final ActionInfo item = items.get(pos);
        int prevIndex = pos - 1;
        // Detach the listener of a previously bound item before restoring the state.
        holder.tickBox.setOnCheckedChangeListener(null);
        holder.tickBox.setChecked(item.repeat);

        // A new listener captures this item, so a tick on a reused holder changes the item now
        // shown and not an earlier one. The flag is written before onChanged runs, so the callback
        // sees the new value.
        holder.tickBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                item.repeat = isChecked;
                if(listener!=null)
                    listener.onChanged();

            }
        });

        // The header shows for row 0 and for each row whose key differs from the row above. For
        // example, keys A, A, B show headers on rows 0 and 2 only. Entries with the same key are
        // grouped only when they sit next to each other.
        boolean shouldShow = false;
        if (prevIndex>=0)
            shouldShow = !getItem(prevIndex).key.equals(item.key);
        else
            shouldShow = true;
        holder.header.setVisibility((shouldShow ? View.VISIBLE : View.GONE));
        // The header text is set even when the header is hidden. If getRouterByMac finds nothing
        // for the item's key, the header reads "n/a".
        RouterInfo hub1=myApplication.getInstance().getRouterByMac(item.key);
        if(hub1==null)
            holder.header.setText("n/a");
        else
            holder.header.setText(hub1.model);
        holder.primaryInfo.setText(item.command);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createCheckboxViewHolder(parent, type);
    }


    public List<ActionInfo> getCheckedItems(){
        List<ActionInfo> checkedItems= new ArrayList<>();
        for (final ActionInfo i:items) {
            // If copy throws CloneNotSupportedException, the exception is printed and that entry
            // is left out, so the result can hold fewer entries than are ticked.
            try {
                if(i.repeat)
                checkedItems.add(i.copy());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

        }
        return checkedItems;
    }

    public IrCheckboxListener getListener() {
        return listener;
    }

    /**
     * Returns null for a null or empty list. Otherwise index must be within the list's range.
     */
    public ActionInfo getItem(int index) {
        if(items==null || items.isEmpty()) return null;
        return items.get(index);
    }
}
