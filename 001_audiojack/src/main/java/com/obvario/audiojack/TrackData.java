package com.obvario.audiojack;

/**
 * The track data of a swiped card.
 * 
 * @see AesTrackData
 * @see DukptTrackData
 */
public abstract class TrackData {

	private final int track1ErrorCode;
	private final int track2ErrorCode;

	/**
	 * Reads the error codes from a track data frame.
	 * 
	 * @param frame
	 *            The frame: 0x23, the length (2 bytes), the type, the track 1 error code, the
	 *            track 2 error code, and more.
	 */
	protected TrackData(byte[] frame) {
		track1ErrorCode = frame[4] & 0xFF;
		track2ErrorCode = frame[5] & 0xFF;
	}

	/**
	 * Returns the track 1 error code.
	 * 
	 * @return The error code; 0 when track 1 was read.
	 */
	public int getTrack1ErrorCode() {
		return track1ErrorCode;
	}

	/**
	 * Returns the track 2 error code.
	 * 
	 * @return The error code; 0 when track 2 was read.
	 */
	public int getTrack2ErrorCode() {
		return track2ErrorCode;
	}
}
