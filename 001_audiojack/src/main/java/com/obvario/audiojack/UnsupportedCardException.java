package com.obvario.audiojack;

/**
 * Thrown when the card's ATR is not supported by the reader.
 */
public class UnsupportedCardException extends ReaderException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public UnsupportedCardException(String message) {
		super(message);
	}
}
