package com.obvario.audiojack;

/**
 * The base class of the errors that the reader and the card report.
 */
public class ReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a reader exception with the given message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public ReaderException(String message) {
		super(message);
	}
}
