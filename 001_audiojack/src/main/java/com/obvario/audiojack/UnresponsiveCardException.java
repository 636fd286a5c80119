package com.obvario.audiojack;

/**
 * Thrown when the card does not answer a reset.
 */
public class UnresponsiveCardException extends ReaderException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public UnresponsiveCardException(String message) {
		super(message);
	}
}
