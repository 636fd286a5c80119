package com.obvario.audiojack;

/**
 * Thrown when the card takes too long to respond.
 */
public class CardTimeoutException extends ReaderException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public CardTimeoutException(String message) {
		super(message);
	}
}
