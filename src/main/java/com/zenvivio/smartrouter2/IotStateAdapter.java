/*
 * Single-choice list of devices. The constructor clears every device's on flag, select sets
 * exactly one index on and redraws, and getSelected returns the first device that has on set. The
 * selected row gets a darker background, a hidden divider and an inflated switch whose state is
 * written to the device's hidden flag. Other rows keep a different background and show their
 * divider. Headers group rows by routerIndex in list order.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;

import java.util.List;

public class IotStateAdapter extends RecyclerView.Adapter {
	static public class IotStateViewHolder extends RecyclerView.ViewHolder {
		public TextView 		  headerText;
		public TextView 		  primaryText;

		public ImageView 		  icon;

		public View 					dividerLast;
		public View 					itemLayout;

		public RadioButton 		radio;

		public LinearLayout		switchContainer;
		public View				  divider;

		private IotStateAdapter adapter = null;

		public IotStateViewHolder(View v, IotStateAdapter adapter) {
			super(v);
			
			this.adapter =  adapter;

			headerText 	 = (TextView)	v.findViewById(R.id.iot_item_header);
			primaryText	 = (TextView)	v.findViewById(R.id.primary_info);

			icon 				 = (ImageView)v.findViewById(R.id.icon_iot);

			radio				 = (RadioButton)v.findViewById(R.id.chk_radiobutton);

			switchContainer = (LinearLayout)v.findViewById(R.id.layout);
			divider 				= v.findViewById(R.id.divider);

			itemLayout			= v.findViewById(R.id.iot_item_layout);
			dividerLast			= v.findViewById(R.id.dividerlast);
		}
	}

	private Activity activity = null;;
	private List<DeviceInfo>  items = null;

	public IotStateAdapter(Activity owner, List<DeviceInfo> items) {
		this.items = items;
		this.activity = owner;

		// items must be non-null here. Every device starts unselected, so getSelected returns null
		// until select is called.
		for(DeviceInfo device: this.items){
			device.on = false;
		}
	}
	@Override
	public int getItemCount() {
		return items == null? 0: items.size();
	}
	public IotStateViewHolder inflateHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_routers_event, null);
		IotStateViewHolder vh = new IotStateViewHolder(v, this);
		v.setTag(vh);

		return vh;
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((IotStateViewHolder)holder, position);
	}


	/**
	 * Inflates iot_event_switch into container and labels it with the on and off alert strings for
	 * the device's state. device.state must be a valid index into IotListAdapter's label arrays.
	 */
	private void addSwitch(final DeviceInfo device, LinearLayout container){
		activity.getLayoutInflater().inflate(R.layout.iot_event_switch, container);

		SwitchCompat mytoggle = (SwitchCompat) container.findViewById(R.id.togglebutton);

		mytoggle.setTextOn(activity.getResources().getString(IotListAdapter.alertOnLabels[device.state]));
		mytoggle.setTextOff(activity.getResources().getString(IotListAdapter.alertOffLabels[device.state]));

		mytoggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The switch position is stored in device.hidden.
				device.hidden = isChecked;
			}
		});
	}
	public void bindHolder(IotStateViewHolder holder, int position) {
		DeviceInfo device = items.get(position);

		boolean showHeader = true;

		if (position - 1 >= 0){
			if (getItem(position - 1).routerIndex == device.routerIndex){
				showHeader = false;
			}
		}

		holder.headerText.setVisibility(showHeader? View.VISIBLE: View.GONE);

		RouterInfo router = myApplication.getInstance().getRouterByType(device.routerIndex);
		
		if  (router != null) {
			holder.headerText.setText(router.password);
		}else{
			holder.headerText.setText("n/a");
		}

		holder.primaryText.setText(device.modelName);

		holder.icon.setImageResource(IotListAdapter.iconsOn[device.state]);

		holder.radio.setChecked(device.on);
		// The radio only mirrors device.on and cannot be clicked, so selection changes come
		// through select.
		holder.radio.setClickable(false);

		// Clearing first stops a recycled holder from piling up switches, so at most one switch is
		// in the container after binding.
		holder.switchContainer.removeAllViews();
		if (device.on) {
			addSwitch(device, holder.switchContainer);
			holder.itemLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.black_text40));
			holder.divider.setVisibility(View.INVISIBLE);
		} else {
			holder.itemLayout.setBackgroundResource(R.drawable.btn_red_square);
			holder.divider.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return inflateHolder(viewGroup, i);
	}

	/**
	 * When selection goes through select, at most one device has on set. Returns null when none
	 * does.
	 */
	public DeviceInfo getSelected(){
		DeviceInfo selected = null;

		for(DeviceInfo device: items){
			if (device.on){
				selected = device;
				break;
			}
		}

		return selected;
	}
	public DeviceInfo getItem(int index){
		if (items == null || items.isEmpty()){
			return null;
		}
		return items.get(index);
	}
	/**
	 * Example: with 3 items, select(1) sets on to false, true, false. A position at or past the
	 * count is ignored. A negative position clears every selection, because no index matches it.
	 */
	public void select(final int position){
		if (position < getItemCount()) {

			for(int index = 0; index < items.size(); index++){
				items.get(index).on = (position == index);
			}

			notifyDataSetChanged();
		}
	}




}
