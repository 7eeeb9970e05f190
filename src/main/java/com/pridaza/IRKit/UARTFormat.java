/*
 * Converts IR timing signals into UART command bytes. One signal becomes a single-frame transmit
 * command. Several signals become multi-frame commands joined end to end, with a total size capped
 * by MAX_NETWORK_BYTES.
 */
package com.pridaza.IRKit;

import com.pridaza.irblaster.command.IRUARTCommand;
import com.pridaza.irblaster.command.IrLearningFormat;

import java.util.ArrayList;

class UARTFormat {
	static final int MAX_NETWORK_BYTES = 710;
	
	public UARTFormat() {
		
	}
	
	public static byte[] ToUARTFormat(int carrier, int[] irSignal) {
		IrLearningFormat irFormat = new IrLearningFormat(carrier, irSignal);
		IRUARTCommand uartCommand = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_FRAME_DATA_TX, irFormat.getLearningArray());
			
		return uartCommand.getCommandBytes();
	}
	
	public static byte[] ToUARTFormat(int[] carriers, ArrayList<int[]> irSignals){
		// Mismatched lengths yield null, not an empty array, so callers must check for it.
		if(carriers.length != irSignals.size()){
			return null;			//array not match 
		}
		ArrayList<byte[]> bytesSet = new ArrayList<byte[]>();
		//for loop for data
		int count = irSignals.size();
		int allLength = 0;
		for(int dataIndex=0;dataIndex<count;dataIndex++){
			IrLearningFormat irFormat = new IrLearningFormat(carriers[dataIndex], irSignals.get(dataIndex));
			IRUARTCommand uartCommand = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_MULTI_FRAME_DATA_TX, irFormat.getLearningArray());
			byte[] buf = uartCommand.getCommandBytes();
			// Stops at the first command that would pass the cap and drops every later signal,
			// even smaller ones. For example, commands of 300, 300 and 200 bytes keep 600 bytes,
			// because 600 + 200 = 800 > 710.
			if((allLength + buf.length)> MAX_NETWORK_BYTES){
				break;
			}
			allLength += buf.length;
			bytesSet.add(buf);
		}
		// If the first command alone exceeds 710 bytes, the result is a zero-length array.
		byte[] retBytes = new byte[allLength];
		int retBytesIndex = 0;
		for(byte[] iByte : bytesSet){
			System.arraycopy(iByte, 0, retBytes, retBytesIndex , iByte.length);
			retBytesIndex+=iByte.length;
		}
		
		return retBytes;
		
	}
}
