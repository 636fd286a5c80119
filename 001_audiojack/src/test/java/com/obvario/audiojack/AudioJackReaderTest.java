/*
 * Drives AudioJackReader through ReaderStandIn the way an app would, under Robolectric so that a
 * real AudioManager can be passed in. Asynchronous commands answer through listeners. Each
 * listener posts its value into a blocking queue named after the event. A test either awaits that
 * queue or polls it briefly to show that nothing arrived. Contact-card calls (power, setProtocol,
 * transmit, control, updateCardState) block instead, and either return their answer or throw a
 * ReaderException subclass. Each test gets a fresh ReaderStandIn and reader from setUp, and
 * tearDown stops the reader.
 */
package com.obvario.audiojack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.AudioManager;

import com.obvario.standin.ReaderStandIn;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 001's AudioJackReader, as an app calls it, over the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class AudioJackReaderTest {

	private static final byte[] MASTER_KEY = bytes("00112233445566778899AABBCCDDEEFF");
	private static final byte[] T0_T1_ATR = bytes("3B80800101");
	private static final byte[] APDU = bytes("00A4040002A0B1");
	/**
	 * Track 2 is the one the swipe test checks after AES decryption; its masked DUKPT form is
	 * expected to keep the card number's first six and last four digits.
	 */
	private static final String TRACK1 = "%B4111111111111111^CARD/TEST^2512101?";
	private static final String TRACK2 = ";4111111111111111=2512101?";

	/**
	 * One queue per event name, created on first use by either post or await, so a test may await
	 * an event before any listener has fired.
	 */
	private final ConcurrentHashMap<String, BlockingQueue<Object>> events =
			new ConcurrentHashMap<String, BlockingQueue<Object>>();
	private ReaderStandIn standIn;
	private AudioJackReader reader;

	@Before
	public void setUp() {
		// The firmware string given here is what the firmware-version tests expect back from the
		// reader.
		standIn = ReaderStandIn.attach(MASTER_KEY, "FW-001-1.000");
		reader = new AudioJackReader((AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE));
		// The reset and notification listeners post the reader itself, so tests can check that the
		// callback names the reader that sent the command.
		reader.setOnResetCompleteListener(r -> post("reset", r));
		reader.setOnResultAvailableListener((r, result) -> post("result", result.getErrorCode()));
		reader.setOnStatusAvailableListener((r, status) -> post("status", status));
		reader.setOnFirmwareVersionAvailableListener((r, version) -> post("firmware", version));
		reader.setOnTrackDataNotificationListener(r -> post("notification", r));
		reader.setOnTrackDataAvailableListener((r, trackData) -> post("track", trackData));
		reader.setOnRawDataAvailableListener((r, frame) -> post("raw", frame));
		reader.setOnAuthCompleteListener((r, error) -> post("auth", error));
		reader.setOnCustomIdAvailableListener((r, id) -> post("customId", id));
		reader.setOnDeviceIdAvailableListener((r, id) -> post("deviceId", id));
		reader.setOnDukptOptionAvailableListener((r, enabled) -> post("dukpt", enabled));
		reader.setOnTrackDataOptionAvailableListener((r, option) -> post("trackOption", option));
		reader.setOnPiccAtrAvailableListener((r, atr) -> post("piccAtr", atr));
		reader.setOnPiccResponseApduAvailableListener((r, apdu) -> post("piccResponse", apdu));
	}

	@After
	public void tearDown() {
		reader.stop();
	}

	@Test
	public void startResetStop() throws Exception {
		reader.start();
		reader.reset();
		assertEquals(reader, await("reset"));
		assertEquals(1, standIn.getResetCount());
		reader.stop();
		// Once the reader is stopped, sendCommand reports failure by returning false rather than
		// throwing.
		assertTrue(!reader.sendCommand(new byte[] { 0x6F }));
	}

	@Test
	public void firmwareVersionAndDeviceId() throws Exception {
		reader.start();
		reader.getFirmwareVersion();
		assertEquals("FW-001-1.000", await("firmware"));
		reader.getDeviceId();
		assertArrayEquals(standIn.getDeviceId(), (byte[]) await("deviceId"));
	}

	@Test
	public void statusSleepTimeoutAndSleep() throws Exception {
		reader.start();
		reader.getStatus();
		Status status = (Status) await("status");
		assertEquals(standIn.getBatteryLevel(), status.getBatteryLevel());
		reader.setSleepTimeout(9);
		assertEquals(9, ((Status) await("status")).getSleepTimeout());
		reader.sleep();
		// A status event is expected for sleep too; after it, the reader must stay silent until
		// reset wakes it.
		await("status");
		reader.getFirmwareVersion();
		assertNull(events("firmware").poll(1, TimeUnit.SECONDS));
		reader.reset();
		await("reset");
		reader.getFirmwareVersion();
		assertEquals("FW-001-1.000", await("firmware"));
	}

	@Test
	public void authenticate() throws Exception {
		reader.start();
		reader.authenticate(MASTER_KEY);
		assertEquals(AudioJackReader.AUTH_ERROR_SUCCESS, await("auth"));
		// A 16-byte key that differs from MASTER_KEY must fail authentication.
		reader.authenticate(new byte[16]);
		assertEquals(AudioJackReader.AUTH_ERROR_FAILURE, await("auth"));
	}

	@Test
	public void customId() throws Exception {
		byte[] id = "CUSTOM-ID1".getBytes("US-ASCII");
		authenticated();
		reader.setCustomId(id);
		assertArrayEquals(id, (byte[]) await("customId"));
		reader.getCustomId();
		assertArrayEquals(id, (byte[]) await("customId"));
	}

	@Test
	public void masterKeyAndAesKey() throws Exception {
		byte[] newKey = bytes("FFEEDDCCBBAA99887766554433221100");
		authenticated();
		reader.setMasterKey(newKey);
		assertEquals(0, await("result"));
		assertArrayEquals(newKey, standIn.getMasterKey());
		reader.authenticate(MASTER_KEY);
		assertEquals(AudioJackReader.AUTH_ERROR_FAILURE, await("auth"));
		// A failed authentication also posts a result event, with error code 1.
		assertEquals(1, await("result"));
		reader.authenticate(newKey);
		assertEquals(AudioJackReader.AUTH_ERROR_SUCCESS, await("auth"));
		reader.setAesKey(MASTER_KEY);
		assertEquals(0, await("result"));
		assertArrayEquals(MASTER_KEY, standIn.getAesKey());
	}

	@Test
	public void dukptInitializedAndOptionSet() throws Exception {
		authenticated();
		reader.initializeDukpt(bytes("0102030405060708090A"), MASTER_KEY);
		assertEquals(false, await("dukpt"));
		reader.setDukptOption(true);
		assertEquals(true, await("dukpt"));
		reader.getDukptOption();
		assertEquals(true, await("dukpt"));
	}

	@Test
	public void trackDataOption() throws Exception {
		int option = AudioJackReader.TRACK_DATA_OPTION_ENCRYPTED_TRACK1
				| AudioJackReader.TRACK_DATA_OPTION_MASKED_TRACK2;
		authenticated();
		reader.setTrackDataOption(option);
		assertEquals(option, await("trackOption"));
		reader.getTrackDataOption();
		assertEquals(option, await("trackOption"));
	}

	@Test
	public void swipe() throws Exception {
		byte[] aesKey = bytes("00CF3BA3E3CC6CC2887CA4115725F521");
		authenticated();
		reader.setAesKey(aesKey);
		await("result");
		standIn.swipe(TRACK1, TRACK2);
		assertEquals(reader, await("notification"));
		AesTrackData aes = (AesTrackData) await("track");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
				new IvParameterSpec(new byte[16]));
		// NoPadding works because the track data is 128 bytes, a multiple of the 16-byte AES
		// block; track 2 starts at plaintext offset 80, right after track 1's 80 bytes.
		byte[] plain = cipher.doFinal(aes.getTrackData());
		assertEquals(TRACK2, new Track2Data(plain, 80, aes.getTrack2Length()).getTrack2String());

		reader.initializeDukpt(bytes("0102030405060708090A"), aesKey);
		await("dukpt");
		reader.setDukptOption(true);
		await("dukpt");
		standIn.swipe(TRACK1, TRACK2);
		DukptTrackData dukpt = (DukptTrackData) await("track");
		// The expected KSN keeps the first seven bytes of the KSN given to initializeDukpt.
		assertArrayEquals(bytes("01020304050607000001"), dukpt.getKeySerialNumber());
		assertEquals(";411111******1111=2512101?", dukpt.getTrack2MaskedData());
	}

	@Test
	public void contactless() throws Exception {
		byte[] atr = bytes("3B8F8001804F0CA000000306030001000000006A");
		standIn.setPiccCard(atr);
		reader.start();
		reader.piccPowerOn(1, AudioJackReader.PICC_CARD_TYPE_ISO14443_TYPE_A);
		assertArrayEquals(atr, (byte[]) await("piccAtr"));
		reader.piccTransmit(1, APDU);
		assertArrayEquals(bytes("A0B19000"), (byte[]) await("piccResponse"));
		reader.piccPowerOff();
		assertEquals(0, await("result"));
		// A 19-byte RF configuration is accepted; argumentChecks shows that 18 bytes are rejected.
		reader.setPiccRfConfig(new byte[19]);
		assertEquals(0, await("result"));
		standIn.setPiccCard(null);
		reader.piccPowerOn(1, AudioJackReader.PICC_CARD_TYPE_ISO14443_TYPE_A);
		// With no contactless card present, power-on reports result code 2 instead of an ATR.
		assertEquals(2, await("result"));
	}

	@Test
	public void contactCardPower() throws Exception {
		standIn.insertCard(T0_T1_ATR, false, false);
		reader.start();
		assertArrayEquals(T0_T1_ATR, reader.power(0, AudioJackReader.CARD_COLD_RESET, 5));
		assertEquals(AudioJackReader.CARD_NEGOTIABLE, reader.getCardState(0));
		assertArrayEquals(T0_T1_ATR, reader.getAtr(0));
		// A warm reset gives back the same ATR, and powering down returns null, leaves the card
		// CARD_PRESENT and clears the stored ATR.
		assertArrayEquals(T0_T1_ATR, reader.power(0, AudioJackReader.CARD_WARM_RESET, 5));
		assertNull(reader.power(0, AudioJackReader.CARD_POWER_DOWN, 5));
		assertEquals(AudioJackReader.CARD_PRESENT, reader.getCardState(0));
		assertNull(reader.getAtr(0));
	}

	@Test
	public void protocolTransmitAndControl() throws Exception {
		standIn.insertCard(T0_T1_ATR, false, false);
		reader.start();
		reader.power(0, AudioJackReader.CARD_COLD_RESET, 5);
		// PROTOCOL_TX lets the reader choose; for this card it settles on T=1.
		assertEquals(AudioJackReader.PROTOCOL_T1,
				reader.setProtocol(0, AudioJackReader.PROTOCOL_TX, 5));
		// The cold reset puts the card back in CARD_NEGOTIABLE, so that a second protocol can be
		// selected.
		reader.power(0, AudioJackReader.CARD_COLD_RESET, 5);
		assertEquals(AudioJackReader.PROTOCOL_T0,
				reader.setProtocol(0, AudioJackReader.PROTOCOL_T0, 5));
		assertEquals(AudioJackReader.PROTOCOL_T0, reader.getProtocol(0));
		assertEquals(AudioJackReader.CARD_SPECIFIC, reader.getCardState(0));
		assertArrayEquals(bytes("A0B19000"), reader.transmit(0, APDU, 5));
		// The escape control returns the escape bytes unchanged, and XFR_BLOCK gives the same
		// response as transmit.
		assertArrayEquals(bytes("E1E2"),
				reader.control(0, AudioJackReader.IOCTL_CCID_ESCAPE, bytes("E1E2"), 5));
		assertArrayEquals(bytes("A0B19000"),
				reader.control(0, AudioJackReader.IOCTL_CCID_XFR_BLOCK, APDU, 5));
	}

	@Test
	public void cardStateUpdateAndMute() throws Exception {
		standIn.insertCard(T0_T1_ATR, false, false);
		reader.start();
		reader.updateCardState(0, 5);
		// Reading the slot of a card that was never powered gives CARD_PRESENT, not a negotiable
		// state.
		assertEquals(AudioJackReader.CARD_PRESENT, reader.getCardState(0));
		/* Reading the slot leaves a powered card powered. */
		reader.power(0, AudioJackReader.CARD_COLD_RESET, 5);
		reader.setProtocol(0, AudioJackReader.PROTOCOL_T1, 5);
		reader.updateCardState(0, 5);
		assertEquals(AudioJackReader.CARD_SPECIFIC, reader.getCardState(0));
		assertArrayEquals(bytes("A0B19000"), reader.transmit(0, APDU, 5));
		standIn.removeCard();
		reader.updateCardState(0, 5);
		assertEquals(AudioJackReader.CARD_ABSENT, reader.getCardState(0));

		reader.setMute(true);
		reader.getFirmwareVersion();
		// While muted, the reader sends no firmware event within one second; unmuting restores it.
		assertNull(events("firmware").poll(1, TimeUnit.SECONDS));
		reader.setMute(false);
		reader.getFirmwareVersion();
		assertEquals("FW-001-1.000", await("firmware"));
	}

	@Test
	public void rawFrames() throws Exception {
		reader.start();
		reader.sendCommand(new byte[] { 0x6F });
		byte[] frame = (byte[]) await("raw");
		// Byte 3 is the frame type, after 0x23 and the two length bytes.
		assertEquals((byte) 0x81, frame[3]);
		assertTrue(reader.verifyData(frame));
		// Flipping one bit of the payload must make verifyData reject the frame.
		frame[5] ^= 1;
		assertTrue(!reader.verifyData(frame));
	}

	@Test
	public void setProtocolFallsBackWithoutPtsAfterColdReset() throws Exception {
		/* TA1 0x13 asks for Di 3; the card refuses any Fi/Di but the default. */
		standIn.insertCard(bytes("3B1013"), true, false);
		reader.start();
		reader.power(0, AudioJackReader.CARD_COLD_RESET, 5);
		assertEquals(AudioJackReader.PROTOCOL_T0,
				reader.setProtocol(0, AudioJackReader.PROTOCOL_T0, 5));
		assertEquals(AudioJackReader.CARD_SPECIFIC, reader.getCardState(0));
	}

	@Test
	public void removedAndMissingCard() throws Exception {
		standIn.insertCard(T0_T1_ATR, false, false);
		reader.start();
		reader.power(0, AudioJackReader.CARD_COLD_RESET, 5);
		reader.setProtocol(0, AudioJackReader.PROTOCOL_T1, 5);
		standIn.removeCard();
		try {
			reader.transmit(0, APDU, 5);
			fail();
		} catch (RemovedCardException e) {
			assertEquals(AudioJackReader.CARD_ABSENT, reader.getCardState(0));
		}
		try {
			reader.power(0, AudioJackReader.CARD_COLD_RESET, 5);
			fail();
		} catch (RemovedCardException e) {
			assertEquals(AudioJackReader.CARD_ABSENT, reader.getCardState(0));
		}
	}

	@Test
	public void failedSlotRepliesGiveTheCardStateOrThrow() throws Exception {
		reader.start();
		// The transport is built directly, so replies can be handed in by replyLater instead of
		// coming from ReaderStandIn.
		SlotTransport transport = new SlotTransport(reader, new Object());
		/* Failed, card mute (0xFE): card bits 2 are a removed card, 1 a card that timed out. */
		replyLater(transport, "23000CB100000000000042FE000000");
		assertEquals(2, transport.powerOff(0, 5));
		replyLater(transport, "23000CB100000000000141FE000000");
		assertEquals(1, transport.getSlotCardState(0, 5));
		replyLater(transport, "23000CB300000000000242FE000000");
		try {
			transport.transmitEscapeData(0, APDU, 5);
			fail();
		} catch (RemovedCardException e) {
		}
	}

	@Test
	public void slowCardTimeExtension() throws Exception {
		standIn.insertCard(T0_T1_ATR, false, true);
		reader.start();
		reader.power(0, AudioJackReader.CARD_COLD_RESET, 5);
		reader.setProtocol(0, AudioJackReader.PROTOCOL_T1, 5);
		assertArrayEquals(bytes("A0B19000"), reader.transmit(0, APDU, 5));
	}

	@Test
	public void invalidStateAndProtocolMismatch() throws Exception {
		// This ATR has TS 0x3B and a format byte with no interface bits. updateParameters
		// therefore finds no protocol named, assumes T=0 only, and sets CARD_NEGOTIABLE.
		standIn.insertCard(bytes("3B00"), false, false);
		reader.start();
		reader.power(0, AudioJackReader.CARD_COLD_RESET, 5);
		try {
			// Transmitting to a card still in CARD_NEGOTIABLE throws InvalidDeviceStateException.
			reader.transmit(0, APDU, 5);
			fail();
		} catch (InvalidDeviceStateException e) {
		}
		try {
			// T=1 is not among the card's protocols, so asking for it must throw
			// ProtocolMismatchException.
			reader.setProtocol(0, AudioJackReader.PROTOCOL_T1, 5);
			fail();
		} catch (ProtocolMismatchException e) {
		}
	}

	@Test
	public void callsBeforeStart() throws Exception {
		try {
			reader.power(0, AudioJackReader.CARD_COLD_RESET, 5);
			fail();
		} catch (ReaderNotStartedException e) {
		}
		try {
			reader.setProtocol(0, AudioJackReader.PROTOCOL_T0, 5);
			fail();
		} catch (ReaderNotStartedException e) {
		}
		try {
			reader.transmit(0, APDU, 5);
			fail();
		} catch (ReaderNotStartedException e) {
		}
		try {
			reader.control(0, AudioJackReader.IOCTL_CCID_ESCAPE, APDU, 5);
			fail();
		} catch (ReaderNotStartedException e) {
		}
		try {
			reader.updateCardState(0, 5);
			fail();
		} catch (ReaderNotStartedException e) {
		}
		// Unlike the blocking calls, getFirmwareVersion signals the missing start by returning
		// false.
		assertTrue(!reader.getFirmwareVersion());
	}

	@Test
	public void argumentChecks() {
		// The calls are lambdas, so none runs until the loop, after start; each must throw
		// IllegalArgumentException. The first call passes a null AudioManager to the constructor.
		Runnable[] calls = {
				() -> new AudioJackReader(null),
				() -> reader.authenticate(new byte[15]),
				() -> reader.setCustomId(new byte[9]),
				() -> reader.setMasterKey(null),
				() -> reader.setAesKey(new byte[17]),
				() -> reader.initializeDukpt(new byte[10], new byte[15]),
				() -> reader.piccTransmit(1, APDU, 5, 5),
				() -> reader.setPiccRfConfig(new byte[18]),
				() -> call(() -> reader.power(1, AudioJackReader.CARD_COLD_RESET, 5)),
				() -> call(() -> reader.power(0, 3, 5)),
				() -> call(() -> reader.setProtocol(0, AudioJackReader.PROTOCOL_RAW, 5)),
				() -> call(() -> reader.transmit(0, new byte[0], 5)),
				() -> call(() -> reader.control(0, 1, APDU, 5)),
				() -> call(() -> reader.control(0, AudioJackReader.IOCTL_CCID_ESCAPE, APDU, -1)),
				() -> reader.getAtr(1) };
		// Starting first lets the blocking calls get past the not-started check, so they reach
		// their argument checks.
		reader.start();
		for (int i = 0; i < calls.length; i++) {
			try {
				calls[i].run();
				// fail throws AssertionError, which the catch below does not take, so a call that
				// returns normally fails the test, and i names that call.
				fail("call " + i);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	private interface ReaderCall {
		Object run() throws ReaderException;
	}

	/**
	 * Turns a checked ReaderException into an AssertionError, so that a call failing for any
	 * reason other than its arguments fails the test instead of passing silently.
	 */
	private static void call(ReaderCall call) {
		try {
			call.run();
		} catch (ReaderException e) {
			throw new AssertionError(e);
		}
	}

	private static void replyLater(SlotTransport transport, String frame) {
		new Thread(() -> {
			try {
				// The delay gives the transport call time to send its request and start waiting
				// before this reply is handed in.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			transport.handleResponse(bytes(frame));
		}).start();
	}

	/**
	 * Starts the reader and authenticates with MASTER_KEY; the key, ID, DUKPT and option tests run
	 * after this.
	 */
	private void authenticated() throws InterruptedException {
		reader.start();
		reader.authenticate(MASTER_KEY);
		assertEquals(AudioJackReader.AUTH_ERROR_SUCCESS, await("auth"));
	}

	private BlockingQueue<Object> events(String name) {
		return events.computeIfAbsent(name, n -> new ArrayBlockingQueue<Object>(16));
	}

	private void post(String name, Object value) {
		// Each queue holds 16 values; add throws IllegalStateException if a test lets more than
		// that pile up unread.
		events(name).add(value);
	}

	private Object await(String name) throws InterruptedException {
		// Waits up to 15 seconds, then fails with the event's name instead of returning null.
		Object value = events(name).poll(15, TimeUnit.SECONDS);
		if (value == null) {
			fail("no " + name);
		}
		return value;
	}

	private static byte[] bytes(String hex) {
		// Two hex digits make one byte, and an odd final digit is ignored. Integer.parseInt gives
		// 0 to 255, and the cast wraps values above 127, for example "FF" becomes -1.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
