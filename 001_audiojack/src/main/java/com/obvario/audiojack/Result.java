package com.obvario.audiojack;

/**
 * The result of a reader operation.
 */
public class Result {

	private final int errorCode;

	/**
	 * Constructs the result from the reader's result frame (type 0x82).
	 * 
	 * @param frame
	 *            The frame: 0x23, the length (2 bytes), 0x82, the error code and the CRC.
	 */
	public Result(byte[] frame) {
		errorCode = frame[4] & 0xFF;
	}

	/**
	 * Returns the error code.
	 * 
	 * @return The error code; 0 is success.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
