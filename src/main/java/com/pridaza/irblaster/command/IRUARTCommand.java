/*
 * Builds and parses the framed UART packets exchanged with the IR blaster. The constructor taking
 * a command ID and payload lays out a complete frame at once. The constructor taking raw bytes
 * checks a received frame and extracts its version, command ID and payload, falling back to
 * UNKNOWN_COMMAND_ID when any check fails. Both use one layout: two prefix bytes, version, a
 * two-byte little-endian length, command ID, payload, checksum and postfix. The public byte
 * constants name the command and response IDs for callers.
 */
package com.pridaza.irblaster.command;

public class IRUARTCommand
{
    private static byte PREFIX0_CODE = (byte)0xFF;
    private static byte PREFIX1_CODE = (byte)0x61;
    private static byte VERSION_CODE = (byte)0x00;
    private static byte POSTFIX_CODE = (byte)0xF0;
    private static byte UNKNOWN_COMMAND_ID = (byte)0xFF;

    public static byte IR_UART_RESPONSE_ACK = 0x7F; //the packet is received and checksum is ok, waiting for the next period communication frame
    public static byte IR_UART_RESPONSE_NAK = 0x7E; //hint to resync, the packet checksum is not ok
    public static byte IR_UART_RESPONSE_SEND_IR_DONE = (byte)0x81; //IR command send done
    public static byte IR_UART_RESPONSE_FIRMWARE_VERSION = (byte)0x83; //response version
    public static byte IR_UART_RESPONSE_LEARNING_FAIL = (byte)0x91; //response IR learning failed
    public static byte IR_UART_RESPONSE_LEARNING_OK = (byte)0x92; //response IR learning done
    public static byte IR_UART_RESPONSE_WAKEUP = (byte)0xA0; //response IR wake up
    public static byte IR_UART_COMMAND_FRAME_DATA_TX = 0x02; //frame data
    public static byte IR_UART_COMMAND_MODE_SLEEP = 0x03;
    public static byte IR_UART_COMMAND_MULTI_FRAME_DATA_TX = 0x0D; //multi-frame data
    public static byte IR_UART_COMMAND_READ_VERSION = 0x10;
    public static byte IR_UART_COMMAND_MODE_LEARNING = 0x30;
    public static byte IR_UART_COMMAND_MODE_NORMAL = 0x31;

    public static byte IR_UART_COMMAND_LED_ON = 0x04;
    public static byte IR_UART_COMMAND_LED_OFF = 0x05;
    public static byte IR_UART_COMMAND_LED_BREATH_MODE = 0x06;
    public static byte IR_UART_COMMAND_LED_FLASH_3HZ = 0x07;
    public static byte IR_UART_COMMAND_LED_FLASH_10Hz = 0x08;
    public static byte IR_UART_COMMAND_SWITCH_ON = 0x09;
    public static byte IR_UART_COMMAND_SWITCH_OFF = 0x0A;
    public static byte IR_UART_COMMAND_SWITCH_TIMER = 0x1B;
    public static byte IR_UART_COMMAND_LED_COLOR = 0x12;
    public static byte IR_UART_COMMAND_LED_ONOFF = 0x16;
    public static byte IR_UART_COMMAND_LED_TIMER = 0x13;
    public static byte IR_UART_COMMAND_WIFI_TIMER = 0x14;
    public static byte IR_UART_COMMAND_WIFI_OFF = 0x15;
    public static byte IR_UART_COMMAND_RF433 = 0x0B;
    public static byte IR_UART_COMMAND_2P4G_TX = 0x50;
    public static byte IR_UART_COMMAND_2P4G_RX = 0x51;

    private byte fCommandID;
    private byte[] fPayload;
    private byte [] fCmdBytes;
    /**
     * Only the parsing constructor sets this, so a command built from an ID and payload reports 0.
     */
    private byte fVersionCode;

