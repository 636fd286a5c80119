/*
 * Runs the reader end to end as a host would. A ReaderStandIn is attached with a master key and
 * firmware string and given a contact card and a contactless card. Every listener pushes into one
 * queue, and each asynchronous command is followed by a poll of that queue, while power,
 * setProtocol and transmit return their results directly. The swiped track data is then decrypted
 * with the AES key set earlier, and track 2 is parsed from it.
 */
package com.obvario.audiojack;

import android.content.Context;
import android.media.AudioManager;

import com.obvario.standin.ReaderStandIn;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An example of the host's part, run by Robolectric against the stand-in reader (stubs/):
 * mvn -B -q -pl 001_audiojack -am test -Dtest=ReaderExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	@Test
	public void run() throws Exception {
		byte[] masterKey = "0123456789ABCDEF".getBytes("US-ASCII");
		ReaderStandIn standIn = ReaderStandIn.attach(masterKey, "EXAMPLE-1.00");
		standIn.insertCard(new byte[] { 0x3B, 0x02, 0x14, 0x50 }, false, false);
		standIn.setPiccCard(new byte[] { 0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01 });

		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE);
		AudioJackReader reader = new AudioJackReader(audioManager);
		// One queue holds every event, so each poll must come straight after its own command; add
		// throws IllegalStateException once 8 events wait unread.
		final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(8);
		reader.setOnFirmwareVersionAvailableListener((r, version) -> events.add(version));
		reader.setOnAuthCompleteListener((r, error) -> events.add(error));
		reader.setOnResultAvailableListener((r, result) -> events.add(result.getErrorCode()));
		reader.setOnPiccAtrAvailableListener((r, atr) -> events.add(atr));
		reader.setOnTrackDataAvailableListener((r, trackData) -> events.add(trackData));
		reader.start();

		reader.getFirmwareVersion();
		// poll returns null if no event came within the wait, and that null is what gets printed.
		System.out.println("Firmware version: " + events.poll(5, TimeUnit.SECONDS));
		reader.authenticate(masterKey);
		System.out.println("Authentication error: " + events.poll(15, TimeUnit.SECONDS));

		byte[] atr = reader.power(0, AudioJackReader.CARD_COLD_RESET, 5);
		System.out.println("Contact card ATR: " + hex(atr));
		int protocol = reader.setProtocol(0,
				AudioJackReader.PROTOCOL_T0 | AudioJackReader.PROTOCOL_T1, 5);
		System.out.println("Protocol: " + (protocol == AudioJackReader.PROTOCOL_T1 ? "T=1" : "T=0"));
		byte[] response = reader.transmit(0,
				new byte[] { 0x00, (byte) 0xB0, 0x00, 0x00, 0x02, 0x12, 0x34 }, 5);
		System.out.println("Response APDU: " + hex(response));

		reader.piccPowerOn(1, AudioJackReader.PICC_CARD_TYPE_ISO14443_TYPE_A);
		System.out.println("Contactless card ATR: " + hex((byte[]) events.poll(5, TimeUnit.SECONDS)));

		byte[] aesKey = "FEDCBA9876543210".getBytes("US-ASCII");
		reader.setAesKey(aesKey);
		System.out.println("Set AES key error: " + events.poll(5, TimeUnit.SECONDS));
		standIn.swipe("%B4111111111111111^CARD/EXAMPLE^2512101?", ";4111111111111111=2512101?");
		AesTrackData trackData = (AesTrackData) events.poll(10, TimeUnit.SECONDS);
		// With NoPadding the track data length must be a multiple of 16, or doFinal throws
		// IllegalBlockSizeException.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
				new IvParameterSpec(new byte[16]));
		byte[] tracks = cipher.doFinal(trackData.getTrackData());
		// Track 2 is read from offset 80 of the decrypted bytes, with the length the reader
		// reported.
		Track2Data track2 = new Track2Data(tracks, 80, trackData.getTrack2Length());
		System.out.println("Account number: " + track2.getPrimaryAccountNumber());

		reader.stop();
	}

	/**
	 * Writes two uppercase hex digits per byte, separated by spaces, and trims the trailing space:
	 * {0x3B, 0x02} gives "3B 02", and an empty array gives "".
	 */
	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02X ", b));
		}
		return text.toString().trim();
	}
}
