package com.obvario.audiojack;

/**
 * Thrown when the card is not in a state that allows the operation.
 */
public class InvalidDeviceStateException extends ReaderException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public InvalidDeviceStateException(String message) {
		super(message);
	}
}
