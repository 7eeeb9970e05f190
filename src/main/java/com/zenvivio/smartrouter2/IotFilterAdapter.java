/*
 * Lists devices, each with a checkbox, so the user can choose which device locations to include.
 * The constructor sorts the caller's list in place and checks each device whose location is in the
 * given list. Checkbox changes, selectAll and getSelectedIds all read or write the same on flag on
 * the shared DeviceInfo objects. Rows are grouped under one header per routerIndex, which works
 * because the sort puts equal routerIndex values next to each other.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.RouterInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IotFilterAdapter extends RecyclerView.Adapter {
	private OnFilterClickListener listener = null;


	static public interface OnFilterClickListener {
		void onItemClick(IotFilterViewHolder holder, int position);
	}
	static public class IotFilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		private IotFilterAdapter owner = null;

		public TextView 	headerText;
		public TextView 	primaryText;

		public ImageView  icon;

		public CheckBox 	checkBox;

		public IotFilterViewHolder(View v, IotFilterAdapter owner) {
			super(v);

			v.setOnClickListener(this);
			this.owner =  owner;

			headerText 	 = (TextView)	v.findViewById(R.id.iot_item_header);
			primaryText	 = (TextView)	v.findViewById(R.id.primary_info);

			icon 				 = (ImageView)v.findViewById(R.id.icon_iot);

			checkBox		 = (CheckBox)v.findViewById(R.id.chk_tick);
		}

		@Override
		public void onClick(View v) {
			OnFilterClickListener listener = owner.getListener();

			if (listener != null){
				listener.onItemClick(this, e());
			}
		}
	}


	private Activity activity = null;;
	private List<DeviceInfo>  items = null;
	private int sortMode = 0;

	public IotFilterAdapter(Activity owner, List<DeviceInfo> items, List<String> locations) {
		this.items = items;
		this.activity = owner;

		// Sorts by routerIndex first and then by sortMode: 1 sorts by state, 2 by lastSeen newest
		// first, and any other value by modelName ignoring case. sortMode is 0 here, so ties are
		// broken by name. items must be non-null, since the sort runs before the null check below.
		Collections.sort(this.items, new Comparator() {
			public int compareItems(DeviceInfo a, DeviceInfo b) {

				int index = 0;
				if (a.routerIndex != b.routerIndex) {
					index = Integer.valueOf(a.routerIndex).compareTo(b.routerIndex);
				} else if (sortMode == 1){
					index = Integer.valueOf(a.state).compareTo(b.state);
				} else if (sortMode == 2){
					index = Long.valueOf(b.lastSeen).compareTo(a.lastSeen);
				}else{
					index = a.modelName.compareToIgnoreCase(b.modelName);
				}
				return index;
			}

			@Override
			public int compare(Object lhs, Object rhs) {
				return compareItems((DeviceInfo) lhs, (DeviceInfo) rhs);
			}
		});

		// Clears locked and sets on from membership in locations, so a device whose location is
		// listed starts checked. locations must be non-null.
		if (this.items != null){
			for(DeviceInfo device: this.items){
				device.locked = false;
				device.on = locations.contains(device.location);
			}
		}
	}
	@Override
	public int getItemCount() {
		return items == null? 0: items.size();
	}
	public IotFilterViewHolder inflateHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_iotlist_filter, null);
		IotFilterViewHolder vh = new IotFilterViewHolder(v, this);
		v.setTag(vh);

		return vh;
	}
	@Override
	public void a(RecyclerView.ViewHolder holder) {
		recycleHolder((IotFilterViewHolder)holder);
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((IotFilterViewHolder)holder, position);
	}

	public void recycleHolder(IotFilterViewHolder holder){
		super.a(holder);
	}

	public void bindHolder(IotFilterViewHolder holder, int position) {
		final DeviceInfo device = items.get(position);


		holder.checkBox.setChecked(device.on);
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes the toggle straight into the bound device's on flag, which getSelectedIds
				// reads later.
				device.on = isChecked;
			}
		});


		boolean showHeader = true;

		// The header shows on the first row and wherever routerIndex changes from the previous
		// row.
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

		holder.icon.setImageResource(device.online? IotListAdapter.iconsOn[device.state]: IotListAdapter.iconsOff[device.state]);

	}



	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return inflateHolder(viewGroup, i);
	}

	/**
	 * Returns the locations of checked devices in sorted list order. If two checked devices share
	 * a location, it is added twice.
	 */
	public List<String> getSelectedIds(){
		List<String> selected = new ArrayList<String>();

		for(DeviceInfo device: items){
			if (device.on){
				selected.add(device.location);
			}
		}

		return selected;
	}

	public OnFilterClickListener getListener(){
		return listener;
	}
	public DeviceInfo getItem(int index){
		if (items == null || items.isEmpty()){
			return null;
		}
		return items.get(index);
	}

	/**
	 * Sets the flag on every device and then redraws all rows so the checkboxes show the new
	 * state.
	 */
	public void selectAll(boolean checked){
		if (items != null) {
			for(DeviceInfo device: items){
				device.on = checked;
			}
		}
		notifyDataSetChanged();
	}




}
