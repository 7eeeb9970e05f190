/*
 * Adapts a BIRIRBlaster to the BIRIrHW interface. Infrared patterns, given as a frequency with an
 * int timing array or as several such pairs, are packed by UARTFormat into bytes and handed to the
 * blaster's sendData, whose return value is passed back unchanged. Received bytes are forwarded to
 * a BIRReceiveDataCallback2.
 */
package com.pridaza.IRKit;

import java.util.ArrayList;

class BIR_IRBlaster_warp implements BIRIrHW, ConstValue, ConstValueInt {
	private BIRIRBlaster _irBlaster = null;
	private BIRReceiveDataCallback2	_callback = null;
     
	public BIR_IRBlaster_warp() {
		
	}
	
	public BIR_IRBlaster_warp(BIRIRBlaster blaster) {
		_irBlaster = blaster;
	}
	
     
     public int getHwType() {
 		return 1;
 	} 
    
     public int isConnection() {
    	return _irBlaster.isConnection();
    }
     
   	public int SendIR(int frequency,int[] patten){
   		byte[] codes = UARTFormat.ToUARTFormat(frequency,patten);
   		return _irBlaster.sendData(codes);
   	}
   	
   	public int sendMultipIR(int[] freqs, ArrayList<int[]> data)
   	{
   		byte[] codes = UARTFormat.ToUARTFormat(freqs, data);
   		return _irBlaster.sendData(codes);
   	}
   	
   	public int sendUARTCommand(byte[] FormatUARTCommand) {
   		return _irBlaster.sendData(FormatUARTCommand);
   	} 
   	
   	public void setReceiveDataCallback(BIRReceiveDataCallback2 callback2) {
   		this._callback = callback2;
   		// The bridging callback reads _callback on every delivery, so a later call that replaces
   		// or nulls it takes effect without registering again.
   		_irBlaster.setReceiveDataCallback(new BIRReceiveDataCallback() {
			
			public void onDataReceived(byte[] data) {
				if (_callback != null)
					_callback.onDataReceived(data);				
			}
		});
   	}
 }
