/*
 * Drives a WiFi-to-IR device through the MTKWiFi2IrManager base. IR pulse trains go out through
 * the base transmit methods. LED, switch, timer and WiFi controls are packed as IRUARTCommand
 * frames and sent as network data. A UDP listener on port 7683 runs only while a receive callback
 * is registered. Incoming frames whose first byte is 0xFF go to that callback after the base class
 * has seen them. Each send method returns 0, and the command helpers send through IRKit._irHw
 * instead of calling this object.
 */
package com.pridaza.IRKit;

import com.pridaza.irblaster.command.IRUARTCommand;
import com.pridaza.lib.UdpListener;
import com.pridaza.wifi2ir.MTK.MTKWiFi2IrManager;

import java.util.ArrayList;
import java.util.Calendar;

class BIRWifiToIR extends MTKWiFi2IrManager implements BIRIrHW,ConstValue{

	/**
	 * Set by setReceiveDataCallback and read on the receive path; null means replies are not
	 * forwarded.
	 */
	private BIRReceiveDataCallback2 mReceiveDataCallback = null;

	
	public BIRWifiToIR() {
		// Binds the base manager to the shared context held in Global._context.
		super(Global._context);
	}
    /*
     * SendIR(int,int[])
     *
     * frequency : ir frequency
     * pulse_durations : irparms
     */	
	@Override
	public int SendIR(int frequency, int[] pulse_durations) {
		
		super.transmit(frequency, pulse_durations);
		
		return 0;
	}

	@Override
	public int getHwType() {
		// The value 1 equals BIR_UndirectConnect in BIRIrHW.
		return 1;
	}

	@Override
	public int isConnection() {
		// The base manager's link state becomes 0 when connected and 11 otherwise.
		if(super.isDeviceConnected())
			return 0;
		else
			return  11;	
	}

    /*
     * sendMultipIR(int[], ArrayList<int[]>)
     *
     * carrier_freq : Array of frequency
     * pulse_durations : Array of Array of pulse_durations
     */
	@Override
	public int sendMultipIR(int[] carrier_freq, ArrayList<int[]> pulse_durations) {
		// Boxes one frequency per pulse list so the base transmit gets a parallel list.
		// carrier_freq needs at least as many entries as pulse_durations, or indexing throws
		// ArrayIndexOutOfBoundsException; any extra frequencies are ignored.
		ArrayList<Integer> mCarrierFrequency = new ArrayList<Integer>();
		int len = pulse_durations.size();
		for(int i = 0; i<len ; i++)
		{
			mCarrierFrequency.add(new Integer(carrier_freq[i]));
		}
		super.transmit(mCarrierFrequency,pulse_durations);
		
		return 0;
	}
	
    /*
     * sendUARTCommand(byte[])
     *
     * data : data to be sent
     */
	@Override
	public int sendUARTCommand(byte[] data) {
		// The bytes go out as given, with no framing added here; the helpers below build their
		// frames with IRUARTCommand first.
		super.sendNetworkData(data);
		return 0;
	}
	
	@Override
	public void setReceiveDataCallback(BIRReceiveDataCallback2 callback) {
		// A listener starts only when none exists, so registering a second callback just swaps the
		// target. Passing null stops and drops the listener, and a later non-null callback starts
		// a new one.
		this.mReceiveDataCallback = callback;
		// the device answers on 7683; listen there while a callback waits for replies
		if (callback != null && mReplyListener == null) {
			mReplyListener = new UdpListener(7683, this);
			mReplyListener.start();
		} else if (callback == null && mReplyListener != null) {
			mReplyListener.stop();
			mReplyListener = null;
		}
	}

	/**
	 * Non-null while a listener is running; as a field it is visible throughout the class despite
	 * being declared after its first use.
	 */
	private UdpListener mReplyListener = null;

	@Override
	public void onNetworkDataReceived(byte[] aData, int nLength) {
		// The base class handles the data first, whatever its content.
		super.onNetworkDataReceived(aData, nLength);
		// UART reply frames (FF 61 ...) go to the receive callback
		BIRReceiveDataCallback2 callback = this.mReceiveDataCallback;
		// Only the first byte is checked, and the whole array is passed on, not just its first
		// nLength bytes.
		if (callback != null && nLength > 0 && aData[0] == (byte) 0xFF)
			callback.onDataReceived(aData);
	}
	
