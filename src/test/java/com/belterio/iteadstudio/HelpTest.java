/*
 * Pins the frames Help builds: 0x55 first, the command, the key from low byte to high, a checksum
 * and 0xAA last, as the arrays show.
 */
package com.belterio.iteadstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belterio.iteadstudio.util.Help;

import org.junit.Test;

/** The frame helpers. */
public class HelpTest {

	@Test
	public void framesKeysChecksumAndHex() {
		assertArrayEquals(new byte[] { 0x55, 0x50, 0, 0, 0, 0x50, (byte) 0xAA }, Help.ParisendMessage());
		// The comment's example: 0x01 with key 0x030201 gives 0x01.
		byte[] frame = Help.IdkeysendMessage((byte) 0x01, 0x030201);
		assertArrayEquals(new byte[] { 0x55, 0x01, 0x01, 0x02, 0x03, 0x01, (byte) 0xAA }, frame);
		// IdkeyMemory rebuilds the key from bytes 2 to 4, low byte first: 0x01 + 0x02·256 +
		// 0x03·65536 = 0x030201.
		assertEquals(0x030201, Help.IdkeyMemory(frame[2], frame[3], frame[4]));
		assertTrue(Help.checkIdkey((byte) 0x01, 0x030201, (byte) 0x01));
		assertFalse(Help.checkIdkey((byte) 0x01, 0x030201, (byte) 0x02));

		// 0xFF bytes add 255 each, not -1.
		byte[] full = Help.IdkeysendMessage((byte) 0x4f, 0xFFFFFF);
		// Three 0xFF bytes give 0xFFFFFF, 16777215.
		assertEquals(0xFFFFFF, Help.IdkeyMemory(full[2], full[3], full[4]));
		assertTrue(Help.checkIdkey((byte) 0x4f, 0xFFFFFF, full[5]));

		// The count of 3 converts only the first three bytes, so 0x7f is left out; each byte is
		// two lower-case digits and a space.
		assertEquals("55 01 0a ", Help.byteToHex(new byte[] { 0x55, 0x01, 0x0a, 0x7f }, 3));
		// 'A' is 0x41 and '\n' is 0x0a.
		assertEquals("41 0a ", Help.stringToHex("A\n"));
	}
}
