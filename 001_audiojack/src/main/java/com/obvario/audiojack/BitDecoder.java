package com.obvario.audiojack;

/**
 * Decodes the reader's signal, one sample at a time, into bytes: 16 samples a bit, idle high, a
 * low start bit, 8 data bits (least significant first), an even parity bit and a high stop bit.
 */
public class BitDecoder {

	private static final int SAMPLES_PER_BIT = 16;

	private AudioJackReader.BitState state = AudioJackReader.BitState.STARTBIT_FALL;
	private int lastBit = 1;
	private int sampleCount;
	private int bitCount;
	private int value;
	private int ones;

	/**
	 * Takes one sample.
	 * 
	 * @param bit
	 *            The sample's level: 0 (low) or 1 (high).
	 * 
	 * @return The byte (0 to 255) when one completes; otherwise null. A byte with a bad parity
	 *         or stop bit is dropped.
	 */
	public Integer decode(int bit) {
		Integer result = null;

		switch (state) {
			case STARTBIT_FALL:
				if (lastBit == 1 && bit == 0) {
					state = AudioJackReader.BitState.STARTBIT;
					sampleCount = 0;
				}
				break;

			case STARTBIT:
				/* Check the middle of the start bit. */
				if (++sampleCount == SAMPLES_PER_BIT / 2) {
					if (bit == 0) {
						state = AudioJackReader.BitState.DECODE;
						sampleCount = 0;
						bitCount = 0;
						value = 0;
						ones = 0;
					} else {
						state = AudioJackReader.BitState.STARTBIT_FALL;
					}
				}
				break;

			case DECODE:
				/* Sample the data bits and the parity bit in their middle. */
				if (++sampleCount == SAMPLES_PER_BIT) {
					sampleCount = 0;
					if (bitCount < 8) {
						value |= bit << bitCount;
					}
					ones += bit;
					if (++bitCount == 9) {
						state = AudioJackReader.BitState.STOPBIT;
					}
				}
				break;

			case STOPBIT:
				if (++sampleCount == SAMPLES_PER_BIT) {
					if (bit == 1 && (ones & 1) == 0) {
						result = value;
					}
					state = AudioJackReader.BitState.STARTBIT_FALL;
				}
				break;

			default:
				state = AudioJackReader.BitState.STARTBIT_FALL;
				break;
		}
		lastBit = bit;

		return result;
	}
}
