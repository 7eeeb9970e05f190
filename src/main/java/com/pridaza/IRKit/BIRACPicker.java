/*
 * Contract for a step-by-step air-conditioner model picker, implemented by ACSmartPicker.
 */
package com.pridaza.IRKit;

public interface BIRACPicker{
	public ACSmartInfo begin();
	public String getNextKey();
	public ModelItem getNextModel();
	public RemoteUID getPickerResult();
	public int keyResult(boolean success);
	public void setTryKeyNum(int num);
    public int transmitIR();
}
