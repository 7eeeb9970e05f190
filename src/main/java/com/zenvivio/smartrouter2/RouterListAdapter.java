/*
 * Lists IrDevice entries, showing the model name when a model is attached and the device name
 * otherwise. allRouters keeps the full list passed in, while routers holds the rows on display.
 * filter rebuilds routers from allRouters by case-insensitive substring match and then redraws.
 * Icons come from IrListAdapter.iconTypes, offset by one from the row position.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.topic.IrDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RouterListAdapter extends RecyclerView.Adapter {
	static public class RouterViewHolder extends RecyclerView.ViewHolder {
		public TextView primaryText;
		public TextView secondaryText;
		public ImageView icon;
		public View iconContainer;

		public RouterViewHolder(View v){
			super(v);

			primaryText = (TextView)v.findViewById(R.id.primary_info);
			secondaryText = (TextView)v.findViewById(R.id.secondary_info);
			icon = (ImageView)v.findViewById(R.id.activity_item_img);
			iconContainer = v.findViewById(R.id.img_part);
		}
	}

	private boolean	showIcons 			= true;
	private boolean	showSecondary 	= false;
	private List<IrDevice> allRouters;


	private List<IrDevice> routers;
	public RouterListAdapter(Activity owner, List<IrDevice> items, boolean showIcons, boolean showSecondary) {


		routers = items;
		this.showIcons = showIcons;
		this.allRouters = items;
		

		this.showSecondary = showSecondary;
	}
	@Override
	public int getItemCount() {
		return routers.size();
	}
	public RouterViewHolder inflateHolder(ViewGroup parent, int viewType){
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_controller_list, parent, false);
		RouterViewHolder vh = new RouterViewHolder(v);

		return vh;
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
		bindHolder((RouterViewHolder)holder, position);
	}
	public void bindHolder(RouterViewHolder holder, int position) {

		IrDevice router = routers.get(position);

		holder.primaryText.setText(router.model!=null?router.model.model:router.name);
		holder.secondaryText.setText(router.model!=null?router.model.machineModel:"");

		if (showIcons){
			// Position p uses iconTypes[p + 1], and rows where p + 1 falls past the end of the
			// array hide the icon. For example, with 5 icon types, positions 0 to 3 show icons and
			// positions 4 and up hide them. Icons follow the row position, so after filtering a
			// device can show a different icon.
			if (position + 1 < IrListAdapter.iconTypes.length){
				holder.iconContainer.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(IrListAdapter.iconTypes[position + 1]);
			}else{
				holder.iconContainer.setVisibility(View.GONE);
			}
		}else {
			holder.iconContainer.setVisibility(View.GONE);
		}

		holder.secondaryText.setVisibility(showSecondary?View.VISIBLE:View.GONE);
	}

	/**
	 * Lowercasing both sides with the default locale makes matching case-insensitive. An empty
	 * query restores every item, and an item whose display name is null never matches. text must
	 * be non-null.
	 */
	public void filter(String text) {
		text = text.toLowerCase(Locale.getDefault());
		List<IrDevice> newlist = new ArrayList<IrDevice>();
		if (text.length() == 0) {
			newlist.addAll(allRouters);
		} else {
			for (IrDevice item : allRouters) {

				String modelName = (item.model!=null?item.model.model:item.name);
				if (modelName != null) {
					if (modelName.toLowerCase(Locale.getDefault()).contains(text)) {
						newlist.add(item);
					}
				}

			}
		}
		routers = newlist;
		notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return inflateHolder(viewGroup, i);
	}

	/**
	 * Returns null for an index past the displayed list. A negative index throws from List.get.
	 */
	public IrDevice getRouter(int index){
		IrDevice router = null;

		if (index < routers.size()) {
			router = routers.get(index);
		}
		return router;
	}
}
