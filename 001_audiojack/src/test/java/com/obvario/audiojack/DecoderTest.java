/*
 * Checks the receive-side decoders one layer at a time. line() turns a byte into oversampled line
 * levels, and decode() runs them through a fresh BitDecoder. FrameAssembler is fed bytes with
 * resets between reads. CRC16 and Track2Data are checked against fixed inputs with known results.
 */
package com.obvario.audiojack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The decoders that the rx thread rests on, CRC16 and Track2Data. */
public class DecoderTest {

	/* A byte on the line: idle, start bit, data bits, the given parity bit, stop bit. */
	private static List<Integer> line(int value, int parity) {
		// Each of the eleven bits is held for 16 samples, so one byte is 176 samples; data bits go
		// least significant first, so 0xA5 gives 1,0,1,0,0,1,0,1.
		List<Integer> bits = new ArrayList<Integer>();
		bits.add(1);
		bits.add(0);
		for (int i = 0; i < 8; i++) {
			bits.add((value >> i) & 1);
		}
		bits.add(parity);
		bits.add(1);
		List<Integer> samples = new ArrayList<Integer>();
		for (int bit : bits) {
			for (int i = 0; i < 16; i++) {
				samples.add(bit);
			}
		}
		return samples;
	}

	private static List<Integer> decode(List<Integer> samples, int invert) {
		BitDecoder decoder = new BitDecoder();
		List<Integer> bytes = new ArrayList<Integer>();
		for (int sample : samples) {
			// XOR with 1 flips every sample, so a line inverted beforehand reaches the decoder in
			// normal polarity.
			Integer b = decoder.decode(sample ^ invert);
			if (b != null) {
				bytes.add(b);
			}
		}
		return bytes;
	}

	@Test
	public void bitDecoder() {
		// 0xA5 has four ones, so parity 0 is accepted here, unlike for the 0x23 after it.
		List<Integer> samples = line(0xA5, 0);
		samples.addAll(line(0x23, 0));
		/* 0x23 has three ones: parity 0 is an error and the byte is dropped. */
		assertEquals(List.of(0xA5), decode(samples, 0));
		List<Integer> inverted = new ArrayList<Integer>();
		for (int sample : line(0x5A, 0)) {
			inverted.add(sample ^ 1);
		}
		assertEquals(List.of(0x5A), decode(inverted, 1));
	}

	@Test
	public void frameAssembler() {
		FrameAssembler assembler = new FrameAssembler();
		assembler.reset();
		assertNull(assembler.append(0x00));
		assertNull(assembler.append(0x23));
		assertNull(assembler.append(0x00));
		/* A frame that spans two reads is kept. */
		assembler.reset();
		assertNull(assembler.append(0x03));
		assertNull(assembler.append(0x81));
		assertNull(assembler.append(0x11));
		// In both expected frames the third byte counts the bytes after it: 0x03 here gives 3 + 3
		// = 6 bytes, and 0x02 below gives 5.
		assertArrayEquals(new byte[] { 0x23, 0x00, 0x03, (byte) 0x81, 0x11, 0x22 },
				assembler.append(0x22));
		/* A frame that receives nothing for a whole read is dropped. */
		assembler.append(0x23);
		assembler.append(0x00);
		assembler.reset();
		// Two resets with no byte between them drop the partial 0x23 0x00, which is why the frame
		// checked below starts at the next 0x23.
		assembler.reset();
		assertNull(assembler.append(0x02));
		assembler.append(0x23);
		assembler.append(0x00);
		assembler.append(0x02);
		assembler.append(0x01);
		assertArrayEquals(new byte[] { 0x23, 0x00, 0x02, 0x01, 0x02 }, assembler.append(0x02));
	}

	@Test
	public void crc16CheckValue() {
		CRC16 crc = new CRC16();
		byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
		crc.update(data, 0, 4);
		// Feeding the nine bytes as 4 and then 5 checks that update carries the running value
		// across calls.
		crc.update(data, 4, 5);
		assertEquals(0x29B1, crc.getValue());
	}

	@Test
	public void track2Data() {
		byte[] record = { 0x7F, 0x0B, 0x01, 0x02, 0x0D, 0x02, 0x05, 0x01, 0x02, 0x01, 0x00,
				0x01, 0x09, 0x0F };
		// Offset 1 skips the leading 0x7F, and each of the 13 bytes becomes one character: 0x0B
		// gives ';', 0x0D '=', 0x0F '?', and 0x00 to 0x09 give their digit.
		Track2Data track2 = new Track2Data(record, 1, 13);
		assertEquals(";12=25121019?", track2.getTrack2String());
		assertEquals("12", track2.getPrimaryAccountNumber());
		assertEquals("2512", track2.getExpirationDate());
		assertEquals("101", track2.getServiceCode());
		assertEquals("9", track2.getDiscretionaryData());

		track2.fromByteArray(record, 2, 13);
		assertEquals("12", track2.getPrimaryAccountNumber());

		track2 = new Track2Data(";4111111111111111=2512101?");
		assertEquals("4111111111111111", track2.getPrimaryAccountNumber());
		assertEquals("101", track2.getServiceCode());
		// The assertion after this shows that an empty string leaves the fields parsed before in
		// place.
		track2.fromString("");
		assertEquals("2512", track2.getExpirationDate());
	}
}
