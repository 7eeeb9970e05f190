package com.pridaza.IRKit;

/**
 * What an AC remote's screen shows. displayType: 0 no display, 1 shown, 2 always shown; the rest
 * are the engine's GUI feature values.
 */
public class BIRGUIFeature {
	public int displayType;
	public boolean RTC;
	public int timerMode;
	public boolean timerCountDown;
	public boolean timerClock;

	public BIRGUIFeature(int displayType, boolean RTC, int timerMode, boolean timerCountDown, boolean timerClock) {
		this.displayType = displayType;
		this.RTC = RTC;
		this.timerMode = timerMode;
		this.timerCountDown = timerCountDown;
		this.timerClock = timerClock;
	}
}
