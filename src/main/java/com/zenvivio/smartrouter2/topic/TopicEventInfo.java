/*
 * Carries an event trigger between a topic path and a JSON message holding value and comparison.
 * The constructor parses an incoming trigger and splits its topic into hub, device and
 * cluster/attribute, and isActive then reads clusterAttr and value to decide whether the event
 * reports an on or active state. buildMessage goes the other way, turning a type 2 Schedule into a
 * TopicMessage whose payload comes from encodeParams in the same shape the constructor parses.
 */
package com.zenvivio.smartrouter2.topic;

import android.util.Log;

import com.zenvivio.smartrouter2.myApplication;
import com.zenvivio.smartrouter2.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicEventInfo
{
	public String topic;
	public String value;
	public String comparison;
	
	public String hubId;
	public String deviceId;
	public String clusterAttr;  //clusterID + "/" + attrID;
	/**
	 * If the JSON cannot be parsed, the constructor logs and returns early, so hubId, deviceId and
	 * clusterAttr stay null.
	 */
	public TopicEventInfo( String onFire, String msg )
	{
		topic = onFire;
		Log.v("TopicEventInfo", "ifTopic " + onFire + " " + msg );
		
		//{"comparison":"==","value":"0x0011"}
		try
		{
			JSONObject jobj = new JSONObject( msg );  
			value = UiUtils.optUtf8String("value", jobj);
			comparison = UiUtils.optUtf8String("comparison", jobj);
		}
		catch( Exception e )
		{
			Log.v("TopicEventInfo", "Exception " + onFire + " " + msg + " " + e.toString()  );
			return;
		}
		
		// The topic must split into exactly 9 parts, the first empty because of the leading slash;
		// for a path formatted by buildMessage, hubId is the router mac, deviceId the device
		// location and clusterAttr e.g. "0x0006/0x0000". Any other count leaves the three fields
		// null.
		String[] tmp = topic.split("/");
		if( tmp != null && tmp.length == 9 ) 
		{
			hubId = tmp[3];
			deviceId = tmp[6];
			clusterAttr = tmp[7]+"/"+tmp[8];
		}
	}
	
	/**
	 * Only type 2 produces a message: sch.timeMillis is used as the device id to look up, and the
	 * device's state picks the cluster and the value pair for onState true or false. The result is
	 * null when the type differs, no device is found, or no branch matches.
	 */
	static public TopicMessage buildMessage( Schedule sch ) throws JSONException
	{
		TopicMessage tm = new TopicMessage();
		if( sch.type == 2 )
		{
			DeviceInfo di= myApplication.getInstance().getDeviceById(sch.timeMillis );
			if( di != null )
			{
				RouterInfo ri = myApplication.getInstance().getRouterByType( di.routerIndex );
				// States 1, 2 and 4 use cluster 0x0006, attribute 0x0000, with values "0x01" and
				// "0x00".
				if( di.state == 1 || di.state==2  || di.state==4 )
				{
					tm.path = String.format("/asrock/x10/%s/zigbee/event/%s/0x0006/0x0000", ri.mac, di.location );
					String op = sch.onState? "0x01" : "0x00";
					tm.payload = TopicEventInfo.encodeParams( op, "==");
				}
				else if( di.state==0 ) 
				{
					// For state 0 each listed firmware has its own value pair on cluster 0x0500,
					// attribute 0x0002; an unlisted firmware sets no path, so null is returned.
					if( di.firmwareVersion.equalsIgnoreCase("SWO-WDS1PA") )
					{
						tm.path = String.format("/asrock/x10/%s/zigbee/event/%s/0x0500/0x0002", ri.mac, di.location );  
						String op = sch.onState? "0x0031" : "0x0030";
						tm.payload = TopicEventInfo.encodeParams( op, "==");
					}
					else if( di.firmwareVersion.equalsIgnoreCase("SZ-DWS02") )
					{
						tm.path = String.format("/asrock/x10/%s/zigbee/event/%s/0x0500/0x0002", ri.mac, di.location );  
						String op = sch.onState? "0x0035" : "0x0034";
						tm.payload = TopicEventInfo.encodeParams( op, "==");
					}
					else if( di.firmwareVersion.equalsIgnoreCase("SZ-DWS04N_SF") )
					{
						tm.path = String.format("/asrock/x10/%s/zigbee/event/%s/0x0500/0x0002", ri.mac, di.location );  
						String op = sch.onState? "0x0021" : "0x0020";
						tm.payload = TopicEventInfo.encodeParams( op, "==");
					}
					else if( di.firmwareVersion.equalsIgnoreCase("DW_SENSOR") )
					{
						tm.path = String.format("/asrock/x10/%s/zigbee/event/%s/0x0500/0x0002", ri.mac, di.location );  
						String op = sch.onState? "0x0001" : "0x0000";
						tm.payload = TopicEventInfo.encodeParams( op, "==");
					}
					else if( di.firmwareVersion.equalsIgnoreCase("DC_00.00.03.09TC") )
					{
						tm.path = String.format("/asrock/x10/%s/zigbee/event/%s/0x0500/0x0002", ri.mac, di.location );  
						String op = sch.onState? "0x0011" : "0x0010";
						tm.payload = TopicEventInfo.encodeParams( op, "==");
					}
				}
				else if( di.state==3 )//motion 
				{
					// Unlike state 0, state 3 ends in an else, so every firmware gets a path,
					// falling back to "0x0031"/"0x0030".
					if( di.firmwareVersion.equalsIgnoreCase("SZ-PIR02") )
					{
						tm.path = String.format("/asrock/x10/%s/zigbee/event/%s/0x0500/0x0002", ri.mac, di.location );  
						String op = sch.onState? "0x0035" : "0x0034";
						tm.payload = TopicEventInfo.encodeParams( op, "==");
					}
					else if( di.firmwareVersion.equalsIgnoreCase("MOTION_SENSOR")
							|| di.firmwareVersion.equalsIgnoreCase("IR_00.00.03.12TC") )
					{
						tm.path = String.format("/asrock/x10/%s/zigbee/event/%s/0x0500/0x0002", ri.mac, di.location );  
						String op = sch.onState? "0x0001" : "0x0000";
						tm.payload = TopicEventInfo.encodeParams( op, "==");
					}
					else
					{
						tm.path = String.format("/asrock/x10/%s/zigbee/event/%s/0x0500/0x0002", ri.mac, di.location );  
						String op = sch.onState? "0x0031" : "0x0030";
						tm.payload = TopicEventInfo.encodeParams( op, "==");
					}
				}
				else if( di.state==5 )
				{
					tm.path = String.format("/asrock/x10/%s/zigbee/event/%s/0x0500/0x0002", ri.mac, di.location );  
					String op = sch.onState? "0x0021" : "0x0020";
					tm.payload = TopicEventInfo.encodeParams( op, "==");
				}
			}
		}
		return tm.path == null ? null : tm;
	}
	/**
	 * Builds the payload as a JSON object string with value and comparison keys, e.g. "0x01" and
	 * "==", which the constructor reads back.
	 */
	static private String encodeParams( String value, String comparison ) throws JSONException
	{
		JSONObject jobj = new JSONObject();
		jobj.put("value", value);
		jobj.put("comparison", comparison);

		return jobj.toString();
	}

	/**
	 * clusterAttr is compared ignoring case. 0x0006/0x01 or 0x0006/0x0001 is active whatever the
	 * value; 0x0006/0x00 or 0x0006/0x0000 only for "0x01", so a state 1 device's message built
	 * with onState true parses back as active.
	 */
	public boolean isActive()
	{
		boolean ret = false;
		if( clusterAttr.equalsIgnoreCase("0x0006/0x01") 
				|| clusterAttr.equalsIgnoreCase("0x0006/0x0001")
			)
		{
			ret =  true;
		}
		else if ( clusterAttr.equalsIgnoreCase("0x0006/0x00") 
				|| clusterAttr.equalsIgnoreCase("0x0006/0x0000")
			)
		{
			// The on/off attribute's report carries the state in its value ("0x01" on).
			ret = "0x01".equalsIgnoreCase(this.value);
		}
		else if ( clusterAttr.equalsIgnoreCase("0x0500/0x0002") )
		{
			// Values are compared case-sensitively against two lists; every value buildMessage
			// emits for cluster 0x0500 appears in one, e.g. "0x0035" gives true and "0x0034"
			// false. A null or unlisted value throws.
			String tmp = this.value;
			if( tmp != null 
					&& (tmp.equals("0x0014") || tmp.equals("0x0010") || tmp.equals("0x0030") || tmp.equals("0x30") ||
						tmp.equals("0x0034") || tmp.equals("0x0020") || tmp.equals("0x0024") || tmp.equals("0x0000")  
					  )
			  )
			{
				ret = false;
			}
			else if( tmp != null 
					&& (tmp.equals("0x0015") || tmp.equals("0x0011") || tmp.equals("0x0031") || tmp.equals("0x31") ||
						tmp.equals("0x0035") || tmp.equals("0x0021") || tmp.equals("0x0025") || tmp.equals("0x0001")  
					  )
			  )
			{
				ret = true;
			}
			else
			{
				throw new RuntimeException("TopicEventInfo: no match event? " + this.clusterAttr + " " + this.value );
			}
		}
		else
		{
			throw new RuntimeException("TopicEventInfo: no match event? " + this.clusterAttr + " " + this.value );
		}
		return ret;
	}
}
