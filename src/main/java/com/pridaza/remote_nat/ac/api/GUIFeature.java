package com.pridaza.remote_nat.ac.api;

/**
 * What an AC remote's screen shows: whether it has a display, a clock (RTC) and which kind of
 * timer.
 */
public class GUIFeature
{
	public enum Display
	{
		NO, Yes, Always
	}

	public Display displayType;
	public boolean RTC;
	public int timerMode;
	public boolean timerCountDown;
	public boolean timerClock;
}
