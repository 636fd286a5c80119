package com.obvario.audiojack;

/**
 * Thrown when the reader's reply is malformed or carries a CCID error.
 */
public class CommunicationErrorException extends ReaderException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public CommunicationErrorException(String message) {
		super(message);
	}
}
