package com.obvario.audiojack;

/**
 * Thrown when the reader is used before it is started.
 */
public class ReaderNotStartedException extends ReaderException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public ReaderNotStartedException(String message) {
		super(message);
	}
}
