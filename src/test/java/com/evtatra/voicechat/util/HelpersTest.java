/*
 * Plain JUnit checks, without Robolectric, of the byte, compare, sort and buffer-splitting
 * helpers, using a temporary folder for real files.
 */
package com.evtatra.voicechat.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;

public class HelpersTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void byteUtilsIsLittleEndian() {
		assertArrayEquals(new byte[] {0x34, 0x12}, ByteUtils.getBytes((short) 0x1234));
		assertEquals((short) -2, ByteUtils.getShort(ByteUtils.getBytes((short) -2)));
		// Little-endian: 0x7F000001 becomes 01 00 00 7F, lowest byte first.
		assertArrayEquals(new byte[] {0x01, 0, 0, 0x7F}, ByteUtils.getBytes(0x7F000001));
		assertEquals(-123456789, ByteUtils.getInt(ByteUtils.getBytes(-123456789)));
		long id = 0x8123456789ABCDEFL;
		// The long's lowest byte, 0xEF, comes first even with the sign bit set.
		assertEquals((byte) 0xEF, ByteUtils.getBytes(id)[0]);
		assertEquals(id, ByteUtils.getLong(ByteUtils.getBytes(id)));
	}

	@Test
	public void compareOrdersNullsFirst() {
		assertEquals(0, ObjectUtils.compare(null, null));
		assertEquals(-1, ObjectUtils.compare(null, 1));
		assertEquals(1, ObjectUtils.compare(1, null));
		assertTrue(ObjectUtils.compare(2, 1) > 0);
	}

	@Test
	public void bubbleSortPutsOldestFirst() throws Exception {
		File[] files = new File[4];
		long[] ages = {3, 1, 4, 2};
		for (int i = 0; i < files.length; i++) {
			files[i] = folder.newFile("f" + i);
			// Times are 1e12 ms plus the age in seconds, so sorting oldest first orders ages 1, 2,
			// 3, 4, giving f1 f3 f0 f2.
			files[i].setLastModified(1_000_000_000_000L + ages[i] * 1000);
		}
		SortUtil.bubbleSort(files);
		assertEquals("f1 f3 f0 f2", files[0].getName() + " " + files[1].getName() + " "
				+ files[2].getName() + " " + files[3].getName());
	}

	@Test
	public void splitBufferCutsChunks() {
		byte[] data = new byte[3000];
		data[2999] = 9;
		// 3000 bytes in chunks of 1280 give 1280, 1280 and 440 bytes; the last byte lands at index
		// 439 of the third chunk.
		ArrayList<byte[]> chunks = WriteAudioUtils.splitBuffer(data, data.length, 1280);
		assertEquals(3, chunks.size());
		assertEquals(1280, chunks.get(1).length);
		assertEquals(440, chunks.get(2).length);
		assertEquals(9, chunks.get(2)[439]);
		assertEquals(2, WriteAudioUtils.splitBuffer(data, 2560, 1280).size());
		// A zero length, a length past the array, a null array and a zero chunk size each give an
		// empty list.
		assertEquals(0, WriteAudioUtils.splitBuffer(data, 0, 1280).size());
		assertEquals(0, WriteAudioUtils.splitBuffer(data, 3001, 1280).size());
		assertEquals(0, WriteAudioUtils.splitBuffer(null, 10, 1280).size());
		assertEquals(0, WriteAudioUtils.splitBuffer(data, 3000, 0).size());
	}
}
