package com.obvario.audiojack;

/**
 * The reader's status: its battery level and sleep timeout.
 */
public class Status {

	private final int batteryLevel;
	private final int sleepTimeout;

	/**
	 * Constructs the status from the reader's status frame (type 0x80).
	 * 
	 * @param frame
	 *            The frame: 0x23, the length (2 bytes), 0x80, the battery level, the sleep
	 *            timeout and the CRC.
	 */
	public Status(byte[] frame) {
		batteryLevel = frame[4] & 0xFF;
		sleepTimeout = frame[5] & 0xFF;
	}

	/**
	 * Returns the battery level.
	 * 
	 * @return The battery level in percent.
	 */
	public int getBatteryLevel() {
		return batteryLevel;
	}

	/**
	 * Returns the sleep timeout.
	 * 
	 * @return The sleep timeout in seconds.
	 */
	public int getSleepTimeout() {
		return sleepTimeout;
	}
}
