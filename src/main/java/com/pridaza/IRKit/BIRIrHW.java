/*
 * Common contract of BIRWifiToIR and BIRWifiToRF: send pulse trains or UART bytes, report link and
 * hardware type, and deliver replies.
 */
package com.pridaza.IRKit;

import java.util.ArrayList;

interface BIRIrHW {
	public static final int BIR_UndirectConnect = 1;
	public static final int BIR_DirectConnect = 2;
	
	public int SendIR(int frequency, int[] pulse_durations);
	public int getHwType();
	public int isConnection();
	public int sendMultipIR(int[] carrier_frequency, ArrayList<int[]> pulse_durations);
	public int sendUARTCommand(byte[] data);
	public void setReceiveDataCallback(BIRReceiveDataCallback2 callback);
}
