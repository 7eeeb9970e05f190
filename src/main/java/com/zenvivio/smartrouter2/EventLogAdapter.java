/*
 * Shows event records in a RecyclerView, one row per EventInfo with an optional day header, a
 * time, a title and an icon. The constructor keeps the caller's list and, when that list is empty,
 * shows an external header with a date. onCreateViewHolder and onBindViewHolder hand off to
 * inflateHolder and bindHolder. Row taps go to the adapter's OnEventClickListener, which may be
 * null. Device icons come from the application's device lookup and the icon table in
 * IotListAdapter.
 */
package com.zenvivio.smartrouter2;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zenvivio.smartrouter.R;
import com.zenvivio.smartrouter2.manager.SmartRouterDatabase;
import com.zenvivio.smartrouter2.remote.RuleManager;
import com.zenvivio.smartrouter2.topic.DeviceInfo;
import com.zenvivio.smartrouter2.topic.EventInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class EventLogAdapter extends RecyclerView.Adapter {
	
	static public interface OnEventClickListener {
		void onEventClick(EventLogViewHolder holder, int position);
	}
	/**
	 * Holds the views of one item_activitylist row. It forwards taps on the whole row to the
	 * owning adapter's listener, which is read at click time, so a later setListener also applies
	 * to rows that already exist.
	 */
	static public class EventLogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		private EventLogAdapter owner = null;

		public TextView 	headerText;
		public TextView 	titleText;
		public TextView 	timeText;

		public ImageView  icon;


		public EventLogViewHolder(View v, EventLogAdapter owner) {
			super(v);

			v.setOnClickListener(this);
			this.owner =  owner;

			headerText = (TextView)	v.findViewById(R.id.activity_item_header);
			titleText  = (TextView)	v.findViewById(R.id.primary_info);
			timeText	 = (TextView)	v.findViewById(R.id.secondary_info);
			icon = (ImageView) v.findViewById(R.id.activity_item_img);
		}

		@Override
		public void onClick(View v) {
			OnEventClickListener listener = owner.getListener();

			if (listener != null){
				listener.onEventClick(this, e());
			}
		}
	}

	/**
	 * Locale.US keeps month names and AM/PM markers in English whatever the device language.
	 * bindHolder uses dateFormat for day headers and timeFormat for row times.
	 */
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
	public static SimpleDateFormat time24Format = new SimpleDateFormat("HH:mm:ss", Locale.US);

	public static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.US);

	public static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/**
	 * Each pair is a label string resource and an icon drawable resource, and an icon of 0 means
	 * none. Several labels repeat with different icons. This table and indicatorLabels both hold
	 * 20 entries.
	 */
	public static int[][] eventLabelIcons = new int[][] {
			{R.string.event_door_open,			R.drawable.ic_door},
			{R.string.event_door_close,			R.drawable.ic_door},
			{R.string.event_motion_sensor_motion, R.drawable.ic_motion_sensor},
			{R.string.event_motion_sensor_nomotion, R.drawable.ic_motion_sensor},
			{R.string.event_leaksensor_active, R.drawable.ic_leak_sensor},
			{R.string.event_leaksensor_inactive, R.drawable.ic_leak_sensor},
			{R.string.event_setlight_on,		R.drawable.ic_desk_lamps_on},
			{R.string.event_setlight_off,		R.drawable.ic_desk_lamps_on},
			{R.string.event_setlight_illuminate, R.drawable.ic_desk_lamps_on},
			{R.string.event_setlight_color,		R.drawable.ic_desk_lamps_on},
			{R.string.event_power_on,			R.drawable.ic_set},
			{R.string.event_power_off,			R.drawable.ic_set},
			{R.string.iot_list_ind_active,		0},
			{R.string.iot_list_ind_active,		R.drawable.ic_siren},
			{R.string.iot_list_ind_active,		R.drawable.ic_siren},
			{R.string.event_ir_fired,			R.drawable.ic_ir},
			{R.string.event_movietime_scene,	R.drawable.ic_set},
			{R.string.event_rule,					R.drawable.ic_location},
			{R.string.event_rule,					R.drawable.ic_time},
			{R.string.event_rule,					R.drawable.ic_event},

	};
	
	public static int[] indicatorLabels = new int[] {
			R.string.iot_list_ind_open,
			R.string.iot_list_ind_close,
			R.string.event_motion_sensor_motion,
			R.string.event_motion_sensor_nomotion,
			R.string.iot_list_ind_active,
			R.string.iot_list_ind_inactive,
			R.string.iot_list_ind_on,
			R.string.iot_list_ind_off,
			R.string.iot_list_ind_on,
			R.string.iot_list_ind_on,
			R.string.iot_list_ind_on,
			R.string.iot_list_ind_off,
			R.string.iot_list_ind_active,
			R.string.event_siren_temper,
			R.string.event_siren_notemper,
			R.string.iot_list_ind_active,
			R.string.iot_list_ind_on,
			R.string.iot_list_ind_active,
			R.string.iot_list_ind_active,
			R.string.iot_list_ind_active,
	};


	private OnEventClickListener listener = null;
	public void setListener(OnEventClickListener listener){
		this.listener = listener;
	}


	private MaterialDialog dialog = null;
	private Activity activity = null;
	private Calendar calendar = null;
	private List<EventInfo> events = null;
	private RuleManager eventFilter = null;

	/**
	 * The header is shown only when events is empty. It then displays beginDate as "MMM dd, yyyy",
	 * or today's date when beginDate is 0 or negative. events must be non-null when a header is
	 * passed, since isEmpty is called on it.
	 */
	public EventLogAdapter(Activity owner, List<EventInfo> events, TextView header, long beginDate, RuleManager filter) {


		this.events = events;

		if (header != null){
			header.setVisibility(events.isEmpty()? View.VISIBLE: View.GONE);
			if (header.getVisibility() == View.VISIBLE){
				Calendar c =  new GregorianCalendar();
				if (beginDate > 0){
					c.setTimeInMillis(beginDate);
				}

				header.setText(dateFormat.format(c.getTime()));
			}
		}

		this.activity = owner;

		this.manager = SmartRouterDatabase.getInstance(this.activity);
		this.eventFilter = filter;
	}
	@Override
	public int getItemCount() {
		return events == null? 0: events.size();
	}
	public EventLogViewHolder inflateHolder(ViewGroup parent, int viewType){
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_activitylist, null);

		EventLogViewHolder vh = new EventLogViewHolder(v, this);
		v.setTag(vh);

		return vh;
	}
	@Override
	public void a(RecyclerView.ViewHolder holder) {
		recycleHolder((EventLogViewHolder)holder);
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((EventLogViewHolder)holder, position);
	}

	public void recycleHolder(EventLogViewHolder holder){
		super.a(holder);
	}
	/**
	 * A day header appears on the first row and wherever the day of year differs from the previous
	 * row. For example, events at 23:50 and at 00:10 the next day fall on different days of year,
	 * so the second row gets a header.
	 */
	public void bindHolder(EventLogViewHolder holder, int position) {
		EventInfo e = events.get(position);

		// The event's description is used as the id for the device lookup, and device is null when
		// nothing matches.
		DeviceInfo device = myApplication.getInstance().getDeviceByZbId(e.description);


		boolean showHeader = true;

		int prevPosition = position - 1;

		Calendar c = new GregorianCalendar();

		c.setTimeInMillis(e.timestamp);

		if (prevPosition >= 0){
			EventInfo prev = getItem(prevPosition);

			Calendar prevc = new GregorianCalendar();

			prevc.setTimeInMillis(prev.timestamp);

			showHeader = (prevc.get(Calendar.DAY_OF_YEAR) != c.get(Calendar.DAY_OF_YEAR));
		}

		holder.headerText.setVisibility(showHeader? View.VISIBLE: View.GONE);
		if (showHeader){
			holder.headerText.setText(dateFormat.format(c.getTime()));
		}


		holder.timeText.setText(timeFormat.format(c.getTime()));

		holder.titleText.setText(e.sceneName + " " + e.repeatRule);

		// Rule events get the fixed event icon, and otherwise the icon is picked by device state.
		// When no device matches, the icon is not set here. location must be non-null for equals
		// to be called on it.
		if (e.location.equals("rule")){
			holder.icon.setImageResource(R.drawable.ic_event);
		}else if (device != null){
			holder.icon.setImageResource(IotListAdapter.iconsOn[device.state]);
		}

	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return inflateHolder(viewGroup, i);
	}

	public OnEventClickListener getListener(){
		return listener;
	}
	/**
	 * Returns null for a null or empty list. Otherwise an out-of-range index throws from List.get.
	 */
	public EventInfo getItem(int index){
		if (events == null || events.isEmpty()){
			return null;
		}
		return events.get(index);
	}


	protected SmartRouterDatabase manager;


}
