package com.obvario.audiojack;

/**
 * Collects decoded bytes into frames: 0x23, the length (2 bytes, high first) and that many bytes
 * (the payload and the CRC).
 */
public class FrameAssembler {

	private byte[] header = new byte[3];
	private byte[] frame;
	private int count;
	private boolean received;

	/**
	 * Adds a byte. Bytes before the frame's 0x23 are skipped.
	 * 
	 * @param b
	 *            The byte (0 to 255).
	 * 
	 * @return The whole frame when it completes; otherwise null.
	 */
	public byte[] append(int b) {
		received = true;
		if (count < 3) {
			if (count == 0 && b != 0x23) {
				return null;
			}
			header[count++] = (byte) b;
			if (count < 3) {
				return null;
			}
			frame = new byte[3 + (((header[1] & 0xFF) << 8) | (header[2] & 0xFF))];
			System.arraycopy(header, 0, frame, 0, 3);
		} else {
			frame[count++] = (byte) b;
		}
		if (count < frame.length) {
			return null;
		}

		byte[] result = frame;
		frame = null;
		count = 0;
		return result;
	}

	/**
	 * Called once per audio read: drops an unfinished frame that has received no byte since the
	 * previous call.
	 */
	public void reset() {
		if (!received) {
			frame = null;
			count = 0;
		}
		received = false;
	}
}
