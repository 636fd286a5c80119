package com.obvario.audiojack;

/**
 * The T=1 parameters of the card.
 */
public class T1Parameters {

	int checksumType;
	int blockWaitingInteger = 4;
	int characterWaitingInteger = 13;
	int ifsc = 32;

	/**
	 * Returns the checksum type.
	 * 
	 * @return 1 for CRC, 0 for LRC (the default).
	 */
	public int getChecksumType() {
		return checksumType;
	}

	/**
	 * Returns the block waiting integer.
	 * 
	 * @return The BWI; 4 by default.
	 */
	public int getBlockWaitingInteger() {
		return blockWaitingInteger;
	}

	/**
	 * Returns the character waiting integer.
	 * 
	 * @return The CWI; 13 by default.
	 */
	public int getCharacterWaitingInteger() {
		return characterWaitingInteger;
	}

	/**
	 * Returns the information field size of the card.
	 * 
	 * @return The IFSC; 32 by default.
	 */
	public int getIfsc() {
		return ifsc;
	}
}
