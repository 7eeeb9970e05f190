/*
 * Shows routers as a single-choice list in which the chosen router is the only one whose paired
 * flag is true. Tapping a row calls selectItem, which sets paired on that router alone and clears
 * it on the others, and then hands the tap to the click listener if one is set. Binding sets the
 * radio button and the row container's visibility from paired, so the radio button only mirrors
 * the selection and cannot change it.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.topic.RouterInfo;

import java.util.List;

public class RouterLocationAdapter extends RecyclerView.Adapter<RouterLocationAdapter.LocationViewHolder> {

    public static class LocationViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private RouterLocationAdapter adapter;

        public TextView primaryInfo;
        public ImageView iconView;

        public RadioButton radioButton;

        public LinearLayout container;


        public LocationViewHolder(View v, RouterLocationAdapter adapter) {
            super(v);

            v.setOnClickListener(this);

            this.adapter = adapter;

            primaryInfo = (TextView) v.findViewById(R.id.primary_info);
            iconView = (ImageView) v.findViewById(R.id.icon_router);
            radioButton = (RadioButton) v.findViewById(R.id.chk_radiobutton);
            container = (LinearLayout) v.findViewById(R.id.layout);
        }

        @Override
        public void onClick(View v) {
            LocationClickListener listener = adapter.getClickListener();
            // The same index is used both for the selection and for the listener call.
            int position=e();
            adapter.selectItem(e());
            if (listener != null)
                listener.onItemClick(this, position);
        }
    }

    public interface LocationClickListener{
        public void onItemClick(LocationViewHolder holder, int position);
    }

    private List<RouterInfo> routers = null;

    private Activity activity;
    private MaterialDialog dialog;


    private LocationClickListener clickListener;


    public RouterLocationAdapter(Activity activity, List<RouterInfo> routers) {
        this.dialog = null;
        this.routers = routers;
        this.activity = activity;

        // Starts with nothing selected, whatever paired held before; the flags are changed on the
        // caller's router objects.
        for(RouterInfo r:this.routers) r.paired = false;


    }


    @Override
    public int getItemCount() {
        return routers==null ? 0 : routers.size();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_routers_location, null);
        LocationViewHolder vh = new LocationViewHolder(v, this);
        v.setTag(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(final LocationViewHolder holder, final int position) {
        final RouterInfo router = routers.get(position);

        holder.primaryInfo.setText(router.password);
        holder.radioButton.setChecked(router.paired);

        // Not clickable, so only a tap on the row itself changes the selection.
        holder.radioButton.setClickable(false);
        holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        // Rows that are not selected hide the container's child views.
        holder.container.setVisibility(router.paired ? View.VISIBLE : View.GONE);

    }

    public LocationClickListener getClickListener() {
        return clickListener;
    }


    /**
     * Returns null for a null or empty list; otherwise an out-of-range index throws from List.get.
     */
    public RouterInfo getRouter(int position) {
        return (routers==null || routers.isEmpty()) ? null : routers.get(position);
    }

    /**
     * For example, with three routers selectItem(1) leaves paired as false, true, false; a
     * negative position passes the check and clears all three, and a position of 3 or more changes
     * nothing.
     */
    public void selectItem(int position)
    {
        if(position < getItemCount()) {
            for(int i=0; i< routers.size();i++)
                routers.get(i).paired = position == i;
            e();
        }
    }
}
