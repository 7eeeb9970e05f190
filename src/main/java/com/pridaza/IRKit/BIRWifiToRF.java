/*
 * Sends IR passthrough and relay commands through the MTKWiFi2IrManager base. RFDataFormat wraps
 * each command in a length-prefixed, checksummed packet that carries the relay id and a rolling
 * package number. The packet then goes out under the 2.4G transmit UART command. SendIR and
 * sendPairingCommand share the package counter, which cycles from 0 to 253. Replies work as in
 * BIRWifiToIR: a UDP listener on 7683 exists only while a callback is set, and frames starting
 * with 0xFF go to it.
 */
package com.pridaza.IRKit;

import com.pridaza.irblaster.command.IRUARTCommand;
import com.pridaza.lib.UdpListener;
import com.pridaza.irblaster.command.IrLearningFormat;
import com.pridaza.wifi2ir.MTK.MTKWiFi2IrManager;

import java.util.ArrayList;

public class BIRWifiToRF extends MTKWiFi2IrManager implements BIRIrHW,ConstValue {

	private BIRReceiveDataCallback2 mReceiveDataCallback = null;
	/**
	 * Relay id written low byte first into bytes 1 and 2 of each packet; it stays 0 until setID is
	 * called.
	 */
	private int mId = 0;
	/**
	 * Rolling package number written into byte 4; after 253 it wraps back to 0.
	 */
	private int mPackageId = 0;
	
	/**
	 * Command codes placed in byte 3 of an RFDataFormat packet.
	 */
	public class RFRelayCommand
	{
		public static final byte RFCOMMAND_PAIRING =(byte)0xA9;
		public static final byte RFCOMMAND_PAIRING_ERASE =(byte)0xA8;
		public static final byte RFCOMMAND_ALL_ON =(byte)0xA1;
		public static final byte RFCOMMAND_ALL_OFF =(byte)0xA0;
		public static final byte RFCOMMAND_RELAY1_ON =(byte)0xA3;
		public static final byte RFCOMMAND_RELAY2_ON =(byte)0xA5;
		public static final byte RFCOMMAND_RELAY3_ON =(byte)0xA7;
		public static final byte RFCOMMAND_RELAY1_OFF =(byte)0xA2;
		public static final byte RFCOMMAND_RELAY2_OFF =(byte)0xA4;
		public static final byte RFCOMMAND_RELAY3_OFF =(byte)0xA6;
		public static final byte RFCOMMAND_IR_PASSTHROUGH =(byte)0x90;
		public static final byte RFCOMMAND_POWER_TOGGLE =(byte)0xAA;
		public static final byte RFCOMMAND_TESTING_MODE = 0x5A;
		public static final byte RFCOMMAND_TESTING_DATA = 0x5B;
	};
	
	public class RFDataFormat{
		
		private byte[] mData;
		
		/**
		 * Packet layout: byte 0 is the length of the rest, bytes 1 and 2 the id (low, then high),
		 * byte 3 the command, byte 4 the package number, then the payload and one checksum byte. A
		 * null payload gives a 6-byte packet.
		 */
		public RFDataFormat(int id,int relayCommand, int packageNum, byte[] payload )
		{
			int payloadL = (null == payload)?0:payload.length;
			int l = 5+payloadL+1;  // header(5), payload, sum(1)  
			int i;
			int sum = 0;
			mData = new byte[l];
			// Counts each byte after itself, checksum included; only the low 8 bits are kept, so a
			// payload over 249 bytes wraps this length.
			mData[0] = (byte)(l-1);
		 	mData[1] = (byte)(id&0xff);
		 	mData[2] = (byte)((id>>8)&0xff);	 
		 	mData[3] = (byte)(relayCommand&0xff);
		 	mData[4] = (byte)(packageNum&0xff);     	
		 	if( payloadL > 0){
		 		for(i=0;i<payload.length;i++)
		 			mData[5+i] = payload[i];
		 	}
		 	// Sums bytes 1 through l-2 and skips the length byte; masking the signed sum with 0xff
		 	// gives the same low byte as an unsigned sum. Example: id 0x0102, command 0xA9,
		 	// package 3 and no payload give 05,02,01,A9,03 and a checksum of 2+1+169+3 = 175 =
		 	// 0xAF.
		 	for(i=1;i<l-1;i++)
		 		sum+=mData[i];
		 	mData[l-1] = (byte)(sum&0xff);
		}
		
		/**
		 * Returns the internal array itself, so a caller's changes alter the packet.
		 */
		public byte[] getPackage(){
			return mData;
		}
		
	};

	public BIRWifiToRF() {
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
		 IrLearningFormat ir = new IrLearningFormat(frequency, pulse_durations);
		 // IrLearningFormat converts the pulses, which travel as the payload of an IR passthrough
		 // packet.
		 byte[] data = new RFDataFormat(this.mId, RFRelayCommand.RFCOMMAND_IR_PASSTHROUGH,this.mPackageId, ir.getLearningArray() ).getPackage(); 
		 // The counter advances after the packet is built, so this packet carries the previous
		 // value.
		 this.mPackageId++;
		 this.mPackageId%=254;
		 this.transmitUartCommand(IRUARTCommand.IR_UART_COMMAND_2P4G_TX, data);
		return 0;
	}

	@Override
	public int getHwType() {
		// The value 1 equals BIR_UndirectConnect, as in BIRWifiToIR.
		return 1;
	}

	@Override
	public int isConnection() {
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
		// Sends nothing and returns 3.
		return 3;
	}
	
    /*
     * sendUARTCommand(byte[])
     *
     * data : data to be sent
     */
	@Override
	public int sendUARTCommand(byte[] data) {
		super.sendNetworkData(data);
		return 0;
	}
	
	@Override
	public void setReceiveDataCallback(BIRReceiveDataCallback2 callback) {
		// Listener handling matches BIRWifiToIR: it starts once for the first non-null callback
		// and is stopped and dropped on null.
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

	private UdpListener mReplyListener = null;

	@Override
	public void onNetworkDataReceived(byte[] aData, int nLength) {
		super.onNetworkDataReceived(aData, nLength);
		// UART reply frames (FF 61 ...) go to the receive callback
		BIRReceiveDataCallback2 callback = this.mReceiveDataCallback;
		if (callback != null && nLength > 0 && aData[0] == (byte) 0xFF)
			callback.onDataReceived(aData);
	}	
	
	public void setID(int id)
	{
		// Applies to packets built after this call; only the low 16 bits are sent.
		this.mId =id;
	}

	public void sendPairingCommand(Boolean pairing )
	{
	     // true sends the pairing command and false the pairing-erase command, both with no
	     // payload; a null Boolean throws when unboxed.
	     byte[] data = new RFDataFormat(this.mId, pairing?RFRelayCommand.RFCOMMAND_PAIRING:RFRelayCommand.RFCOMMAND_PAIRING_ERASE,this.mPackageId, null ).getPackage(); 
	     this.mPackageId++;
	     this.mPackageId%=254;
	     this.transmitUartCommand(IRUARTCommand.IR_UART_COMMAND_2P4G_TX, data);
	}

}
