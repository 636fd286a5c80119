package com.obvario.audiojack;

/**
 * Thrown when the reader does not reply in time.
 */
public class CommunicationTimeoutException extends ReaderException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public CommunicationTimeoutException(String message) {
		super(message);
	}
}
