package com.obvario.audiojack;

/**
 * Computes the CRC-16/CCITT-FALSE checksum of the frames: polynomial 0x1021, initial value
 * 0xFFFF, most significant bit first, no final XOR.
 */
public class CRC16 {

	private int crc = 0xFFFF;

	/**
	 * Adds bytes to the checksum.
	 * 
	 * @param buffer
	 *            The bytes.
	 * @param offset
	 *            The offset of the first byte.
	 * @param count
	 *            The number of bytes.
	 */
	public void update(byte[] buffer, int offset, int count) {
		for (int i = offset; i < offset + count; i++) {
			crc ^= (buffer[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
	}

	/**
	 * Returns the checksum of the bytes added so far.
	 * 
	 * @return The checksum (0 to 0xFFFF).
	 */
	public long getValue() {
		return crc;
	}
}
