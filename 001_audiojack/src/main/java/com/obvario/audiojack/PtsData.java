package com.obvario.audiojack;

/**
 * The protocol and parameter selection (PTS) to ask of the card: whether to ask (the mode) and
 * the Fi and Di indices.
 */
public class PtsData {

	private int mode;
	int fi = 1;
	int di = 1;

	/**
	 * Sets the mode.
	 * 
	 * @param mode
	 *            0 to keep the default Fi and Di; otherwise the card's are asked for.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Returns the mode.
	 * 
	 * @return 0 when the default Fi and Di are kept.
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Returns the Fi index to ask for.
	 * 
	 * @return The Fi index.
	 */
	public int getFi() {
		return fi;
	}

	/**
	 * Returns the Di index to ask for.
	 * 
	 * @return The Di index.
	 */
	public int getDi() {
		return di;
	}
}
