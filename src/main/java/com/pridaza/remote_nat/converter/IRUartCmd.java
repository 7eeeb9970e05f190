package com.pridaza.remote_nat.converter;

public class IRUartCmd {
	/**
	 * Codes above 0x7F need the (byte) cast and are negative as Java bytes, e.g. 0x81 becomes
	 * -127.
	 */
	public static byte IR_UART_RESPONSE_ACK							= (byte)(0x7F);	/*!< Indicates data receive/complete properly */
	public static byte IR_UART_RESPONSE_NAK							= (byte)(0x7E);	/*!< Indicates data receive/complete fail */
	public static byte IR_UART_RESPONSE_SEND_IR_DONE				= (byte)(0x81);	/*!< Indicates send infrared command done */
	public static byte IR_UART_RESPONSE_FIRMWARE_VERSION			= (byte)(0x83);	/*!< Indicates firmware version report */
	public static byte IR_UART_RESPONSE_LEARNING_FAIL				= (byte)(0x91);	/*!< Indicates learning result report (fail) */
	public static byte IR_UART_RESPONSE_LEARNING_OK					= (byte)(0x92);	/*!< Indicates learning result report (ok) */
	public static byte IR_UART_RESPONSE_WAKEUP						= (byte)(0xA0);	/*!< Indicates MCU is just wake up */
	
	/**
	 * Command codes all fit in 0x00 to 0x7F, so no cast is needed.
	 */
	public static byte IR_UART_COMMAND_FRAME_DATA_TX       			= 0x02;		/*!< Mode is without length of data (<256)*/
	public static byte IR_UART_COMMAND_MODE_SLEEP   	           	= 0x03;		/*!< Set MCU in sleep mode */
	public static byte IR_UART_COMMAND_MULTI_FRAME_DATA_TX          = 0x0D;		/*!< Mode is with length of data (>256)*/
	public static byte IR_UART_COMMAND_READ_VERSION            	    = 0x10;		/*!< Read the information of the current firmware */
	public static byte IR_UART_COMMAND_MODE_LEARNING            	= 0x30;		/*!< Set MCU in learning mode */
	public static byte IR_UART_COMMAND_MODE_NORMAL             	    = 0x31;		/*!< Set MCU in normal mode (learning off / transmission on) */
	/**
	 * These are listed out of numeric order and each value is unique, so check the whole list
	 * before adding a code.
	 */
	public static byte IR_UART_COMMAND_LED_ON                      	= 0x04;		/*!< Turn on blue LED */
	public static byte IR_UART_COMMAND_LED_OFF                     	= 0x05;		/*!< Turn off blue LED */
	public static byte IR_UART_COMMAND_LED_BREATH_MODE             	= 0x06;		/*!< Set blue LED to breath mode */
	public static byte IR_UART_COMMAND_LED_FLASH_3HZ               	= 0x07;		/*!< Set blue LED to flash 3Hz */
	public static byte IR_UART_COMMAND_LED_FLASH_10Hz              	= 0x08;		/*!< Set blue LED to flash 10Hz */
	public static byte IR_UART_COMMAND_SWITCH_ON                   	= 0x09;		/*!< Turn on AC power */
	public static byte IR_UART_COMMAND_SWITCH_OFF                  	= 0x0A;		/*!< Turn off AC power */
	public static byte IR_UART_COMMAND_SWITCH_TIMER                	= 0x1B;		/*!< Set AC power on/off timer */
	public static byte IR_UART_COMMAND_LED_COLOR              	   	= 0x12;		/*!< Set LED color */
	public static byte IR_UART_COMMAND_LED_ONOFF               	   	= 0x16;		/*!< Turn LED on/off */
	public static byte IR_UART_COMMAND_LED_TIMER               	   	= 0x13;		/*!< Set LED on/off timer */
	public static byte IR_UART_COMMAND_WIFI_TIMER               	= 0x14;		/*!< Set wifi on timer */
	public static byte IR_UART_COMMAND_WIFI_OFF               	   	= 0x15;		/*!< Set wifi off */
	public static byte IR_UART_COMMAND_RF433                	   	= 0x0b;		/*!< Set Rf433 */

	
	private long mNativeClass = 0;
	
	private final native boolean nativeConstruct();
	private final native void nativeFinalize();
	private static final native void natInit();
	
	private final native boolean natLoad1(byte commandId, byte[] payload);
	private final native boolean natLoad2(byte[] uartCommandBytes);
	private final native boolean natIsValid();
	private final native byte natGetCommandId();
	private final native byte[] natGetPayload();
	private final native byte[] natGetCommandBytes();

	/**
	 * natInit runs once at class load, before any constructor calls nativeConstruct.
	 */
	static
	{
		natInit();
	}

	/**
	 * Throws if the native object can't be created, so every instance built here has native
	 * backing.
	 */
	public IRUartCmd() {
		if( !nativeConstruct()) {
			throw new RuntimeException("Can't create native object!");
		}
	}

	@Override
	protected void finalize() {
		nativeFinalize();
	}
	
	// load from command id and payload
	public boolean load(byte commandId, byte[] payload) {
		// Masking with 0xFF and casting back leaves the byte unchanged, so c always equals
		// commandId.
		byte c = (byte)(commandId & 0xFF);
		return natLoad1(c, payload);
	}
	
	// load from raw UART command bytes
	public boolean load(byte[] uartCommandBytes) {
		return natLoad2(uartCommandBytes);
	}
	
	public boolean isValid() {
		return natIsValid();
	}
	
	public byte getCommandId() {
		return natGetCommandId();
	}
	
	public byte[] getPayload() {
		return natGetPayload();
	}
	
	public byte[] getCommandBytes() {
		return natGetCommandBytes();
	}
}
