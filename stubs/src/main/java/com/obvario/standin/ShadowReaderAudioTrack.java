/*
 * Stand-in for the reader device: not part of the library. This Robolectric shadow of AudioTrack
 * hands what the phone plays to the stand-in reader (ReaderStandIn), in place of a real reader at
 * the other end of the headset jack.
 */
package com.obvario.standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Gives AudioTrack.write(short[], ...) to the stand-in reader and plays it in real time.
 */
@Implements(AudioTrack.class)
public class ShadowReaderAudioTrack extends ShadowAudioTrack {

	/**
	 * Hands the samples (stereo, interleaved) to the attached stand-in reader and sleeps for
	 * their playing time.
	 */
	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
			int format, boolean isBlocking) {
		ReaderStandIn reader = ReaderStandIn.current();
		if (reader != null) {
			reader.hear(audioData, offsetInShorts, sizeInShorts);
		}
		ReaderStandIn.sleepFor(sizeInShorts / 2);
		return sizeInShorts;
	}
}
