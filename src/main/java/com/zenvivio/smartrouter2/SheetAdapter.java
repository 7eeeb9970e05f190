/*
 * Feeds the rows of a bottom sheet from a list of GridCell. Each row shows the cell's getRow() as
 * its title text and getColumn() as its image resource. The switch is shown only when the cell's
 * selected flag is set, and it is checked from the highlighted flag. Row taps and switch changes
 * go to the SheetListener with the row position, and the listener is read from the adapter at the
 * time of each event.
 */
package com.zenvivio.smartrouter2;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.topic.GridCell;

import java.util.List;

public class SheetAdapter extends RecyclerView.Adapter {

    public interface SheetListener{
        void onItemClick(SheetViewHolder holder, int position);
        void onToggle(boolean checked, int position);
    }

    private SheetListener listener;
    private List<GridCell> items;

    public static class SheetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        private SheetAdapter adapter;
        ImageView iconView;
        TextView titleView;
        SwitchCompat toggle;

        public SheetViewHolder(View view, SheetAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            this.adapter = adapter;

            iconView = (ImageView) view.findViewById(R.id.imageView);
            titleView = (TextView) view.findViewById(R.id.textView);
            toggle = (SwitchCompat) view.findViewById(R.id.myswitch);
            // The switch listener is attached once, here, so the setChecked call in bind reports
            // onToggle whenever the bound value differs from the switch's current state.
            toggle.setOnCheckedChangeListener(this);
        }

        public void bind(GridCell cell){
            titleView.setText(cell.getRow());
            iconView.setImageResource(cell.getColumn());
            toggle.setVisibility(cell.selected?View.VISIBLE:View.GONE);
            toggle.setChecked(cell.highlighted);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SheetAdapter.SheetListener listener = adapter.getListener();
            if(listener != null){
                listener.onToggle(isChecked, e());
            }
        }

        @Override
        public void onClick(View view) {
            SheetAdapter.SheetListener listener = adapter.getListener();
            if(listener != null){
                listener.onItemClick(this,e());
            }
        }
    }

    public SheetAdapter(List<GridCell> items){
        super();
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return createSheetViewHolder(viewGroup, position);
    }

    public SheetViewHolder createSheetViewHolder(ViewGroup viewGroup, int position){
        //create a new view
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_sheet_main, viewGroup, false);
        SheetViewHolder viewHolder = new SheetViewHolder(view, this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        bindItem((SheetViewHolder)viewHolder, position);
    }

    /**
     * The holder does the binding, and bind does not reset the switch listener, so rebinding a
     * recycled holder can report a toggle for the cell at that position.
     */
    public void bindItem(SheetViewHolder holder, int position){
        GridCell cell = items.get(position);
        holder.bind(cell);
    }

    public void setListener(SheetListener listener){
        this.listener = listener;
    }

    public SheetListener getListener(){
        return listener;
    }
}