    /**
     * For command 0x10 with no payload the frame is FF 61 00 02 00 10 12 F0: the length is 2, and
     * the checksum is 0x00+0x02+0x00+0x10 = 0x12.
     */
    public IRUARTCommand(byte commandID, byte[] payload)
    {
        fCommandID = commandID;
        fPayload = payload;
        int payloadLen = (payload != null) ? payload.length : 0;

        fCmdBytes = new byte[8 + payloadLen]; //prefix0 + prefix1 + version + length + commandID + checksum + postfix
        int index = 0;
        fCmdBytes[index ++] = PREFIX0_CODE;
        fCmdBytes[index ++] = PREFIX1_CODE;
        fCmdBytes[index ++] = VERSION_CODE;
        int length = payloadLen + 1 + 1; //data + commandID + checksum
        // Stored low byte first, so the parser rebuilds it as byte 3 plus byte 4 shifted left by
        // 8.
        fCmdBytes[index ++] = (byte)(length & 0xFF);
        fCmdBytes[index ++] = (byte)((length >> 8) & 0xFF);
        fCmdBytes[index ++] = commandID; //commandID, refer the command-set list
        //data filed
        for(int i = 0; i < payloadLen; i++)
        {
            fCmdBytes[index ++] = payload[i];
        }
        int checksum = 0;
        // Covers indices 2 through payloadLen + 5: the version, both length bytes, the command ID
        // and the payload. Signed bytes are summed, but two's complement keeps the low eight bits
        // equal to those of an unsigned sum.
        for(int i = 2; i < payloadLen + 6; i++) //from version to data field
        {
            checksum += fCmdBytes[i];
        }
        fCmdBytes[index ++] = (byte)(checksum & 0xFF);
        fCmdBytes[index] = POSTFIX_CODE;
    }

    /**
     * Returns the internal array, not a copy, so a caller that changes it changes this command's
     * frame.
     */
    public byte[] getCommandBytes()
    {
        return fCmdBytes;
    }

    public byte getCommandID()
    {
        return fCommandID;
    }

    public byte[] getPayload()
    {
        return fPayload;
    }

    public byte getVersionCode()
    {
        return fVersionCode;
    }

    /**
     * Every failed check leaves fCommandID as UNKNOWN_COMMAND_ID, so callers must test it before
     * relying on the payload or version.
     */
    public IRUARTCommand(byte[] commandBytes)
    {
        int index = 0;

        if(commandBytes.length < 8) //minimum pckage length
        {
            fCommandID = UNKNOWN_COMMAND_ID;
            return;
        }
        else
        {
            if ((commandBytes[index] != PREFIX0_CODE) || (commandBytes[index + 1] != PREFIX1_CODE) || (commandBytes[commandBytes.length - 1] != POSTFIX_CODE))
            {
                fCommandID = UNKNOWN_COMMAND_ID;
                return;
            }
        }

        index += 2; //skip prefix
        fVersionCode = (byte)(commandBytes[index ++] & 0xFF);

        int dataLength = (commandBytes[index ++] & 0xFF) + ((commandBytes[index ++] & 0xFF) << 8);

        // The six bytes outside the length field are the two prefixes, the version, the two length
        // bytes and the postfix. A length of 2 therefore demands an 8-byte frame.
        if(dataLength + 6 != commandBytes.length)
        {
            fCommandID = UNKNOWN_COMMAND_ID;
            return;
        }
        dataLength -= 2; //exclude commandID and checksum

        int checksum = 0;
        fCommandID = (byte)(commandBytes[index ++] & 0xFF);

        // With no payload, fPayload stays null rather than becoming an empty array.
        if(dataLength > 0)
        {
            fPayload = new byte[dataLength];
            System.arraycopy(commandBytes, index, fPayload, 0, dataLength);
        }

        // index now sits just past the command ID, so this sums the version, length bytes, command
        // ID and payload, the same range the builder sums.
        for(int i = 2; i < index + dataLength; i++) //from version to data field
        {
            checksum += commandBytes[i];
        }

        // On a mismatch the payload copied above is dropped as well, while fVersionCode keeps the
        // parsed value.
        if (commandBytes[index + dataLength] != (byte) (checksum & 0xFF))
        {
            fCommandID = UNKNOWN_COMMAND_ID;
            fPayload = null;
            return;
        }
    }
}
