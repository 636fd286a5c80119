package com.obvario.audiojack;

/**
 * Thrown when the card is removed while a command is being executed.
 */
public class RemovedCardException extends ReaderException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public RemovedCardException(String message) {
		super(message);
	}
}
