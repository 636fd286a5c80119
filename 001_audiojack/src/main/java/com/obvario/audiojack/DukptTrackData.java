package com.obvario.audiojack;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The track data that the reader sends while DUKPT is on: the key serial number and the parts
 * that the track data option includes.
 */
public class DukptTrackData extends TrackData {

	private final int track1Length;
	private final int track2Length;
	private final int trackDataOption;
	private final byte[] keySerialNumber;
	private byte[] track1Data = new byte[0];
	private byte[] track2Data = new byte[0];
	private String track1MaskedData = "";
	private String track2MaskedData = "";

	/**
	 * Constructs the track data from the reader's frame (type 0x51).
	 * 
	 * @param frame
	 *            The frame: 0x23, the length (2 bytes), 0x51, the track 1 and 2 error codes
	 *            and lengths, the track data option, the KSN (10 bytes), the included parts and
	 *            the CRC.
	 */
	public DukptTrackData(byte[] frame) {
		super(frame);
		track1Length = frame[6] & 0xFF;
		track2Length = frame[7] & 0xFF;
		trackDataOption = frame[8] & 0xFF;
		keySerialNumber = Arrays.copyOfRange(frame, 9, 19);

		int offset = 19;
		if ((trackDataOption & AudioJackReader.TRACK_DATA_OPTION_ENCRYPTED_TRACK1) != 0) {
			track1Data = Arrays.copyOfRange(frame, offset, offset + (track1Length + 15) / 16 * 16);
			offset += track1Data.length;
		}
		if ((trackDataOption & AudioJackReader.TRACK_DATA_OPTION_ENCRYPTED_TRACK2) != 0) {
			track2Data = Arrays.copyOfRange(frame, offset, offset + (track2Length + 15) / 16 * 16);
			offset += track2Data.length;
		}
		if ((trackDataOption & AudioJackReader.TRACK_DATA_OPTION_MASKED_TRACK1) != 0) {
			track1MaskedData = new String(frame, offset, track1Length, StandardCharsets.US_ASCII);
			offset += track1Length;
		}
		if ((trackDataOption & AudioJackReader.TRACK_DATA_OPTION_MASKED_TRACK2) != 0) {
			track2MaskedData = new String(frame, offset, track2Length, StandardCharsets.US_ASCII);
		}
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
	 * Returns the track data option: which parts are included.
	 * 
	 * @return TRACK_DATA_OPTION_* bits.
	 */
	public int getTrackDataOption() {
		return trackDataOption;
	}

	/**
	 * Returns the key serial number.
	 * 
	 * @return The KSN (10 bytes).
	 */
	public byte[] getKeySerialNumber() {
		return keySerialNumber;
	}

	/**
	 * Returns the encrypted track 1.
	 * 
	 * @return The encrypted bytes; empty when not included.
	 */
	public byte[] getTrack1Data() {
		return track1Data;
	}

	/**
	 * Returns the encrypted track 2.
	 * 
	 * @return The encrypted bytes; empty when not included.
	 */
	public byte[] getTrack2Data() {
		return track2Data;
	}

	/**
	 * Returns the masked track 1.
	 * 
	 * @return The masked track 1; empty when not included.
	 */
	public String getTrack1MaskedData() {
		return track1MaskedData;
	}

	/**
	 * Returns the masked track 2.
	 * 
	 * @return The masked track 2; empty when not included.
	 */
	public String getTrack2MaskedData() {
		return track2MaskedData;
	}
}
