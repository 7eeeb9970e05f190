package com.pridaza.remote_nat.ac.api;

/**
 * The range a timer of the AC remote accepts, filled by the native engine.
 */
public class TimerRange
{
	public int min;
	public int max;
	public int step;
}
