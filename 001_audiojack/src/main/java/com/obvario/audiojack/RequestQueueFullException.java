package com.obvario.audiojack;

/**
 * Thrown when a command can't be added to the request queue.
 */
public class RequestQueueFullException extends ReaderException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public RequestQueueFullException(String message) {
		super(message);
	}
}
