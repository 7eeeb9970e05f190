/*
 * Round-trips a learned IR sample. IRCompressData packs the carrier frequency and the mark and
 * space timings into a block. IRUncompressData loads that block and must give back the same
 * frequency and the identical timing array, in order.
 */
package com.pridaza.remote_nat.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompressDataTest {

	@Test
	public void learnedTimingsCompressAndUncompressBack() {
		// As IRReader handles a learned sample: compress it, then read the block back.
		int[] timing = {9000, 4500, 560, 560, 560, 1690, 560, 560, 560, 40000};
		IRCompressData compress = new IRCompressData();
		assertTrue(compress.load(38000, timing));
		IRUncompressData uncompress = new IRUncompressData();
		assertTrue(uncompress.load(compress.getCompressedData()));
		assertEquals(38000, uncompress.getCarrierFrequency());
		assertArrayEquals(timing, uncompress.getUncompressedData());
	}
}
