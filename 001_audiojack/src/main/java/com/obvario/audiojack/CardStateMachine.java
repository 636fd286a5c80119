package com.obvario.audiojack;

/**
 * Holds the state of the card in the slot and the reader's values that the protocol handler
 * reads.
 */
public class CardStateMachine {

	private final int supportedProtocols;
	private final int defaultClock;
	private final int maxDataRate;
	private int state;

	/**
	 * Constructs the card state machine.
	 * 
	 * @param supportedProtocols
	 *            The protocols that the reader supports (PROTOCOL_T0 and PROTOCOL_T1 bits).
	 * @param state
	 *            The initial card state.
	 * @param defaultClock
	 *            The default clock in kHz.
	 * @param maxClock
	 *            The maximum clock in kHz.
	 * @param defaultDataRate
	 *            The default data rate in bit/s.
	 * @param maxDataRate
	 *            The maximum data rate in bit/s.
	 * @param maxIfsd
	 *            The maximum IFSD.
	 */
	public CardStateMachine(int supportedProtocols, int state, int defaultClock, int maxClock,
			int defaultDataRate, int maxDataRate, int maxIfsd) {
		this.supportedProtocols = supportedProtocols;
		this.state = state;
		this.defaultClock = defaultClock;
		this.maxDataRate = maxDataRate;
	}

	/**
	 * Returns the card state.
	 * 
	 * @return The card state (CARD_UNKNOWN to CARD_SPECIFIC).
	 */
	public int getState() {
		return state;
	}

	/**
	 * Sets the card state.
	 * 
	 * @param state
	 *            The card state (CARD_UNKNOWN to CARD_SPECIFIC).
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Returns the protocols that the reader supports.
	 * 
	 * @return PROTOCOL_T0 and PROTOCOL_T1 bits.
	 */
	public int getSupportedProtocols() {
		return supportedProtocols;
	}

	/**
	 * Returns the default clock.
	 * 
	 * @return The clock in kHz.
	 */
	public int getDefaultClock() {
		return defaultClock;
	}

	/**
	 * Returns the maximum data rate.
	 * 
	 * @return The data rate in bit/s.
	 */
	public int getMaxDataRate() {
		return maxDataRate;
	}
}
