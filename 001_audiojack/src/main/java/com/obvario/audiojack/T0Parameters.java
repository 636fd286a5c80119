package com.obvario.audiojack;

/**
 * The T=0 parameters of the card.
 */
public class T0Parameters {

	int waitingInteger = 10;

	/**
	 * Returns the waiting integer (TC2).
	 * 
	 * @return The waiting integer; 10 by default.
	 */
	public int getWaitingInteger() {
		return waitingInteger;
	}
}
