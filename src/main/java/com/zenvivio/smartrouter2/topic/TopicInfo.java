/*
 * Parses a device state report whose topic splits into 10 slash-separated parts and writes the
 * reported attribute into a DeviceInfo. The constructor fills hubId, deviceId, clusterAttr and the
 * trailing attribute only when the count is exactly 10; applyState then picks the field to change
 * from clusterAttr. Any exception inside applyState, including one from a null clusterAttr, is
 * caught and logged, leaving the device unchanged from that point.
 */
package com.zenvivio.smartrouter2.topic;

import android.util.Log;

import com.philips.lighting.hue.sdk.utilities.PHUtilities;

public class TopicInfo
{
	public String topic;
	
	public String hubId;
	public String deviceId;
	public String clusterAttr;  //clusterID + "/" + attrID;
	public String attribute;
	public TopicInfo( String line )
	{
		topic = line;
		String[] tmp = line.split("/");
		if( tmp != null && tmp.length == 10 ) 
		{
			hubId = tmp[3];
			deviceId = tmp[6];
			clusterAttr = tmp[7]+"/"+tmp[8];
			attribute = tmp[9];
		}		
	}
	
	public void applyState( DeviceInfo di )
	{
		try
		{
			if( clusterAttr.equals( "0x0006/0x01" ) )
			{
				di.online = true;
			}
			else if( clusterAttr.equals( "0x0006/0x00" ) )
			{
				di.online = false;
			}
			else if( clusterAttr.equals("0x0008/0x00") ) //brightness
			{
				try
				{
					// Takes the two hex digits after "0x", e.g. "0x7F" gives 127; a parse failure
					// only logs.
					di.brightness = Integer.parseInt(this.attribute.substring(2, 4),16); 
				}
				catch( Exception e )
				{
					Log.e("TopicInfo", "Exception level " + e.toString() ); 
				}
			}
			else if( clusterAttr.equals( "0x0502/0x00" ) )
			{
				if( attribute.equals( "0x13000A" ) )
				{
					di.online = true;
				}
				else if( attribute.equals( "0x000000" ) )
				{
					di.online = false;
				}
			}
			else if ( clusterAttr.equals("0x0300/0x07") ) //Color
			{
				// x and y are 4 hex digits each, scaled by 65279
				int x = Integer.parseInt(attribute.substring(2, 6),16);
				int y = Integer.parseInt(attribute.substring(6, 10),16);

				// E.g. "0x7EFF3F7F" gives x 32511 and y 16255, about 0.498 and 0.249;
				// firmwareVersion is passed to colorFromXY as the light model.
				float xFloat = ((float) x)/65279.0f;
				float yFloat = ((float) y)/65279.0f;

				di.colorValue = PHUtilities.colorFromXY(new float[]{xFloat, yFloat}, di.firmwareVersion );
			}
			else if( clusterAttr.equalsIgnoreCase("0x0300/0x0a") ) //Color temperature
			{
				 // Stores the raw value in the same colorValue field as color, e.g. "0x0172" gives
				 // 370.
				 int temperature = Integer.parseInt(this.attribute.substring(2, 6),16);
		         di.colorValue = temperature;
			}
			else
			{
				Log.e("TopicInfo", "????????????????????????????State unhandled!" );
			}
		}
		catch( Exception e )
		{	
			Log.e( "TopicInfo", "!!!!!!!!!!!!!!!!!!!!!Exception " + e.toString() );
		}
	}
}
