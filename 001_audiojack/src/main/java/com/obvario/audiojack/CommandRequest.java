package com.obvario.audiojack;

/**
 * An item of the request queue: a frame waiting to be sent to the reader.
 */
public class CommandRequest {

	private byte[] data;

	/**
	 * Sets the frame to send.
	 * 
	 * @param data
	 *            The frame.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Returns the frame to send.
	 * 
	 * @return The frame.
	 */
	public byte[] getData() {
		return data;
	}
}
