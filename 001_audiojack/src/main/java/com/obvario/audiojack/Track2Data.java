package com.obvario.audiojack;

/**
 * Wraps the card track 2 data string.
 */
public class Track2Data {

	/**
	 * This table is indexed by a 4-bit value, so it must keep exactly 16 entries.
	 */
	private final static char[] TRACK2_CHARS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', ':', ';', '<', '=', '>', '?' };

	private String track2String;
	private String primaryAccountNumber;
	private String expirationDate;
	private String serviceCode;
	private String discretionaryData;

	/**
	 * Constructs an uninitialized track 2 data.
	 */
	public Track2Data() {
		// Empty strings mean the getters of a default-constructed object return "" rather than
		// null.
		track2String = "";
		primaryAccountNumber = "";
		expirationDate = "";
		serviceCode = "";
		discretionaryData = "";
	}

	/**
	 * Constructs a track 2 data object and initializes it from the given byte
	 * array record.
	 * 
	 * @param record
	 *            A byte array track 2 record.
	 */
	public Track2Data(byte[] record) {
		// The record must not be null here, because its length is read before fromByteArray checks
		// it.
		fromByteArray(record, 0, record.length);
	}

	/**
	 * Constructs a track 2 data object and initializes it from the given byte
	 * array record, starting at the given offset.
	 * 
	 * @param record
	 *            A byte array track 2 record.
	 * @param offset
	 *            The starting offset.
	 * @param maxLength
	 *            The maximum length to decode.
	 */
	public Track2Data(byte[] record, int offset, int maxLength) {
		fromByteArray(record, offset, maxLength);
	}

	/**
	 * Constructs a track 2 data object and initializes it from the given track
	 * 2 string.
	 * 
	 * @param track2String
	 *            The track 2 string.
	 */
	public Track2Data(String track2String) {
		fromString(track2String);
	}

	/**
	 * Initializes the track2 data from the given byte array record.
	 * 
	 * @param record
	 *            A byte array track 2 record.
	 */
	public void fromByteArray(byte[] record) {
		fromByteArray(record, 0, record.length);
	}

	/**
	 * Initializes the track 2 data from the given byte array record, starting
	 * at the given offset.
	 * 
	 * @param record
	 *            A byte array track 2 record.
	 * @param offset
	 *            The starting offset.
	 * @param maxLength
	 *            The maximum length to decode.
	 */
	public void fromByteArray(byte[] record, int offset, int maxLength) {
		ParseState state;
		int index;
		char character;
		int count;
		
		/* Ignore invalid record, offset or length. */
		if (record == null || offset < 0 || maxLength < 0
				|| (offset + maxLength) > record.length) {
			
			// Bad bounds return before the fields are reset, so values from an earlier parse stay
			// in place.
			return;
		}
		
		/* Initialize the fields. */
		track2String = "";
		primaryAccountNumber = "";
		expirationDate = "";
		serviceCode = "";
		discretionaryData = "";
		
		/* Start parsing. */
		state = ParseState.START;
		count = 0;
		// Every decoded character goes into track2String, including characters before ';' and
		// after '?'. The fields only take characters between those sentinels.
		for (index = 0; index < maxLength; index++) {
			// Only the low nibble of each byte is used, so every byte maps to one of the 16 table
			// characters. For example, 0x3B and 0x0B both decode to ';', and the high bits never
			// matter.
			character = TRACK2_CHARS[record[offset + index] & 0x0F];
			track2String += character;
			switch(state) {
				case START: {
					if (character == ';') {
						state = ParseState.PRIMARY_ACCOUNT_NUMBER;
					}
					break;
				}
				
				case PRIMARY_ACCOUNT_NUMBER: {
					if (character == '=') {
						state = ParseState.EXPIRATION_DATE;
						// After '=', exactly four characters become the expiration date and the
						// next three the service code, whatever they are. For example,
						// ";1234=251210199?" gives account "1234", date "2512", service code "101"
						// and discretionary data "99".
						count = 4;
					} else {
						primaryAccountNumber += character;
					}
					break;
				}
				
				case EXPIRATION_DATE: {
					expirationDate += character;
					// If the record ends early, the field being filled keeps whatever partial
					// value it reached, and later fields stay empty.
					if (--count <= 0) {
						state = ParseState.SERVICE_CODE;
						count = 3;
					}
					break;
				}
				
				case SERVICE_CODE: {
					serviceCode += character;
					if (--count <= 0) {
						state = ParseState.DISCRETIONARY_DATA;
					}
					break;
				}
				
				case DISCRETIONARY_DATA: {
					// The '?' is not stored. The END state then ignores everything that follows.
					if (character == '?') {
						state = ParseState.END;
					} else {
						discretionaryData += character;
					}
					break;
				}
				
				case END: {
					break;
				}
			}
		}
	}

	/**
	 * Initializes the track 2 data from the given track 2 string.
	 * 
	 * @param track2String
	 *            The track 2 string.
	 */
	public void fromString(String track2String) {
		ParseState state;
		int index;
		char character;
		int count;
		
		// A null or empty string leaves every field as it was. Otherwise the string is stored
		// exactly as given, not rebuilt from the parsed parts.
		if (track2String == null || track2String.length() <= 0) {
			return;
		}
		
		/* Initialize the fields. */
		this.track2String = track2String;
		primaryAccountNumber = "";
		expirationDate = "";
		serviceCode = "";
		discretionaryData = "";
		
		/* Start parsing. */
		state = ParseState.START;
		count = 0;
		for (index = 0; index < track2String.length(); index++) {
			character = track2String.charAt(index);
			switch (state) {
				case START: {
					if (character == ';') {
						state = ParseState.PRIMARY_ACCOUNT_NUMBER;
					}
					break;
				}
				
				case PRIMARY_ACCOUNT_NUMBER: {
					if (character == '=') {
						state = ParseState.EXPIRATION_DATE;
						count = 4;
					} else {
						primaryAccountNumber += character;
					}
					break;
				}
				
				case EXPIRATION_DATE: {
					expirationDate += character;
					if (--count <= 0) {
						state = ParseState.SERVICE_CODE;
						count = 3;
					}
					break;
				}
				
				case SERVICE_CODE: {
					serviceCode += character;
					if (--count <= 0) {
						state = ParseState.DISCRETIONARY_DATA;
					}
					break;
				}
				
				case DISCRETIONARY_DATA: {
					if (character == '?') {
						state = ParseState.END;
					} else {
						discretionaryData += character;
					}
					break;
				}
				
				case END: {
					break;
				}
			}
		}
	}

	/**
	 * Returns the track 2 string.
	 * 
	 * @return Track 2 string.
	 */
	public String getTrack2String() {
		return track2String;
	}

	/**
	 * Returns the primary account number.
	 * 
	 * @return Primary account number.
	 */
	public String getPrimaryAccountNumber() {
		return primaryAccountNumber;
	}

	/**
	 * Returns the expiration date.
	 * 
	 * @return Expiration date.
	 */
	public String getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Returns the service code.
	 * 
	 * @return Service code.
	 */
	public String getServiceCode() {
		return serviceCode;
	}

	/**
	 * Returns the discretionary data.
	 * 
	 * @return Discretionary data.
	 */
	public String getDiscretionaryData() {
		return discretionaryData;
	}

	/* Parse state. */
	enum ParseState {
		START, PRIMARY_ACCOUNT_NUMBER, EXPIRATION_DATE, SERVICE_CODE, DISCRETIONARY_DATA, END
	}
	
}