	public int wifiIRLed_Color(float iTime,float uS,float fnTimt)
	{
		   
		// Each float is scaled by 255 and truncated to a byte, so 0.5 gives 127 and 1.0 gives 255
		// (0xFF). Values outside 0 to 1 are not clamped; for example 2.0 becomes 510, which keeps
		// only its low byte.
		byte[] color = new byte[3];
		color[0] = (byte)(iTime * 255);
		color[1] = (byte)(uS * 255);
		color[2] = (byte)(fnTimt * 255); 
    	IRUARTCommand a = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_LED_COLOR,color);
        // The frame reaches whatever hardware IRKit._irHw holds, which need not be this instance.
        IRKit._irHw.sendUARTCommand(a.getCommandBytes());
	    return 0;
	}
	
	public int wifiIRLed_OnOff(boolean onoff)
	{
		byte[] data = new byte[1];
		// A single payload byte: 1 for on, 0 for off.
		data[0] = (byte) (onoff?1:0);
    	IRUARTCommand a = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_LED_ONOFF,data);
        IRKit._irHw.sendUARTCommand(a.getCommandBytes());
	    return 0;
	}
	
	public int wifiIRLed_SetOffTimer( boolean onoff, int p3,int p4,int p5 )
	{

		// Timer payload layout: byte 0 is the current minute, byte 1 the hour of day (0 to 23),
		// and byte 2 is 0 for off or 1 for on. Bytes 3 and 4 carry p4 then p3 for on, byte 5 is 1
		// for off or 0 for on, and bytes 6 and 7 carry p4 then p3 for off. Unset bytes stay 0, p3
		// and p4 keep only their low 8 bits, and onoff false puts 0xFF in both. At 14:05,
		// SetOffTimer(true, 7, 30, 0) sends 5,14,0,0,0,1,30,7.
		Calendar c = Calendar.getInstance(); 
		byte[] data = new byte[8];
		data[0] = (byte)c.get(Calendar.MINUTE);
		data[1] = (byte)c.get(Calendar.HOUR_OF_DAY);
		data[2] = (byte)0;
		data[5] = (byte)1;
		data[6] = (byte)(onoff?p4:0xff);
		data[7] = (byte)(onoff?p3:0xff);
    	IRUARTCommand a = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_LED_TIMER,data);
        IRKit._irHw.sendUARTCommand(a.getCommandBytes());
	    return 0;
	}
	
	public int wifiIRLed_SetOnTimer( boolean onoff, int p3,int p4,int p5 )
	{
		// Same layout with the on pair in bytes 3 and 4 and bytes 6 and 7 left 0; at 14:05,
		// SetOnTimer(true, 7, 30, 0) sends 5,14,1,30,7,0,0,0.
		Calendar c = Calendar.getInstance(); 
		byte[] data = new byte[8];
		data[0] = (byte)c.get(Calendar.MINUTE);
		data[1] = (byte)c.get(Calendar.HOUR_OF_DAY);
		data[2] = (byte)1;
		data[3] = (byte)(onoff?p4:0xff);
		data[4] = (byte)(onoff?p3:0xff);
		data[5] = (byte)0;
    	IRUARTCommand a = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_LED_TIMER,data);
        IRKit._irHw.sendUARTCommand(a.getCommandBytes());
	    return 0;
	}

	public int wifiIRSwitch_OnOff(boolean onoff)
	{
		byte[] data = new byte[0];
    	// The payload is empty, so on or off is chosen by the command byte alone.
    	IRUARTCommand a = new IRUARTCommand((onoff?IRUARTCommand.IR_UART_COMMAND_SWITCH_ON:IRUARTCommand.IR_UART_COMMAND_SWITCH_OFF),data);
        IRKit._irHw.sendUARTCommand(a.getCommandBytes());
	    return 0;
	}
	
	public int wifiIRSwitch_SetOffTimer( boolean onoff, int p3,int p4,int p5 )
	{
		// Same bytes as wifiIRLed_SetOffTimer, sent under the switch timer command.
		Calendar c = Calendar.getInstance(); 
		byte[] data = new byte[8];
		data[0] = (byte)c.get(Calendar.MINUTE);
		data[1] = (byte)c.get(Calendar.HOUR_OF_DAY);		
		data[2] = (byte)0;
		data[5] = (byte)1;
		data[6] = (byte)(onoff?p4:0xff);
		data[7] = (byte)(onoff?p3:0xff);
    	IRUARTCommand a = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_SWITCH_TIMER,data);
        IRKit._irHw.sendUARTCommand(a.getCommandBytes());		
		return 0;
	}
	public int wifiIRSwitch_SetOnTimer( boolean onoff, int p3,int p4,int p5 )
	{
		// Same bytes as wifiIRLed_SetOnTimer, sent under the switch timer command.
		Calendar c = Calendar.getInstance(); 
		byte[] data = new byte[8];
		data[0] = (byte)c.get(Calendar.MINUTE);
		data[1] = (byte)c.get(Calendar.HOUR_OF_DAY);
		data[2] = (byte)1;
		data[3] = (byte)(onoff?p4:0xff);
		data[4] = (byte)(onoff?p3:0xff);
		data[5] = (byte)0;
    	IRUARTCommand a = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_SWITCH_TIMER,data);
        IRKit._irHw.sendUARTCommand(a.getCommandBytes());
	    return 0;		
	}
	

	public int wifiIR_SendUserCommand( byte i1, byte[] data )
	{
		// The command byte and payload pass straight to IRUARTCommand with no checks.
		IRUARTCommand a = new IRUARTCommand(i1, data);
		IRKit._irHw.sendUARTCommand(a.getCommandBytes());
		return 0;		
	}

	public int wifiIR_SetNowTime( int p1,int p2,int p3 )
	{
		Calendar c = Calendar.getInstance(); 
		// Only the minute and hour are filled and the other six bytes stay 0; the frame goes out
		// under the LED timer command code.
		byte[] data = new byte[8];
		data[0] = (byte)c.get(Calendar.MINUTE);
		data[1] = (byte)c.get(Calendar.HOUR_OF_DAY);
        IRUARTCommand a = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_LED_TIMER,data);
        IRKit._irHw.sendUARTCommand(a.getCommandBytes());
	    return 0;
  }

	public int wifiIR_SetOffTimer( boolean onoff, int p3,int p4,int p5 )
	{

		// Same bytes as wifiIRLed_SetOffTimer, sent under the WiFi timer command.
		Calendar c = Calendar.getInstance(); 
		byte[] data = new byte[8];
		data[0] = (byte)c.get(Calendar.MINUTE);
		data[1] = (byte)c.get(Calendar.HOUR_OF_DAY);		
		data[2] = (byte)0;
		data[5] = (byte)1;
		data[6] = (byte)(onoff?p4:0xff);
		data[7] = (byte)(onoff?p3:0xff);
    	IRUARTCommand a = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_WIFI_TIMER,data);
        IRKit._irHw.sendUARTCommand(a.getCommandBytes());		
		return 0;
	}
	public int wifiIR_SetOnTimer( boolean onoff, int p3,int p4,int p5 )
	{
		// Same bytes as wifiIRLed_SetOnTimer, sent under the WiFi timer command.
		Calendar c = Calendar.getInstance(); 
		byte[] data = new byte[8];
		data[0] = (byte)c.get(Calendar.MINUTE);
		data[1] = (byte)c.get(Calendar.HOUR_OF_DAY);		
		data[2] = (byte)1;
		data[3] = (byte)(onoff?p4:0xff);
		data[4] = (byte)(onoff?p3:0xff);
		data[5] = (byte)0;
		IRUARTCommand a = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_WIFI_TIMER,data);
        IRKit._irHw.sendUARTCommand(a.getCommandBytes());
		return 0;		
	}		
	public int wifiIR_TuneOffWifi()
	{
		// Empty payload; the WIFI_OFF command byte alone carries the request.
		byte[] data = new byte[0];
    	IRUARTCommand a = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_WIFI_OFF,data);
        IRKit._irHw.sendUARTCommand(a.getCommandBytes());
	    return 0;
	}	
	
}
