package com.pridaza.irblaster.command;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class IrLearningFormatTest {

	@Test
	public void encodesTimingTablesAndFrameSequence() {
		// Pairs: (9000,4500) (560,560) (560,1690) (560,560) (560,40000) -> pair indices 0 1 2 1 3
		int[] timing = {9000, 4500, 560, 560, 560, 1690, 560, 560, 560, 40000};
		byte[] block = new IrLearningFormat(38000, timing).getLearningArray();
		assertArrayEquals(new byte[] {
				0x70, (byte) 0x94,            // 38000 Hz
				22, 6, 10, 18,                // data length, offsets of highs, lows, pairs
				0x28, 0x23, 0x30, 0x02,       // highs 9000, 560
				(byte) 0x94, 0x11, 0x30, 0x02, (byte) 0x9A, 0x06,
				(byte) 0x88, (byte) 0x93,     // lows 4500, 560, 1690, 40000 -> 0x8000 | 5000
				0x00, 0x11, 0x21, 0x31,       // pairs: high index low nibble, low index high nibble
				0x05, 0x00,                   // 5 frames
				0x10, 0x12, 0x03              // 0 1 | 2 1 | 3 and an empty nibble
		}, block);
	}
}
