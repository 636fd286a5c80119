package com.obvario.audiojack;

/**
 * Thrown when the preferred protocols do not match the card's.
 */
public class ProtocolMismatchException extends ReaderException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public ProtocolMismatchException(String message) {
		super(message);
	}
}
