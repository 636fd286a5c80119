/*
 * Stand-in for the reader device: not part of the library. The reader's end of the audio link
 * (../shared/PROTOCOL.md sections 1 and 2): it decodes the phone's left channel into frames,
 * hears the reset tone on the right channel, and turns reply frames into the levels that the
 * phone records.
 */
package com.obvario.standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

/**
 * The stand-in reader's audio link, both ways.
 */
class StandInLink {

	static final int SAMPLE_RATE = 44100;
	static final int SAMPLES_PER_BIT = 16;
	private static final short LEVEL = 20000;

	/** What the link hands on: whole frames with a good CRC, bad frames and the reset tone. */
	interface Listener {
		void onFrame(byte[] payload);

		void onBadFrame();

		void onResetSignal();
	}

	private final Listener listener;

	/* Phone to reader. */
	private final short[] slot = new short[SAMPLES_PER_BIT];
	private int slotPosition;
	private boolean toneBefore;
	private int uartBits = -1;
	private int uartValue;
	private int uartOnes;
	private ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private int frameLength;

	/* Reader to phone: one level (0 or 1) a bit. */
	private final ArrayDeque<Integer> levels = new ArrayDeque<Integer>();
	private int level = 1;
	private int samplesLeft;

	StandInLink(Listener listener) {
		this.listener = listener;
	}

	/** Takes what the phone plays: stereo, left then right. */
	void hear(short[] data, int offset, int size) {
		boolean tone = false;
		boolean silent = true;
		for (int i = offset; i + 1 < offset + size; i += 2) {
			silent &= data[i] == 0;
			tone |= data[i + 1] != 0;
		}
		if (tone && !toneBefore) {
			listener.onResetSignal();
		}
		toneBefore = tone;
		if (tone || silent) {
			/* The phone restarts its bit slots at a buffer boundary after these. */
			restart();
			if (silent) {
				return;
			}
		}
		for (int i = offset; i + 1 < offset + size; i += 2) {
			slot[slotPosition++] = data[i];
			if (slotPosition == SAMPLES_PER_BIT) {
				slotPosition = 0;
				hearBit(decodeSlot());
			}
		}
	}

	/** Forgets the bit slot, the byte and the frame being received. */
	void restart() {
		slotPosition = 0;
		uartBits = -1;
		frame.reset();
	}

	/*
	 * A full cycle flips its sign in the middle: first half positive is 1. A half cycle keeps one
	 * sign: positive is 0.
	 */
	private int decodeSlot() {
		boolean firstPositive = slot[SAMPLES_PER_BIT / 4 - 1] > 0;
		boolean secondPositive = slot[SAMPLES_PER_BIT * 3 / 4 - 1] > 0;
		if (firstPositive != secondPositive) {
			return firstPositive ? 1 : 0;
		}
		return firstPositive ? 0 : 1;
	}

	/* UART: start bit 0, 8 data bits (least significant first), even parity, stop bit 1. */
	private void hearBit(int bit) {
		if (uartBits < 0) {
			if (bit == 0) {
				uartBits = 0;
				uartValue = 0;
				uartOnes = 0;
			}
			return;
		}
		uartBits++;
		if (uartBits <= 9) {
			uartOnes += bit;
			if (uartBits <= 8) {
				uartValue |= bit << (uartBits - 1);
			}
			return;
		}
		uartBits = -1;
		if (bit == 1 && (uartOnes & 1) == 0) {
			hearByte(uartValue);
		}
	}

	/* Frames: 0x23, the length (2 bytes, high first), the payload and the CRC (high first). */
	private void hearByte(int b) {
		if (frame.size() == 0 && b != 0x23) {
			return;
		}
		frame.write(b);
		if (frame.size() == 3) {
			byte[] header = frame.toByteArray();
			frameLength = 3 + (((header[1] & 0xFF) << 8) | (header[2] & 0xFF));
		}
		if (frame.size() < 3 || frame.size() < frameLength) {
			return;
		}
		byte[] bytes = frame.toByteArray();
		frame.reset();
		int n = bytes.length;
		int crc = n >= 5 ? crc16(bytes, 0, n - 2) : -1;
		if (n < 6 || crc != (((bytes[n - 2] & 0xFF) << 8) | (bytes[n - 1] & 0xFF))) {
			listener.onBadFrame();
		} else {
			byte[] payload = new byte[n - 5];
			System.arraycopy(bytes, 3, payload, 0, payload.length);
			listener.onFrame(payload);
		}
	}

	/** Queues a reply frame; its CRC goes high byte first, as createFrame writes it. */
	void send(byte[] payload) {
		int length = payload.length + 2;
		byte[] bytes = new byte[3 + length];
		bytes[0] = 0x23;
		bytes[1] = (byte) (length >> 8);
		bytes[2] = (byte) length;
		System.arraycopy(payload, 0, bytes, 3, payload.length);
		int crc = crc16(bytes, 0, bytes.length - 2);
		bytes[bytes.length - 2] = (byte) (crc >> 8);
		bytes[bytes.length - 1] = (byte) crc;
		for (byte b : bytes) {
			int ones = 0;
			levels.add(0);
			for (int i = 0; i < 8; i++) {
				int bit = (b >> i) & 1;
				ones += bit;
				levels.add(bit);
			}
			levels.add(ones & 1);
			levels.add(1);
		}
	}

	/** Queues an idle (high) line for about the given time. */
	void pause(int milliseconds) {
		for (int i = milliseconds * SAMPLE_RATE / 1000 / SAMPLES_PER_BIT; i > 0; i--) {
			levels.add(1);
		}
	}

	/** Fills the phone's record buffer with the queued levels, idle high after them. */
	int read(short[] data, int offset, int size) {
		for (int i = offset; i < offset + size; i++) {
			if (samplesLeft == 0) {
				Integer next = levels.poll();
				level = next == null ? 1 : next;
				samplesLeft = SAMPLES_PER_BIT;
			}
			samplesLeft--;
			data[i] = level == 1 ? LEVEL : (short) -LEVEL;
		}
		return size;
	}

	/** CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no final XOR. */
	static int crc16(byte[] data, int offset, int count) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + count; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
			}
		}
		return crc;
	}
}
