/*
 * Checks the UART command frame both ways: getCommandBytes builds a frame from a command ID and a
 * payload, and the constructor that takes a frame parses it back into the ID and the payload. A
 * frame can be refused for a bad checksum, for being too short or for a length byte that doesn't
 * match. Each refused frame is expected to report command ID 0xFF and no payload.
 */
package com.pridaza.irblaster.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IRUARTCommandTest {

	/**
	 * The command ID that every refused frame is expected to report.
	 */
	private static final byte UNKNOWN = (byte) 0xFF;

	@Test
	public void buildsFrameAndParsesItBack() {
		byte[] rgb = {(byte) 0xFF, 0x10, 0x00};
		byte[] frame = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_LED_COLOR, rgb).getCommandBytes();
		// FF 61, version 0, length 5 (payload + command + checksum), command, payload,
		// checksum = (0 + 5 + 0 + 0x12 + 0xFF + 0x10 + 0) & 0xFF, F0
		assertArrayEquals(new byte[] {(byte) 0xFF, 0x61, 0x00, 0x05, 0x00, 0x12, (byte) 0xFF, 0x10, 0x00,
				0x26, (byte) 0xF0}, frame);

		IRUARTCommand parsed = new IRUARTCommand(frame);
		assertEquals(IRUARTCommand.IR_UART_COMMAND_LED_COLOR, parsed.getCommandID());
		assertArrayEquals(rgb, parsed.getPayload());
	}

	@Test
	public void frameWithoutPayloadParsesToNullPayload() {
		// With no payload the checksum is 0 + 2 + 0 + 0x10 = 0x12, and the length byte covers only
		// the command and the checksum.
		byte[] frame = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_READ_VERSION, null).getCommandBytes();
		assertArrayEquals(new byte[] {(byte) 0xFF, 0x61, 0x00, 0x02, 0x00, 0x10, 0x12, (byte) 0xF0}, frame);
		IRUARTCommand parsed = new IRUARTCommand(frame);
		assertEquals(IRUARTCommand.IR_UART_COMMAND_READ_VERSION, parsed.getCommandID());
		assertNull(parsed.getPayload());
	}

	@Test
	public void rejectsBadChecksum() {
		byte[] frame = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_LED_ONOFF, new byte[] {1}).getCommandBytes();
		// Bumps the checksum, the byte before the closing 0xF0, so the sum no longer matches.
		frame[frame.length - 2]++;
		IRUARTCommand parsed = new IRUARTCommand(frame);
		assertEquals(UNKNOWN, parsed.getCommandID());
		assertNull(parsed.getPayload());
	}

	@Test
	public void rejectsShortFrameAndWrongLength() {
		assertEquals(UNKNOWN, new IRUARTCommand(new byte[] {(byte) 0xFF, 0x61, 0x00, 0x02, 0x00, (byte) 0xF0})
				.getCommandID());
		byte[] frame = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_LED_ONOFF, new byte[] {1}).getCommandBytes();
		frame[3] = 4; // claims one byte more than the frame carries
		assertEquals(UNKNOWN, new IRUARTCommand(frame).getCommandID());
	}
}
