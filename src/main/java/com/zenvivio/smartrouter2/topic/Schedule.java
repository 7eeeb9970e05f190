/*
 * Holds one automation schedule as public fields, with -1 marking an unset hour, minute, position,
 * device kind, action, mode or time. isValid picks its check by type: 0 needs hour, minute,
 * latitude and longitude all set, 1 needs at least one repeat day, 2 needs a non-negative
 * timeMillis, and any other type fails. copy and clone both go through Object.clone, so a copy
 * shares the same repeatDays array.
 */
package com.zenvivio.smartrouter2.topic;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Schedule implements Serializable, Cloneable
{
	static public SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
	static public String[] weekdayNames = DateFormatSymbols.getInstance().getShortWeekdays();
	/**
	 * Maps a Monday-first index to a short weekday name, e.g. 0 reads
	 * weekdayNames[Calendar.MONDAY] and 6 reads weekdayNames[Calendar.SUNDAY]; any other value
	 * returns an empty string.
	 */
	static public String dayName(int day)
	{
		String ret = "";
		switch(day)
		{
		case 0:
			ret = weekdayNames[Calendar.MONDAY];
			break;
		case 1:
			ret = weekdayNames[Calendar.TUESDAY];
			break;
		case 2:
			ret = weekdayNames[Calendar.WEDNESDAY];
			break;
		case 3:
			ret = weekdayNames[Calendar.THURSDAY];
			break;
		case 4:
			ret = weekdayNames[Calendar.FRIDAY];
			break;
		case 5:
			ret = weekdayNames[Calendar.SATURDAY];
			break;
		case 6:
			ret = weekdayNames[Calendar.SUNDAY];
			break;
		}
		return ret;
	}

	public String name;
	public int type;
	public int hour = -1;
	public int minute = -1;
	public double latitude = -1;
	public double longitude = -1;
	public float luxThreshold = 800;
	public boolean [] repeatDays = new boolean[7];
	public int deviceKind = -1;
	public int actionType = -1;
	public int mode = -1;
	public long timeMillis = -1;
	public boolean onState = false;
	
	public Schedule copy() throws CloneNotSupportedException 
	{
        return (Schedule)super.clone();
    }
	
	//false means no need to set up.
	public boolean isValid()
	{
		boolean ret = true;
		if( this.type == 0 )//with location
		{
			if( this.hour == -1 || this.minute == -1
					|| this.latitude == -1 || this.longitude == -1 )
			{
				ret = false;
			}
		}
		else if( this.type == 1 ) //weekly
		{
			int count = 0;
			for( int i = 0; i < repeatDays.length; i++ )
			{
				if( repeatDays[i] )
					count = 1;
			}
			if( count == 0 )
				ret = false;
		}
		else if( this.type == 2 ) //Timer
		{
			if( timeMillis < 0 )
				ret = false;
		}
		else
		{
			ret = false;
		}
		return ret;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return copy();
	}
}
