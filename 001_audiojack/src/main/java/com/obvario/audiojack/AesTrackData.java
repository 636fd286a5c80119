package com.obvario.audiojack;

/**
 * The track data encrypted with the reader's AES key: track 1 (80 bytes) and track 2 (48 bytes,
 * one 4-bit code a byte), AES-CBC with a zero IV.
 */
public class AesTrackData extends TrackData {

	private final int track1Length;
	private final int track2Length;
	private final byte[] trackData = new byte[128];

	/**
	 * Constructs the track data from the reader's frame (type 0x50).
	 * 
	 * @param frame
	 *            The frame: 0x23, the length (2 bytes), 0x50, the track 1 and 2 error codes
	 *            and lengths, the 128 encrypted bytes and the CRC.
	 */
	public AesTrackData(byte[] frame) {
		super(frame);
		track1Length = frame[6] & 0xFF;
		track2Length = frame[7] & 0xFF;
		System.arraycopy(frame, 8, trackData, 0, trackData.length);
	}

	/**
	 * Returns the length of track 1.
	 * 
	 * @return The length in characters.
	 */
	public int getTrack1Length() {
		return track1Length;
	}

	/**
	 * Returns the length of track 2.
	 * 
	 * @return The length in characters.
	 */
	public int getTrack2Length() {
		return track2Length;
	}

	/**
	 * Returns the encrypted track data.
	 * 
	 * @return The 128 encrypted bytes.
	 */
	public byte[] getTrackData() {
		return trackData;
	}
}
