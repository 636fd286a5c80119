package com.obvario.audiojack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides methods and classes to access an audio jack reader.
 * <p>
 * The reader must be attached via the audio jack before this class can access
 * it. Once done, several operations can be performed such as send commands to
 * the reader or open a channel to a card.
 * 
 * @see Result
 * @see TrackData
 */
public class AudioJackReader
{
    /**
     * The authentication error constant indicates that the authentication
     * procedure is successful.
     *
     * @see OnAuthCompleteListener#onAuthComplete(AudioJackReader, int)
     */
	public static final int AUTH_ERROR_SUCCESS = 0x00;
	
    /**
     * The authentication error constant indicates that the authentication
     * procedure has failed.
     *
     * @see OnAuthCompleteListener#onAuthComplete(AudioJackReader, int)
     */
	public static final int AUTH_ERROR_FAILURE = 0x01;
	
    /**
     * The authentication error constant indicates that the reply is timed out.
     *
     * @see OnAuthCompleteListener#onAuthComplete(AudioJackReader, int)
     */
	public static final int AUTH_ERROR_TIMEOUT = 0x02;
	
	public static final int PICC_CARD_TYPE_ISO14443_TYPE_A      = 0x01;
	
	public static final int PICC_CARD_TYPE_ISO14443_TYPE_B      = 0x02;
	
	public static final int PICC_CARD_TYPE_FELICA_212KBPS       = 0x04;
	
	public static final int PICC_CARD_TYPE_FELICA_424KBPS       = 0x08;
	
	public static final int PICC_CARD_TYPE_AUTO_RATS			= 0x80;
	
	public static final int CARD_POWER_DOWN                     = 0x00;

	public static final int CARD_COLD_RESET                     = 0x01;
	
	public static final int CARD_WARM_RESET                     = 0x02;
	
	/**
	 * The undefined protocol is used in state transition.
	 */
	public static final int PROTOCOL_UNDEFINED     				= 0x0000;

	/**
	 * The T0 protocol is used for asynchronous half-duplex character
	 * transmission protocol.
	 */
	public static final int PROTOCOL_T0            				= 0x0001;

	/**
	 * The T1 protocol is used for asynchronous half-duplex block transmission
	 * protocol.
	 */
	public static final int PROTOCOL_T1            				= 0x0002;

	/**
	 * The raw protocol is used for memory card.
	 */
	public static final int PROTOCOL_RAW           			= 0x00010000;

	/**
	 * Either the T0 or the T1 protocol.
	 */
	public static final int PROTOCOL_TX            			= 0x0003;

	/**
	 * The default protocol flag. If it is set in the preferred protocols, the
	 * default PTS mode is used.
	 */
	public static final int PROTOCOL_DEFAULT       			= 0x80000000;
	
	public static final int PROTOCOL_OPTIMAL       			= 0x00000000;
	
	/**
	 * The unknown constant is used to indicate that the card has not been
	 * powered up.
	 * 
	 * @see #getState(int)
	 */
	public static final int CARD_UNKNOWN           			= 0;

	/**
	 * The absent constant is used to indicate that no card is in the slot.
	 * 
	 * @see #getState(int)
	 */
	public static final int CARD_ABSENT            			= 1;

	/**
	 * The present constant is used to indicate that a card is in the slot, but
	 * has not been powered up.
	 * 
	 * @see #getState(int)
	 */
	public static final int CARD_PRESENT           			= 2;

	/**
	 * The swallowed constant is used to indicate that a card is in the slot and
	 * has been successfully powered up.
	 * 
	 * @see #getState(int)
	 */
	public static final int CARD_SWALLOWED         			= 3;

	/**
	 * The powered constant is used to indicate that a card is in the slot but
	 * the device has not negotiated the protocol with the card.
	 * 
	 * @see #getState(int)
	 */
	public static final int CARD_POWERED           			= 4;

	/**
	 * The negotiable constant is used to indicate that a card is powered and
	 * reset, but the device has not negotiated the protocol with the card.
	 * 
	 * @see #getState(int)
	 */
	public static final int CARD_NEGOTIABLE        			= 5;

	/**
	 * The specific constant is used to indicate that the device has successfully
	 * powered and negotiated the protocol with the card.
	 * 
	 * @see #getState(int)
	 */
	public static final int CARD_SPECIFIC          			= 6;
	
    /**
     * The control code used in {@link #control(int, int, byte[], int)} to send
     * escape commands.
     */
    public static final int IOCTL_CCID_ESCAPE     			= 3500;

    /**
     * The control code used in {@link #control(int, int, byte[], int)} to
     * transmit the APDU command to the card.
     */
    public static final int IOCTL_CCID_XFR_BLOCK  			= 3600;

	
	/**
	 * The encrypted track 1 is included as part of the track data.
	 */
	public static final int TRACK_DATA_OPTION_ENCRYPTED_TRACK1                  = 0x01;
	
    /**
	 * The encrypted track 2 is included as part of the track data.
	 */
	public static final int TRACK_DATA_OPTION_ENCRYPTED_TRACK2                  = 0x02;
	
    /**
	 * The masked track 1 is included as part of the track data.
	 */
	public static final int TRACK_DATA_OPTION_MASKED_TRACK1                     = 0x04;
	
	/**
	 * The masked track 2 is included as part of the track data.
	 */
	public static final int TRACK_DATA_OPTION_MASKED_TRACK2                     = 0x08;
	
	private AudioManager audioManager;
	private boolean started;
	
	private AudioRecord audioRecord;
	private AudioTrack audioTrack;
	private short[] recordBuffer;
	private short[] trackBuffer;
	private Thread recordThread;
	private Thread trackThread;
	
	private boolean silent = true;
	private Queue<CommandRequest> requestQueue = new LinkedList<CommandRequest>();
	
	private Object responseLock = new Object();
	private boolean authChallengeReceived;
	private byte[] authPayload1 = new byte[16];
	private boolean authResponse2Received;
	private byte[] authPayload2 = new byte[16];
	private boolean errorReceived;
	
	private byte[] sessionKey = new byte[16];
	private SlotTransport transceiver = new SlotTransport(this, 
			responseLock);
	private CardStateMachine cardState = new CardStateMachine(
	        PROTOCOL_TX, CARD_UNKNOWN, 4800, 4800, 12903, 600000, 254);
	private ProtocolHandler protocolHandler = new ProtocolHandler(
			cardState);
	
	private OnResetCompleteListener resetListener;
	private OnResultAvailableListener resultListener;
	private OnStatusAvailableListener statusListener;
	private OnFirmwareVersionAvailableListener firmwareVersionListener;
	private OnTrackDataAvailableListener trackDataListener;
	private OnRawDataAvailableListener rawDataListener;
	private OnAuthCompleteListener authListener;
	private OnCustomIdAvailableListener customIdListener;
	private OnDeviceIdAvailableListener deviceIdListener;
	private OnDukptOptionAvailableListener dukptOptionListener;
	private OnTrackDataOptionAvailableListener trackDataOptionListener;
	private OnPiccAtrAvailableListener piccAtrListener;
	private OnPiccResponseApduAvailableListener piccResponseApduListener;

	/**
	 * The callback interface for sending the events of reset completion.
	 * 
	 * @see #reset(OnResetCompleteListener)
	 */
	public static interface OnResetCompleteListener
	{
		
		public abstract void onResetComplete(AudioJackReader reader);

	}
	
	/**
	 * The callback interface for sending the events of the reader's operation
	 * result.
	 */
	public static interface OnResultAvailableListener
	{
		
		public abstract void onResultAvailable(AudioJackReader reader,
				Result result);
		
	}

	/**
	 * The callback interface for sending the events of the reader's status.
	 * 
	 * @see #getStatus()
	 * @see #sleep()
	 * @see #setSleepTimeout(int)
	 */
	public static interface OnStatusAvailableListener
	{
		
		public abstract void onStatusAvailable(AudioJackReader reader,
				Status status);
		
	}
	
	/**
	 * The callback interface for sending the events of the reader's firmware
	 * version string.
	 * 
	 * @see #getFirmwareVersion()
	 */
	public static interface OnFirmwareVersionAvailableListener
	{
		
		public abstract void onFirmwareVersionAvailable(AudioJackReader reader,
				String firmwareVersion);
		
	}
	
	/**
	 * The callback interface for sending the events of the reader's track data
	 * of a card being swiped.
	 */
	public static interface OnTrackDataAvailableListener
	{
		
		public abstract void onTrackDataAvailable(AudioJackReader reader,
				TrackData trackData);
		
	}
	
	/**
	 * The callback interface for sending the events of the reader's raw data of
	 * a card being swiped.
	 */
	public static interface OnRawDataAvailableListener
	{
		
		public abstract void onRawDataAvailable(AudioJackReader reader,
				byte[] rawData);
		
	}
	
	/**
	 * The callback interface for sending the events of the reader's 
	 * authentication completion.
	 * 
	 * @see #authenticate(byte[])
	 * @see #authenticate(byte[], OnAuthCompleteListener)
	 */
	public static interface OnAuthCompleteListener
	{
		
		public abstract void onAuthComplete(AudioJackReader reader,
				int error);
		
	}
	
	/**
	 * The callback interface for sending the events of the reader's custom ID
	 * 
	 * @see #setCustomId(byte[])
	 * @see #getCustomId()
	 */
	public static interface OnCustomIdAvailableListener
	{
		
		public abstract void onCustomIdAvailable(AudioJackReader reader,
				byte[] customId);
		
	}
	
	/**
	 * The callback interface for sending the events of the reader's device ID
	 * 
	 * @see #getDeviceId()
	 */
	public static interface OnDeviceIdAvailableListener
	{
		
		public abstract void onDeviceIdAvailable(AudioJackReader reader,
				byte[] deviceId);
		
	}
	
	/**
	 * The callback interface for sending the events of the reader's DUKPT 
	 * option.
	 * 
	 * @see #getDukptOption()
	 * @see #setDukptOption(boolean)
	 * @see #initializeDukpt(byte[], byte[])
	 */
	public static interface OnDukptOptionAvailableListener
	{
		
		public abstract void onDukptOptionAvailable(AudioJackReader reader,
				boolean enabled);
		
	}
	
	/**
	 * The callback interface for sending the events of the reader's track data
	 * option.
	 * 
	 * @see #getTrackDataOption()
	 * @see #setTrackDataOption(int)
	 */
	public static interface OnTrackDataOptionAvailableListener
	{
		
		public abstract void onTrackDataOptionAvailable(AudioJackReader reader,
				int trackDataOption);
		
	}
	
	/**
	 * The callback interface for sending the events of a PICC's ATR received
	 * from the contactless slot's card.
	 * 
	 * @see #piccPowerOn(int, int)
	 */
	public static interface OnPiccAtrAvailableListener
	{
		
		public abstract void onPiccAtrAvailable(AudioJackReader reader,
				byte[] atr);
		
	}
	
	/**
	 * The callback interface for sending the events of a PICC's response APDU
	 * received from the contactless slot's card.
	 * 
	 * @see #piccTransmit(int, byte[])
	 * @see #piccTransmit(int, byte[], int, int)
	 */
	public static interface OnPiccResponseApduAvailableListener
	{
		
		public abstract void onPiccResponseApduAvailable(AudioJackReader reader,
				byte[] responseApdu);
		
	}
	
	/**
	 * The class constructor.
	 * 
	 * @param audioManager 
	 * The Android's audio manager reference.
	 * 
	 * @throws IllegalArgumentException
	 * The audio manager is null.
	 */
	public AudioJackReader(AudioManager audioManager)
	{
		if (audioManager == null)
		{
			throw new IllegalArgumentException("The audio manager is null.");
		}
		this.audioManager = audioManager;
	}
	
	/**
	 * Sets the reset-complete listener object for this audio reader. (See 
	 * {@link #reset(OnResetCompleteListener)}).
	 * 
	 * @param listener
	 * The reset-complete listener object to use.
	 */
	public void setOnResetCompleteListener(OnResetCompleteListener listener)
	{
		resetListener = listener;
	}
	
	/**
	 * Sets the result-available listener object for this audio reader
	 * 
	 * @param listener
	 * The result-available listener object to use.
	 */
	public void setOnResultAvailableListener(OnResultAvailableListener listener)
	{
		resultListener = listener;
	}
	
	/**
	 * Sets the status-available listener object for this audio reader. 
	 * 
	 * @param listener
	 * The status-available listener object to use.
	 * 
	 * @see #getStatus()
	 * @see #sleep()
	 * @see #setSleepTimeout(int)
	 */
	public void setOnStatusAvailableListener(
			OnStatusAvailableListener listener)
	{
		statusListener = listener;
	}
	
	/**
	 * Sets the firmware-version-available listener object for this audio
	 * reader.
	 * 
	 * @param listener
	 * The firmware-version-available listener object to use.
	 */
	public void setOnFirmwareVersionAvailableListener(
			OnFirmwareVersionAvailableListener listener)
	{
		firmwareVersionListener = listener;
	}
	
	/**
	 * Sets the track-data-available listener object for this audio reader. 
	 * 
	 * @param listener
	 * The track-data-available listener object to use.
	 */
	public void setOnTrackDataAvailableListener(
			OnTrackDataAvailableListener listener)
	{
		trackDataListener = listener;
	}
	
	/**
	 * Sets the raw-data-available listener object for this audio reader. 
	 * 
	 * @param listener
	 * The raw-data-available listener object to use.
	 */
	public void setOnRawDataAvailableListener(
			OnRawDataAvailableListener listener)
	{
		rawDataListener = listener;
	}
	
	/**
	 * Sets authentication-complete listener object for this audio reader. (See 
	 * {@link #authenticate(byte[], OnAuthCompleteListener)}).
	 * 
	 * @param listener
	 * The authentication-complete listener object to use.
	 */
	public void setOnAuthCompleteListener(OnAuthCompleteListener listener)
	{
		authListener = listener;
	}
	
	/**
	 * Sets custom-ID-available listener object for this audio reader. (See 
	 * {@link #getCustomId()}).
	 * 
	 * @param listener
	 * The custom-ID-available listener object to use.
	 */
	public void setOnCustomIdAvailableListener(
			OnCustomIdAvailableListener listener)
	{
		customIdListener = listener;
	}
	
	/**
	 * Sets device-ID-available listener object for this audio reader. (See 
	 * {@link #getDeviceId()}).
	 * 
	 * @param listener
	 * The device-ID-available listener object to use.
	 */
	public void setOnDeviceIdAvailableListener(
			OnDeviceIdAvailableListener listener)
	{
		deviceIdListener = listener;
	}
	
	/**
	 * Sets DUKPT-option-available listener object for this audio reader. (See 
	 * {@link #getDukptOption()}).
	 * 
	 * @param listener
	 * The DUKPT-option-available listener object to use.
	 */
	public void setOnDukptOptionAvailableListener(
			OnDukptOptionAvailableListener listener)
	{
		dukptOptionListener = listener;
	}
	
	/**
	 * Sets track-data-option-available listener object for this audio reader. 
	 * (See {@link #getTrackDataOption()}).
	 * 
	 * @param listener
	 * The track-data-option-available listener object to use.
	 */
	public void setOnTrackDataOptionAvailableListener(
			OnTrackDataOptionAvailableListener listener)
	{
		trackDataOptionListener = listener;
	}
	
	/**
	 * Sets PICC-ATR-available listener object for this audio reader. (See 
	 * {@link #piccPowerOn(int, int)}).
	 * 
	 * @param listener
	 * The PICC-ATR-available listener object to use.
	 */
	public void setOnPiccAtrAvailableListener(
			OnPiccAtrAvailableListener listener)
	{
		piccAtrListener = listener;
	}
	
	/**
	 * Sets PICC-response APDU-available listener object for this audio reader. 
	 * (See {@link #piccTransmit(int, byte[])} and {@link 
	 * #piccTransmit(int, byte[], int, int)}).
	 * 
	 * @param listener
	 * The PICC-response APDU-available listener object to use.
	 */
	public void setOnPiccResponseApduAvailableListener(
			OnPiccResponseApduAvailableListener listener)
	{
		piccResponseApduListener = listener;
	}
	
	/**
	 * This method must be called before calling other methods to operate with
	 * the audio jack reader.
	 */
	public void start()
	{
		int audioRecordBufferSize;
		int audioTrackBufferSize;
		
		if (!started)
		{
			audioRecordBufferSize = AudioRecord.getMinBufferSize(44100, 
						AudioFormat.CHANNEL_IN_MONO, 
						AudioFormat.ENCODING_PCM_16BIT) << 1;
			audioTrackBufferSize = AudioTrack.getMinBufferSize(44100, 
					AudioFormat.CHANNEL_OUT_STEREO, 
					AudioFormat.ENCODING_PCM_16BIT);
			
			audioRecord = new AudioRecord(AudioSource.MIC, 44100, 
					AudioFormat.CHANNEL_IN_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, audioRecordBufferSize); 
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, 
					AudioFormat.CHANNEL_OUT_STEREO, 
					AudioFormat.ENCODING_PCM_16BIT, audioTrackBufferSize, 
					AudioTrack.MODE_STREAM);
			
			recordBuffer = new short[audioRecordBufferSize];
			trackBuffer = new short[audioTrackBufferSize];
			
			recordThread = new Thread(new RecordReaderTask());
			trackThread = new Thread(new TrackWriterTask());
			
			audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
			audioRecord.startRecording();
			audioTrack.play();
			recordThread.start();
			trackThread.start();
			started = true;
		}
	}
	
	/**
	 * This method will stop the background thread and release resources created
	 * previously in the {@link #start()} method.
	 */
	public void stop()
	{
		if (started)
		{
			trackThread.interrupt();
			try
			{
				trackThread.join();
			}
			catch (InterruptedException e)
			{
				
			}
			trackThread = null;
			recordThread.interrupt();
			try
			{
				recordThread.join();
			}
			catch (InterruptedException e)
			{
				
			}
			recordThread = null;
			audioTrack.stop();
			audioRecord.stop();
			trackBuffer = null;
			recordBuffer = null;
			audioTrack.release();
			audioTrack = null;
			audioRecord.release();
			audioRecord = null;
			audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
			started = false;
		}
	}
	
	/**
	 * This method will reattach the audio reader and trigger the reset-complete
	 * listener after the reader was attached successfully.
	 * <p>
	 * Note: This method does not perform a real cold reset to the audio reader.
	 * 
	 * @see #setOnResetCompleteListener(OnResetCompleteListener)
	 */
	public void reset()
	{
		reset(null);
	}
	
	/**
	 * This method will reattach the audio reader and trigger the reset-complete
	 * listener after the reader was attached successfully.
	 * 
	 * @param listener
	 * The reset-complete listener object to use.
	 * 
	 * @see #setOnResetCompleteListener(OnResetCompleteListener)
	 */
	public void reset(OnResetCompleteListener listener)
	{
		synchronized (this)
		{
			cardState.setState(CARD_UNKNOWN);
		}
		new Thread(new ResetTask(this, listener)).start();
	}
	
	/**
	 * This method will send a sleep command to the reader and the reader will
	 * return a status response after the command was executed.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnStatusAvailableListener(OnStatusAvailableListener)
	 */
	public boolean sleep()
	{
		byte[] command = {0x63};
		return sendCommand(command);
	}
	
	/**
	 * This method will send a get-firmware-version command to the reader and 
	 * the reader will return the firmware version string after the command was
	 * executed.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnFirmwareVersionAvailableListener(OnFirmwareVersionAvailableListener)
	 */
	public boolean getFirmwareVersion()
	{
		byte[] command = {0x6F};
		return sendCommand(command);
	}
	
	/**
	 * This method will send a get-status command to the reader and the reader
	 * will return the status response after the command was executed.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnStatusAvailableListener(OnStatusAvailableListener)
	 */
	public boolean getStatus()
	{
		byte[] command = {0x6E};
		return sendCommand(command);
	}
	
	/**
	 * This method will send a set-sleep-timeout command to the reader and the
	 * reader will return the status response after the command was executed.
	 * 
	 * @param timeout
	 * The sleep timeout.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnStatusAvailableListener(OnStatusAvailableListener)
	 */
	public boolean setSleepTimeout(int timeout)
	{
		byte[] command = {0x6C, (byte)timeout};
		return sendCommand(command);
	}
	
	/**
	 * This method will send the authenticate commands to the reader. The
	 * authentication-complete listener should be set prior to calling this
	 * method in order to retrieve this method's result. (See {@link 
	 * #setOnAuthCompleteListener(OnAuthCompleteListener)}).
	 * 
	 * @param masterKey
	 * The master key used in the authentication procedure.
	 * 
	 * @throws IllegalArgumentException
	 * The master key is null or the master key length is not equal to 16
	 * bytes.
	 * 
	 * @see #authenticate(byte[], OnAuthCompleteListener)
	 * @see #setOnAuthCompleteListener(OnAuthCompleteListener)
	 */
	public void authenticate(byte[] masterKey)
	{
		authenticate(masterKey, null);
	}
	
	/**
	 * This method will send the authenticate commands to the reader. The 
	 * authentication-complete listener will be called to retrieve this
	 * method's result after the authentication procedure is finished by the
	 * reader.
	 * 
	 * @param masterKey
	 * The master key used in the authentication procedure.
	 * 
	 * @param listener
	 * The authentication-complete listener object to use.
	 * 
	 * @throws IllegalArgumentException
	 * The master key is null or the master key length is not equal to 16
	 * bytes.
	 * 
	 * @see #authenticate(byte[])
	 * @see #setOnAuthCompleteListener(OnAuthCompleteListener)
	 */
	public void authenticate(byte[] masterKey, 
			OnAuthCompleteListener listener)
	{
		if (masterKey == null)
		{
			throw new IllegalArgumentException("The master key is null.");
		}
		if (masterKey.length != 16)
		{
			throw new IllegalArgumentException("The master key length is" +
					" not equal to 16 bytes.");
		}
		
		new Thread(new AuthTask(this, masterKey, listener)).start();
	}
	
	/**
	 * This method will send a get-custom-ID command to the reader and the
	 * reader will return the custom ID after the command was executed.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnCustomIdAvailableListener(OnCustomIdAvailableListener)
	 */
	public boolean getCustomId()
	{
		byte[] command = {0x6B};
		return sendCommand(command);
	}
	
	/**
	 * This method will send a set-custom-ID command to the reader.
	 * 
	 * @param customId
	 * The custom ID used to identify the reader in order for the user to
	 * differentiate multiple readers. The length of the ID is 10 bytes.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @throws IllegalArgumentException
	 * The custom ID is null or the custom ID length is not equal to 10 bytes.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnCustomIdAvailableListener(OnCustomIdAvailableListener)
	 */
	public boolean setCustomId(byte[] customId)
	{
		boolean ret = false;
		byte[] plainText;
		byte[] cipherText;
		byte[] command;
		CRC16 crc16;
		long crc;
		
		if (customId == null)
		{
			throw new IllegalArgumentException("The custom ID is null.");
		}
		if (customId.length != 10)
		{
			throw new IllegalArgumentException("The custom ID length is not" +
					" equal to 10 bytes.");
		}
		
		plainText = new byte[16];
		cipherText = new byte[16];
		
		command = new byte[1 + cipherText.length];
		System.arraycopy(customId, 0, plainText, 0, customId.length);
		
		crc16 = new CRC16();
		crc16.update(customId, 0, customId.length);
		crc = crc16.getValue();
		plainText[customId.length] = (byte)((crc >> 8) & 0xFF);
		plainText[customId.length + 1] = (byte)(crc & 0xFF);
			
		try
		{
			encryptAes(sessionKey, plainText, 0, plainText.length, cipherText, 
					0);
			command[0] = 0x74;
			System.arraycopy(cipherText, 0, command, 1, cipherText.length);
			ret = sendCommand(command);
		}
		catch (GeneralSecurityException e)
		{
			
		}
		
		return ret;
	}
	
	/**
	 * This method will send a get-device-ID command to the reader and the
	 * reader will return the device ID after the command was executed.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnDeviceIdAvailableListener(OnDeviceIdAvailableListener)
	 */
	public boolean getDeviceId()
	{
		byte[] command = {0x77};
		return sendCommand(command);
	}
	
	/**
	 * This method will send a set-master-key command to the reader.
	 * 
	 * @param masterKey
	 * The master key used to authenticate the reader. The length of 
	 * the key is 16 bytes.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @throws IllegalArgumentException
	 * The master key is null or the master key length is not equal to 16 bytes.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 */
	public boolean setMasterKey(byte[] masterKey)
	{
		boolean ret = false;
		byte[] plainText;
		byte[] cipherText;
		byte[] command;
		
		if (masterKey == null)
		{
			throw new IllegalArgumentException("The master key is null.");
		}
		if (masterKey.length != 16)
		{
			throw new IllegalArgumentException("The master key length is not" +
					" equal to 16 bytes.");
		}
		
		plainText = new byte[16];
		
		cipherText = new byte[32];		
		command = new byte[1 + cipherText.length];
		System.arraycopy(masterKey, 0, cipherText, 0, masterKey.length);
		
		try
		{
			encryptAes(masterKey, plainText, 0, plainText.length, 
					cipherText, 16);
			encryptAes(sessionKey, cipherText, 0, cipherText.length, 
					command, 1);
			command[0] = 0x72;
			ret = sendCommand(command);
		}
		catch (GeneralSecurityException e)
		{
			
		}
		
		return ret;
	}
	
	/**
	 * This method will send a set-AES-key command to the reader.
	 * 
	 * @param aesKey
	 * The AES key used to protect the track data. The length of 
	 * the key is 16 bytes.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @throws IllegalArgumentException
	 * The AES key is null or the AES key length is not equal to 16 bytes.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 */
	public boolean setAesKey(byte[] aesKey)
	{
		boolean ret = false;
		byte[] plainText;
		byte[] cipherText;
		byte[] command;
		
		if (aesKey == null)
		{
			throw new IllegalArgumentException("The AES key is null.");
		}
		if (aesKey.length != 16)
		{
			throw new IllegalArgumentException("The AES key length is not" +
					" equal to 16 bytes.");
		}
		
		plainText = new byte[16];
		
		cipherText = new byte[32];
		command = new byte[1 + cipherText.length];
		System.arraycopy(aesKey, 0, cipherText, 0, aesKey.length);
		
		try
		{
			encryptAes(aesKey, plainText, 0, plainText.length, cipherText, 16);
			encryptAes(sessionKey, cipherText, 0, cipherText.length, 
					command, 1);
			command[0] = 0x73;
			ret = sendCommand(command);
		}
		catch (GeneralSecurityException e)
		{
			
		}
		
		return ret;
	}
	
	/**
	 * This method will send a get-DUKPT-option command to the reader.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnDukptOptionAvailableListener(OnDukptOptionAvailableListener)
	 */
	public boolean getDukptOption()
	{
		byte[] command = {0x6A};
		return sendCommand(command);
	}
	
	/**
	 * This method will send a set-DUKPT-option command to the reader.
	 * 
	 * @param enabled
	 * The value indicating whether to enable the DUKPT option or not.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnDukptOptionAvailableListener(OnDukptOptionAvailableListener)
	 * @see #initializeDukpt(byte[], byte[])
	 */
	public boolean setDukptOption(boolean enabled)
	{
		boolean ret = false;
		byte[] plainText = new byte[] {
				0x00, 0x31, 0x24, 0x10, (byte)0xF4, 0x59, (byte)0xA6, 0x7E, 
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
			};
		byte[] cipherText;
		byte[] command;
		                       
		cipherText = new byte[plainText.length];
		command = new byte[1 + cipherText.length];
		if (!enabled)
		{
			plainText[0] = 0x7E;
			plainText[1] = (byte)0xA6;
			plainText[2] = 0x59;
			plainText[3] = (byte)0xF4;
			plainText[4] = 0x10;
			plainText[5] = 0x24;
			plainText[6] = 0x31;
			plainText[7] = 0x00;
		}

		try
		{
			encryptAes(sessionKey, plainText, 0, plainText.length, cipherText, 
					0);
			command[0] = 0x75;
			System.arraycopy(cipherText, 0, command, 1, cipherText.length);
			ret = sendCommand(command);
		}
		catch (GeneralSecurityException e)
		{
			
		}
		
		return ret;
	}
	
	/**
	 * This method will send the DUKPT-initialization commands to the reader. 
	 * 
	 * @param iksn
	 * The initial key serial number. The length of the number is fixed at 10
	 * bytes.
	 * 
	 * @param ipek
	 * The initial PIN encryption key. The length of the key is fixed at 16
	 * bytes.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @throws IllegalArgumentException
	 * The IKSN is null, the IKSN length is not equal to 10 bytes, the IPEK is
	 * null or the IPEK length is not equal to 16 bytes.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnDukptOptionAvailableListener(OnDukptOptionAvailableListener)
	 * @see #setDukptOption(boolean)
	 */
	public boolean initializeDukpt(byte[] iksn, byte[] ipek)
	{
		boolean ret = false;
		byte[] plainText;
		byte[] cipherText;
		byte[] command;
		CRC16 crc16;
		long crc;
		
		if (iksn == null)
		{
			throw new IllegalArgumentException("The IKSN is null.");
		}
		if (iksn.length != 10)
		{
			throw new IllegalArgumentException("The IKSN length is not equal" +
					" to 10 bytes.");
		}
		
		if (ipek == null)
		{
			throw new IllegalArgumentException("The IPEK is null.");
		}
		if (ipek.length != 16)
		{
			throw new IllegalArgumentException("The IPEK length is not equal" +
					" to 16 bytes.");
		}
		
		plainText = new byte[16];
		
		cipherText = new byte[48];
		command = new byte[1 + cipherText.length];
		System.arraycopy(iksn, 0, cipherText, 0, iksn.length);
		crc16 = new CRC16();
		crc16.update(iksn, 0, iksn.length);
		crc = crc16.getValue();
		cipherText[iksn.length] = (byte)((crc >> 8) & 0xFF);
		cipherText[iksn.length + 1] = (byte)(crc & 0xFF);
		System.arraycopy(ipek, 0, cipherText, 16, ipek.length);
		
		try
		{
			encryptAes(ipek, plainText, 0, plainText.length, cipherText, 32);
			encryptAes(sessionKey, cipherText, 0, 16, command, 1);
			encryptAes(sessionKey, cipherText, 16, 32, command, 17);
			command[0] = 0x76;
			ret = sendCommand(command);
		}
		catch (GeneralSecurityException e)
		{
			
		}
		
		return ret;
	}
	
	/**
	 * This method will send a get-track-data-option command to the reader.
	 * The reader will return the track data option for the track data after 
	 * the command was executed.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnTrackDataOptionAvailableListener(OnTrackDataOptionAvailableListener)
	 */
	public boolean getTrackDataOption()
	{
		byte[] command = {(byte)0xFC};
		return sendCommand(command);
	}
	
	/**
	 * This method will send a set-track-data-option command to the reader.
	 * 
	 * @param trackDataOption
	 * The track data option to be set.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnTrackDataOptionAvailableListener(OnTrackDataOptionAvailableListener)
	 * @see #setDukptOption(boolean)
	 */
	public boolean setTrackDataOption(int trackDataOption)
	{
		boolean ret = false;
		byte[] plainText = new byte[] {
				0x00, 0x00, 0x00, 0x00, (byte)0xF4, (byte)0x86, 0x3B, 
				(byte)0x87, 0x00, 0x00, 0x00, 0x00, 
				0x00, 0x00, 0x00, 0x00};
		byte[] cipherText;
		byte[] command;
		
		cipherText = new byte[plainText.length];
		command = new byte[1 + cipherText.length];
		if ((trackDataOption & TRACK_DATA_OPTION_ENCRYPTED_TRACK1) != 0)
		{
			plainText[0] = 0x5A;
		}
		if ((trackDataOption & TRACK_DATA_OPTION_ENCRYPTED_TRACK2) != 0)
		{
			plainText[1] = 0x5A;
		}
		if ((trackDataOption & TRACK_DATA_OPTION_MASKED_TRACK1) != 0)
		{
			plainText[2] = 0x5A;
		}
		if ((trackDataOption & TRACK_DATA_OPTION_MASKED_TRACK2) != 0)
		{
			plainText[3] = 0x5A;
		}
		
		try
		{
			encryptAes(sessionKey, plainText, 0, plainText.length, cipherText, 
					0);
			command[0] = (byte)0xFB;
			System.arraycopy(cipherText, 0, command, 1, cipherText.length);
			ret = sendCommand(command);
		}
		catch (GeneralSecurityException e)
		{
			
		}
		
		return ret;

	}
	
	/**
	 * This method will send a PICC-Power-ON command to the reader and the 
	 * reader will return the PICC's ATR response after the command was 
	 * executed. The on-picc-atr-available listener will be triggered to
	 * retrieve this method's result. (See {@link #setOnPiccAtrAvailableListener
	 * (OnPiccAtrAvailableListener)}).
	 * 
	 * @param timeout
	 * The timeout sent to the reader.
	 * 
	 * @param cardType
	 * The card type of the PICC. The valid values are combinations of
	 * PICC_CARD_TYPE_ISO14443_TYPE_A, PICC_CARD_TYPE_ISO14443_TYPE_B,
	 * PICC_CARD_TYPE_FELICA_212KBPS, PICC_CARD_TYPE_FELICA_424KBPS and
	 * PICC_CARD_TYPE_AUTO_RATS.
	 * 
	 * @return
	 * True if succeeded; false if failed.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnPiccAtrAvailableListener(OnPiccAtrAvailableListener)
	 */
	public boolean piccPowerOn(int timeout, int cardType)
	{
		byte[] command = {(byte)0x80, 
				(byte)timeout, (byte)cardType};
		return sendCommand(command);
	}
	
	/**
	 * This method will send a PICC-Transmit APDU command to the reader and the 
	 * reader will return the response APDU data after the command was executed.
	 * The on-picc-response-APDU-available listener will be triggered to
	 * retrieve this method's result. (See {@link 
	 * #setOnPiccResponseApduAvailableListener(OnPiccResponseApduAvailableListener)}).
	 * 
	 * @param timeout
	 * The timeout sent to the reader.
	 * 
	 * @param commandApdu
	 * The command APDU to be sent to the reader.
	 * 
	 * @return
	 * True if succeeded; false if failed.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnPiccResponseApduAvailableListener(OnPiccResponseApduAvailableListener)
	 */
	public boolean piccTransmit(int timeout, byte[] commandApdu)
	{
		return piccTransmit(timeout, commandApdu, 0, commandApdu.length);
	}
	
	/**
	 * This method will send a PICC-Transmit APDU command to the reader and the 
	 * reader will return the response APDU data after the command was executed.
	 * The on-picc-response-APDU-available listener will be triggered to
	 * retrieve this method's result. (See {@link 
	 * #setOnPiccResponseApduAvailableListener(OnPiccResponseApduAvailableListener)}).
	 * 
	 * @param timeout
	 * The timeout sent to the reader.
	 * 
	 * @param commandApdu
	 * The command APDU to be sent to the reader.
	 * 
	 * @param offset
	 * The zero-based offset of the command APDU in the command APDU array where
	 * the method should begin copying bytes to be sent.
	 * 
	 * @param byteCount
	 * The number of bytes in the command APDU to be sent.
	 * 
	 * @return
	 * True if succeeded; false if failed.
	 * 
	 * @throws IllegalArgumentException
	 * The command APDU is null, the offset is less than zero, the number of
	 * bytes is less than or equal to zero or the command APDU length is too
	 * short.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 * @see #setOnPiccResponseApduAvailableListener(OnPiccResponseApduAvailableListener)
	 */
	public boolean piccTransmit(int timeout, byte[] commandApdu, int offset, 
			int byteCount)
	{
		byte[] command;
		
		if (commandApdu == null)
		{
			throw new IllegalArgumentException("The command APDU is null.");
		}
		if (offset < 0)
		{
			throw new IllegalArgumentException("The offset is less than zero.");
		}
		if (byteCount <= 0)
		{
			throw new IllegalArgumentException("The number of bytes is less" +
					" than or equal to zero.");
		}
		if (offset + byteCount > commandApdu.length)
		{
			throw new IllegalArgumentException("The command APDU length is" +
					" too short.");
		}
		
		command = new byte[2 + byteCount];
		command[0] = (byte)0x81;
		command[1] = (byte)timeout;
		System.arraycopy(commandApdu, offset, command, 2, byteCount);
		
		return sendCommand(command);
	}
	
	/**
	 * This method will send a PICC-Power-OFF command to the reader.
	 * 
	 * @return
	 * True if succeeded; false if failed.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 */
	public boolean piccPowerOff()
	{
		byte[] command = {(byte)0x82};
		return sendCommand(command);
	}
	
	public boolean setPiccRfConfig(byte[] rfConfig)
	{
		byte[] command;
		
		if (rfConfig == null)
		{
			throw new IllegalArgumentException("The RF configuration is null.");
		}
		if (rfConfig.length != 19)
		{
			throw new IllegalArgumentException("The RF configuration length " +
					"is not equal to 19.");
		}
		
		command = new byte[1 + rfConfig.length];
		command[0] = (byte)0x83;
		System.arraycopy(rfConfig, 0, command, 1, rfConfig.length);
		
		return sendCommand(command);
	}
	
	/**
	 * This method powers down, cold resets or warm resets the card. On a reset,
	 * the ATR data is returned and the card's state is updated. (See
	 * {@link #getState(int)}).
	 * 
	 * @param slotNum
	 * The target slot number.
	 * 
	 * @param action
	 * The action: CARD_POWER_DOWN, CARD_COLD_RESET or CARD_WARM_RESET.
	 * 
	 * @param timeout
	 * The timeout required to receive a response.
	 * 
	 * @return
	 * The ATR bytes of the response data, or null if there are none.
	 * 
	 * @throws RequestQueueFullException
	 * The out-going request queue is full.
	 * 
	 * @throws CommunicationTimeoutException 
	 * The time for the device to communicate with the card or read device has
	 * expired.
	 * 
	 * @throws CommunicationErrorException
	 * The communication is broken down.
	 * 
	 * @throws RemovedCardException
	 * The card has been removed from the slot.
	 * 
	 * @throws UnresponsiveCardException
	 * The card is unresponsive.
	 * 
	 * @throws UnsupportedCardException
	 * The card is unsupported by the device.
	 * 
	 * @see #getAtr(int)
	 * @see #getState(int)
	 */
	public byte[] power(int slotNum, int action, int timeout) 
			throws RequestQueueFullException, CommunicationTimeoutException, 
			CommunicationErrorException, RemovedCardException, 
			UnresponsiveCardException, UnsupportedCardException
	{
		byte[] rsp;
		byte[] atr = null;
		
		if (slotNum != 0)
		{
			throw new IllegalArgumentException("The slot number (" + slotNum +
					") is invalid.");
		}
		if ((action < CARD_POWER_DOWN) || (action > CARD_WARM_RESET))
		{
			throw new IllegalArgumentException("The action (" + action + 
					") is invalid.");
		}
		if (timeout < 0)
		{
			throw new IllegalArgumentException("The timeout (" + timeout +
					") is less than zero.");
		}
		
		synchronized (this)
		{
			protocolHandler.reset();
			
			try
			{
				switch (action)
				{
				case CARD_POWER_DOWN:
					// A result of 2 means that no card is in the slot.
					if (transceiver.powerOff(slotNum, timeout) == 2)
					{
						cardState.setState(CARD_ABSENT);
					}
					else
					{
						cardState.setState(CARD_PRESENT);
					}
					return null;
				
				case CARD_COLD_RESET:
					transceiver.powerOff(slotNum, timeout);
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						
					}
					break;
					
				case CARD_WARM_RESET:
					break;
				}
				
				rsp = transceiver.powerOnCard(slotNum, 0, timeout);
				protocolHandler.setAtr(rsp);
				protocolHandler.updateParameters();
				if (cardState.getState() == CARD_SPECIFIC)
				{
					transceiver.setProtocolParameters(slotNum, protocolHandler, 
							timeout);
				}
				
				if ((rsp != null) && (rsp.length > 0))
				{
					atr = new byte[rsp.length];
					System.arraycopy(rsp, 0, atr, 0, rsp.length);
				}
			}
            catch (RemovedCardException e)
            {
                cardState.setState(CARD_ABSENT);
                throw e;
            }
		}
		
		return atr;
	}
	
	/**
	 * This method sets the protocol preference to the reader driver and
	 * negotiates the protocol with the card. The card's current state will be
	 * changed to "Specific". (See {@link #getState(int)}).
	 * 
	 * @param slotNum
	 * The target slot number.
	 * 
	 * @param preferredProtocols
	 * The user's preferred protocols to activate the card.
	 * 
	 * @param timeout
	 * The timeout required to receive a response.
	 * 
	 * @return
	 * The active protocol.
	 * 
	 * @throws ProtocolMismatchException
	 * The preferred protocol and the card protocol do not match.
	 * 
	 * @throws InvalidDeviceStateException
	 * The device state is invalid.
	 * 
	 * @throws RequestQueueFullException
	 * The out-going request queue is full.
	 * 
	 * @throws CommunicationTimeoutException 
	 * The time for the device to communicate with the card or read device has
	 * expired.
	 * 
	 * @throws CommunicationErrorException
	 * The communication is broken down.
	 * 
	 * @throws RemovedCardException
	 * The card has been removed from the slot.
	 * 
	 * @throws UnresponsiveCardException
	 * The card is unresponsive.
	 * 
	 * @throws UnsupportedCardException
	 * The card is unsupported by the device.
	 * 
	 * @see #getProtocol(int)
	 * @see #getState(int)
	 */
	public int setProtocol(int slotNum, int preferredProtocols, int timeout) 
			throws ProtocolMismatchException, 
			InvalidDeviceStateException, RequestQueueFullException, 
			CommunicationTimeoutException, CommunicationErrorException, 
			RemovedCardException, UnresponsiveCardException, 
			UnsupportedCardException
	{
		boolean ptsSuccess;
		int currentState;
		int cardProtocols;
		int preferredProtocol;
		PtsData ptsData;
		ReaderException readerException = null;
		
		if (slotNum != 0)
		{
			throw new IllegalArgumentException("The slot number (" + slotNum +
					") is invalid.");
		}
		if ((preferredProtocols & (PROTOCOL_T0 | PROTOCOL_T1)) == 0)
		{
			throw new IllegalArgumentException("The preferred protocols (" + 
					Integer.toHexString(preferredProtocols) + 
					") is invalid.");
		}
		if (timeout < 0)
		{
			throw new IllegalArgumentException("The timeout (" + timeout +
					") is less than zero.");
		}
		
		synchronized (this)
		{
			currentState = cardState.getState();
			cardProtocols = protocolHandler.getSupportedProtocols();
			ptsData = protocolHandler.getPtsData();
			
			if (currentState < CARD_NEGOTIABLE)
			{
				throw new InvalidDeviceStateException("The current state" +
						" is not equal to negotiable.");
			}
			else if (currentState == CARD_SPECIFIC)
			{
				if ((preferredProtocols & protocolHandler.getActiveProtocol())
						== 0)
				{
					throw new ProtocolMismatchException("The preferred" +
							" protocols does not match with the card.");
				}
			}
			else
			{
				if (((preferredProtocols & PROTOCOL_T1) != 0) &&
						((cardProtocols & PROTOCOL_T1) != 0))
				{
					preferredProtocol = PROTOCOL_T1;
				}
				else if (((preferredProtocols & PROTOCOL_T0) != 0) &&
						((cardProtocols & PROTOCOL_T0) != 0))
				{
					preferredProtocol = PROTOCOL_T0;
				}
				else
				{
					throw new ProtocolMismatchException("The preferred" +
							" protocols does not match with the card.");
				}
				
				if ((preferredProtocols & PROTOCOL_DEFAULT) != 0)
				{
					ptsData.setMode(0);
				}
				else
				{
					ptsData.setMode(1);
				}
				
				ptsSuccess = false;
				protocolHandler.updateParameters();
				while (true)
				{
					try
					{
						if ((preferredProtocol & PROTOCOL_T1) != 0)
						{
							protocolHandler.setActiveProtocol(PROTOCOL_T1);
						}
						else
						{
							protocolHandler.setActiveProtocol(PROTOCOL_T0);		
						}
			
						ptsSuccess = true;
						transceiver.setProtocolParameters(slotNum, protocolHandler, timeout);
					}
					catch (ReaderException e)
					{
						ptsSuccess = false;
						readerException = e;
					}
					
					if (ptsSuccess)
					{		
						protocolHandler.setFi(ptsData.getFi());
						protocolHandler.setDi(ptsData.getDi());
					}
					// A removed card is not retried with a cold reset.
					else if (!(readerException instanceof RemovedCardException)
							&& (ptsData.getMode() != 0))
					{
						ptsData.setMode(0);
						try
						{
							power(slotNum, CARD_COLD_RESET, timeout);
							readerException = null;
							continue;
						}
						catch (ReaderException e)
						{
							readerException = e;
						}
					}
					
					break;
				}
				
				if (ptsSuccess)
				{				
					cardState.setState(CARD_SPECIFIC);			
				}
				else
				{
					protocolHandler.setActiveProtocol(PROTOCOL_UNDEFINED);
				}
			}
			
			if (readerException != null)
			{
				if (readerException instanceof RequestQueueFullException)
				{
					throw (RequestQueueFullException)readerException;
				}
				else if (readerException instanceof CommunicationTimeoutException)
				{
					throw (CommunicationTimeoutException)readerException;
				}
				else if (readerException instanceof CommunicationErrorException)
				{
					throw (CommunicationErrorException)readerException;
				}
				else if (readerException instanceof RemovedCardException)
				{
				    cardState.setState(CARD_ABSENT);
					throw (RemovedCardException)readerException;
				}
				else if (readerException instanceof UnresponsiveCardException)
				{
					throw (UnresponsiveCardException)readerException;
				}
				else if (readerException instanceof UnsupportedCardException)
				{
					throw (UnsupportedCardException)readerException;
				}
			}
		}
		
		return protocolHandler.getActiveProtocol();
	}
	
	/**
	 * This method will send a transparent command to the reader and return the
	 * response data from the card via this method's return value after the 
	 * command was executed.
	 * <p>
	 * Note: The transparent command is only valid for the card when the card's
	 * state is equal to "Specific".
	 * 
	 * @param slotNum
	 * The target slot number.
	 * 
	 * @param command
	 * The command to be sent.
	 * 
	 * @param timeout
	 * The timeout required to receive a response.
	 * 
	 * @return
	 * The response data from the card.
	 * 
	 * @throws RequestQueueFullException
	 * The out-going request queue is full.
	 * 
	 * @throws InvalidDeviceStateException
	 * The current state is not equal to specific.
	 * 
	 * @throws CommunicationTimeoutException 
	 * The time for the device to communicate with the card or read device has
	 * expired.
	 * 
	 * @throws CommunicationErrorException
	 * The communication is broken down.
	 * 
	 * @throws RemovedCardException
	 * The card has been removed from the slot.
	 * 
	 * @throws CardTimeoutException
	 * The card did not respond in time.
	 * 
	 * @see #getState(int)
	 * @see #getProtocol(int)
	 */
	public byte[] transmit(int slotNum, byte[] command, int timeout) 
			throws InvalidDeviceStateException, RequestQueueFullException, 
			CommunicationTimeoutException, CommunicationErrorException, 
			RemovedCardException, CardTimeoutException
	{
		byte[] rsp = null;
		
		if (slotNum != 0)
		{
			throw new IllegalArgumentException("The slot number (" + slotNum +
					") is invalid.");
		}
		if (command == null)
		{
			throw new IllegalArgumentException("The command is null.");
		}
		else if (command.length == 0)
		{
			throw new IllegalArgumentException("The command length is equal" +
					" to zero.");
		}
		if (timeout < 0)
		{
			throw new IllegalArgumentException("The timeout (" + timeout +
					") is less than zero.");
		}
		
		synchronized (this)
		{
			if (cardState.getState() != CARD_SPECIFIC)
			{
				throw new InvalidDeviceStateException("The current state" +
						" is not equal to specific.");
			}
			else if (protocolHandler.getActiveProtocol() == PROTOCOL_UNDEFINED)
			{
				throw new InvalidDeviceStateException("The active protocol"
						+ " is not equal to either T=0 or T=1.");
			}
			else
			{
			    try
			    {
			        rsp = transceiver.transmitApdu(slotNum, command, timeout);
			    }
                catch (RemovedCardException e)
                {
                    cardState.setState(CARD_ABSENT);
                    throw e;
                }
			}
		}
		
		return rsp; 
	}
	
	/**
	 * This method will send a control command to the reader and return the
	 * response data via this method's return value after the command was
	 * executed.
	 * 
	 * @param slotNum
	 * The target slot number.
	 * 
	 * @param controlCode
	 * The control code to be sent.
	 * 
	 * @param command
	 * The command to be sent.
	 * 
	 * @param timeout
	 * The timeout required to receive a response.
	 * 
	 * @return
	 * The response data from the device.
	 * 
	 * @throws RequestQueueFullException
	 * The out-going request queue is full.
	 * 
	 * @throws CommunicationTimeoutException 
	 * The time for the device to communicate with the card or read device has
	 * expired.
	 * 
	 * @throws CommunicationErrorException
	 * The communication is broken down.
	 * 
	 * @throws RemovedCardException
	 * The card has been removed from the slot.
	 * 
	 * @throws CardTimeoutException
	 * The card did not respond in time.
	 * 
	 * @see #getState(int)
	 * @see #getProtocol(int)
	 */
	public byte[] control(int slotNum, int controlCode, byte[] command, 
			int timeout) 
			throws RequestQueueFullException, 
			CommunicationTimeoutException, CommunicationErrorException, 
			RemovedCardException, CardTimeoutException
	{
		byte[] rsp;
		
		if (slotNum != 0)
		{
			throw new IllegalArgumentException("The slot number (" + slotNum +
					") is invalid.");
		}
		if (command == null)
		{
			throw new IllegalArgumentException("The command is null.");
		}
		else if (command.length == 0)
		{
			throw new IllegalArgumentException("The command length is equal" +
					" to zero.");
		}
		if (timeout < 0)
		{
			throw new IllegalArgumentException("The timeout (" + timeout +
					") is less than zero.");
		}
		
		switch (controlCode)
		{
		case IOCTL_CCID_ESCAPE:
			synchronized (this)
			{
				rsp = transceiver.transmitEscapeData(slotNum, command, timeout);
			}
			break;
		
		case IOCTL_CCID_XFR_BLOCK:
			synchronized (this)
			{
				rsp = transceiver.transmitApdu(slotNum, command, timeout);
			}
			break;
			
		default:
			throw new IllegalArgumentException("The control code (" + 
					controlCode + ") is invalid.");
		}
		
		return rsp;
	}
	
	/**
	 * This method gets the ATR data of the card sent to the reader after
	 * activating the card.
	 * 
	 * @param slotNum
	 * The target slot number.
	 * 
	 * @return
	 * The ATR data of the card.
	 */
	public byte[] getAtr(int slotNum)
	{
		byte[] atr;
		byte[] rawAtr;
		
		if (slotNum != 0)
		{
			throw new IllegalArgumentException("The slot number (" + slotNum +
					") is invalid.");
		}
		
		atr = null;
		rawAtr = null;
		
		synchronized (this)
		{
			rawAtr = protocolHandler.getAtr();
			if ((rawAtr != null) && (rawAtr.length > 0))
			{
				atr = new byte[rawAtr.length];
				System.arraycopy(rawAtr, 0, atr, 0, rawAtr.length);
			}	
		}
		
		return atr;
	}
	
	/**
	 * This method gets the current state of the specified slot.
	 * 
	 * @param slotNum
	 * The target slot number.
	 * 
	 * @return
	 * The current state of the slot.
	 * 
	 * @see #CARD_UNKNOWN
	 * @see #CARD_ABSENT
	 * @see #CARD_PRESENT
	 * @see #CARD_SWALLOWED
	 * @see #CARD_POWERED
	 * @see #CARD_NEGOTIABLE
	 * @see #CARD_SPECIFIC
	 */
	public int getState(int slotNum)
	{
		int state;
		
		if (slotNum != 0)
		{
			throw new IllegalArgumentException("The slot number (" + slotNum +
					") is invalid.");
		}
		
		synchronized (this)
		{
			state = cardState.getState();
		}
		
		return state;
	}
	
	/**
	 * This method gets the active protocol of the specified slot.
	 * 
	 * @param slotNum
	 * The target slot number.
	 * 
	 * @return
	 * The active protocol of the slot.
	 * 
	 * @see #PROTOCOL_UNDEFINED
	 * @see #PROTOCOL_T0
	 * @see #PROTOCOL_T1
	 */
	public int getProtocol(int slotNum)
	{
		int activeProtocol;
		
		if (slotNum != 0)
		{
			throw new IllegalArgumentException("The slot number (" + slotNum +
					") is invalid.");
		}
		
		synchronized (this)
		{
			activeProtocol = protocolHandler.getActiveProtocol();
		}
		
		return activeProtocol;
	}
	
	/**
	 * This method will send a command to the reader.
	 * 
	 * @param command
	 * The command to be sent.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 * 
	 * @see #sendCommand(byte[], int, int)
	 */
	public boolean sendCommand(byte[] command)
	{
		return sendCommand(command, 0, command.length);
	}
	
	/**
	 * This method will send a command to the reader.
	 * 
	 * @param command
	 * The command to be sent.
	 * 
	 * @param offset
	 * The zero-based offset of the response in the command array where the
	 * method should begin copying bytes to be sent.
	 * 
	 * @param byteCount
	 * The number of bytes in the command array to be sent.
	 * 
	 * @return
	 * True if succeeded; false if failed. This method returns true if the
	 * command data can be added to the request queue.
	 */
	public boolean sendCommand(byte[] command, int offset, int byteCount)
	{
		boolean ret = false;
		byte[] frame;
		
		frame = createFrame(command, offset, byteCount);
		if (frame != null)
		{
			ret = sendFrame(frame);
		}
		
		return ret;
	}
	
	public byte[] createFrame(byte[] command)
	{
		return createFrame(command, 0, command.length);
	}

	public byte[] createFrame(byte[] command, int offset, int byteCount)
	{
		byte[] frame;
		int frameLength;
		int wLength;
		CRC16 crc16;
		long crc;
		
		if ((command == null) || (offset < 0) || (byteCount < 0) || 
				(offset + byteCount > command.length))
		{
			return null;
		}
		
		wLength = 2 + byteCount;
		frameLength = 3 + wLength;
		frame = new byte[frameLength];			
		
		// Frame start marker
		frame[0] = 0x23;
		frame[1] = (byte)(wLength >> 8);
		frame[2] = (byte)(wLength);
		System.arraycopy(command, offset, frame, 3, byteCount);
		
		crc16 = new CRC16();
		crc16.update(frame, 0, frame.length - 2);
		crc = crc16.getValue();
		frame[frame.length - 2] = (byte)((crc >> 8) & 0xFF);
		frame[frame.length - 1] = (byte)(crc & 0xFF);
		
		return frame;

	}
	
	public boolean sendFrame(byte[] frame)
	{
		boolean ret;
		CommandRequest requestItem;
		
		ret = false;
		if (frame == null)
		{
			return ret;
		}
		
		requestItem = new CommandRequest();
		requestItem.setData(frame);
		
		synchronized (requestQueue)
		{
			ret = requestQueue.offer(requestItem);
		}
		
		return ret;
	}
	
	public boolean verifyData(byte[] data)
	{
		return verifyData(data, 0, data.length);
	}
	
	public boolean verifyData(byte[] data, int offset, int byteCount)
	{
		CRC16 crc16;
		boolean ret = false;
		long receivedCrc;
		
		if ((data == null) || (offset < 0) || (byteCount < 3) || 
				(offset + byteCount > data.length))
		{
			return ret;
		}
		
		crc16 = new CRC16();
		crc16.update(data, offset, byteCount - 2);
		receivedCrc = ((data[offset + byteCount - 2] & 0xFF) << 8) | 
						(data[offset + byteCount - 1] & 0xFF);
		if (crc16.getValue() == receivedCrc)
		{
			ret = true;
		}
		
		return ret;
	}
	
	private static int encryptAes(byte[] key, byte[] plainText, int offset, 
			int length, byte[] cipherText, int outOffset) 
					throws GeneralSecurityException
	{
		SecretKeySpec secretKeySpec;
		Cipher cipher;
		byte[] iv;
		
		secretKeySpec = new SecretKeySpec(key, "AES");
		cipher = Cipher.getInstance("AES/CBC/NoPadding");
		iv = new byte[16];
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
		
		return cipher.doFinal(plainText, offset, length, cipherText, 
				outOffset);
	}
	
	final class ResetTask implements Runnable
	{
		
		private AudioJackReader reader;
		private OnResetCompleteListener listener;

		public ResetTask(AudioJackReader reader, OnResetCompleteListener listener)
		{
			this.reader = reader;
			this.listener = listener;
		}

		@Override
		public final void run()
		{
			synchronized (reader)
			{
				reader.silent = false;
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					
				}
				reader.silent = true;
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					
				}
				if (listener != null)
				{
					listener.onResetComplete(reader);
				}
				else if (reader.resetListener != null)
				{
					reader.resetListener.onResetComplete(reader);
				}
			}
		}
		
	}
	
	final class RecordReaderTask implements Runnable
	{
		
		private AudioJackReader reader;
		
		private RecordReaderTask()
		{
			this.reader = AudioJackReader.this;
		}

		@Override
		public final void run()
		{
			boolean[] valid = {true, true};
			Integer byte1;
			Integer byte2;
			int bit1;
			int bit2;
			int recordLen;
			byte[] frame; 
			
			BitDecoder bitStreamDecoder1 = new BitDecoder();
			BitDecoder bitStreamDecoder2 = new BitDecoder();
			FrameAssembler frameDecoder1 = new FrameAssembler();
			FrameAssembler frameDecoder2 = new FrameAssembler();
			
			while (!reader.recordThread.isInterrupted())
			{
				recordLen = reader.audioRecord.read(reader.recordBuffer, 0, 
						reader.recordBuffer.length);
				
				if (valid[0])
				{
					frameDecoder1.reset();
				}
				if (valid[1])
				{
					frameDecoder2.reset();
				}
				
				// Bad signal flattening
				
				for (int i = 0; i < recordLen; i++)
				{
					if (reader.recordBuffer[i] < 0)
					{
						reader.recordBuffer[i] = Short.MIN_VALUE;
					}
					else
					{
						reader.recordBuffer[i] = Short.MAX_VALUE;
					}
				}
				
				for (int i = 1; i < recordLen - 1; i++)
				{					
					if ((reader.recordBuffer[i - 1] <= Short.MIN_VALUE) &&
							(reader.recordBuffer[i] >= Short.MAX_VALUE) &&
							(reader.recordBuffer[i + 1] <= Short.MIN_VALUE))
					{
						reader.recordBuffer[i] = Short.MIN_VALUE;
					}
					else if ((reader.recordBuffer[i - 1] >= Short.MAX_VALUE) &&
								(reader.recordBuffer[i] <= Short.MIN_VALUE) &&
								(reader.recordBuffer[i + 1] >= Short.MAX_VALUE))
					{
						reader.recordBuffer[i] = Short.MAX_VALUE;
					}
						
				}
				
				for (int i = 1; i < recordLen - 2; i++)
				{
							
					if ((reader.recordBuffer[i - 1] <= Short.MIN_VALUE) &&
							(reader.recordBuffer[i] >= Short.MAX_VALUE) &&
							(reader.recordBuffer[i + 1] >= Short.MAX_VALUE) &&
							(reader.recordBuffer[i + 2] <= Short.MIN_VALUE))
					{
						reader.recordBuffer[i] = Short.MIN_VALUE;
						reader.recordBuffer[i + 1] = Short.MIN_VALUE;
					}
					else if ((reader.recordBuffer[i - 1] >= Short.MAX_VALUE) &&
								(reader.recordBuffer[i] <= Short.MIN_VALUE) &&
								(reader.recordBuffer[i + 1] <= Short.MIN_VALUE) &&
								(reader.recordBuffer[i + 2] >= Short.MAX_VALUE))
					{
						reader.recordBuffer[i] = Short.MAX_VALUE;
						reader.recordBuffer[i + 1] = Short.MAX_VALUE;
					}
				}
				
				// Decode and dispatch if necessary
				
				for (int i = 0; i < recordLen && !reader.recordThread.isInterrupted(); i++)
				{
					if (reader.recordBuffer[i] < 0)
					{
						bit1 = 0;
						bit2 = 1;
					}
					else
					{
						bit1 = 1;
						bit2 = 0;
					}
					
					if (valid[0])
					{
						byte1 = bitStreamDecoder1.decode(bit1);
						if (byte1 != null)
						{
							frame = frameDecoder1.append(byte1);
							if (frame != null)
							{
								if (valid[1])
								{
									if (reader.verifyData(frame))
									{
										valid[1] = false;
									}
								}
								new Thread(new FrameDispatchTask(reader, 
										frame)).start();
								if (reader.rawDataListener !=  null)
								{
									new Thread(new RawDataDispatchTask(reader, 
											frame)).start();
								}
							}
						}
					}
					
					if (valid[1])
					{
						byte2 = bitStreamDecoder2.decode(bit2);
						if (byte2 != null)
						{
							frame = frameDecoder2.append(byte2);
							if (frame != null)
							{
								if (valid[0])
								{
									if (reader.verifyData(frame))
									{
										valid[0] = false;
									}
								}
								new Thread(new FrameDispatchTask(reader, 
										frame)).start();
								if (reader.rawDataListener !=  null)
								{
									new Thread(new RawDataDispatchTask(reader, 
											frame)).start();
								}
							}
						}
					}
				}
			}
		}
		
	}
	
	enum BitState 
	{ 
		STARTBIT, SAMEBIT, NEXTBIT, STOPBIT, STARTBIT_FALL, DECODE 
	}
	
	final class TrackWriterTask implements Runnable
	{
		
		private AudioJackReader reader;
		
		private TrackWriterTask()
		{
			this.reader = AudioJackReader.this;
		}
		
		@Override
		public final void run()
		{
			int sampleIndex = 0;
			int previousBit = 1;
			BitState bitState = BitState.STARTBIT;
			short[] waveform = null;
			int uartByte = 0;
			short[] oneFullCycle = new short[16];
			short[] zeroFullCycle = new short[16];
			short[] oneHalfCycle = new short[16];
			short[] zeroHalfCycle = new short[16];
			int currentBit = 0;
			int currentParity = 0;
			
			int bitIndex = 0;
			int phaseIndex = 0;
			CommandRequest requestItem = null;
			byte[] frame = null;
			int byteCount = 0;
			int frameOffset = 0;
			
			for (int i = 0; i < 16; i++)
			{
				zeroFullCycle[i] = (short)(
						-Math.sin(Math.PI / 8 * (i + 1)) * Short.MAX_VALUE);
				oneFullCycle[i] = (short)(
						Math.sin(Math.PI / 8 * (i + 1)) * Short.MAX_VALUE);
				zeroHalfCycle[i] = (short)(
						Math.sin(Math.PI / 16 * (i + 1)) * Short.MAX_VALUE);
				oneHalfCycle[i] = (short)(
						-Math.sin(Math.PI / 16 * (i + 1)) * Short.MAX_VALUE);
			}
			
			while (!reader.trackThread.isInterrupted())
			{
				if (reader.silent)
				{
					for (int i = 1; i < reader.trackBuffer.length && 
							!reader.trackThread.isInterrupted(); i += 2)
					{
						reader.trackBuffer[i] = 0;
					}
				}
				else
				{
					for (int i = 1; i < reader.trackBuffer.length && 
							!reader.trackThread.isInterrupted(); i += 2)
					{
						reader.trackBuffer[i] = (short)(
								Math.sin(Math.PI * (phaseIndex / 1.1) 
										+ 0.5) * Short.MAX_VALUE);
						phaseIndex++;
						if (phaseIndex < 0)
						{
							phaseIndex = 0;
						}
					}
					
					requestItem = null;
					frame = null;
					byteCount = 0;
					frameOffset = 0;
					
					synchronized (reader.requestQueue)
					{
						if (reader.requestQueue.size() > 0)
						{
							reader.requestQueue.clear();
						}
					}
				}
				
				for (int i = 0; i < reader.trackBuffer.length && 
						!reader.trackThread.isInterrupted(); i += 2)
				{
					if (sampleIndex >= 16)
					{
						if (bitIndex >= 15)
						{
							boolean nextByte = false;
							
							if (requestItem == null)
							{
								synchronized (reader.requestQueue)
								{
									requestItem = reader.requestQueue.poll();
								}
								if (requestItem != null)
								{
									frame = requestItem.getData();
									byteCount = frame.length;
									frameOffset = 0;
								}
							}
							if (requestItem != null)
							{
								if (byteCount > 0)
								{
									uartByte = (frame[frameOffset++] & 0xFF);
									byteCount--;
									nextByte = true;
								}
								if (byteCount == 0)
								{
									frame = null;
									requestItem = null;
								}
							}
							if (nextByte)
							{
								bitState = BitState.STARTBIT;
							}
							else
							{
								bitState = BitState.NEXTBIT;
							}
						}
						else
						{
							bitState = BitState.NEXTBIT;
						}
					}				
					
					switch (bitState)
					{
					case STARTBIT:
						bitIndex = 0;
						currentParity = 0;
						bitState = BitState.NEXTBIT;
					case NEXTBIT:
						if (bitIndex == 0)
						{
							currentBit = 0;
						}
						else if (bitIndex == 9)
						{
							currentBit = currentParity & 1;
						}
						else if (bitIndex >= 10)
						{
							currentBit = 1;
						}
						else
						{
							currentBit = (uartByte >> (bitIndex - 1)) & 1;
							currentParity += currentBit;
						}
						if (currentBit == previousBit)
						{
							if (currentBit == 0)
							{
								waveform = zeroFullCycle;
							}
							else
							{
								waveform = oneFullCycle;
							}
						}
						else
						{
							if (currentBit == 0)
							{
								waveform = zeroHalfCycle;
							}
							else
							{
								waveform = oneHalfCycle;
							}
						}
						previousBit = currentBit;
						bitIndex++;
						bitState = BitState.SAMEBIT;
						sampleIndex = 0;
						break;
					default:
						break;
					}
					
					reader.trackBuffer[i] = waveform[
					                       sampleIndex % waveform.length];
					sampleIndex++;
				}
				reader.audioTrack.write(reader.trackBuffer, 0, 
						reader.trackBuffer.length);
			}
		}
		
	}
	
	final class FrameDispatchTask implements Runnable
	{
		
		private AudioJackReader reader;
		private byte[] frame;

		public FrameDispatchTask(AudioJackReader reader, 
				byte[] frame)
		{
			this.reader = reader;
			this.frame = frame;
		}

		@Override
		public final void run()
		{
			Result result;
			Status status;
			String firmwareVersion;
			byte[] rspData;
			int type;
			DukptTrackData dukptTrackData;
			AesTrackData aesTrackData;
			byte[] atr;
			byte[] dataIn;
			int dataInLength;
			boolean enabled;
			int trackDataOption;
			
			if (frame == null)
			{
				return;
			}
			if (frame.length <= 5)
			{
				return;
			}
			if (!reader.verifyData(frame))
			{
				return;
			}
			
			type = frame[3] & 0xFF;
			switch (type)
			{
		    case 0x80: // Status
                
                if ((reader.statusListener != null) && (frame.length > 5))
                {
                    status = new Status(frame);
                    reader.statusListener.onStatusAvailable(reader, 
                            status);
                }
                
                break;
			
            case 0x81: // Firmware version
                
                if ((reader.firmwareVersionListener != null) && 
                        (frame.length > 15))
                {
                    try
                    {
                        firmwareVersion = new String(frame, 4, 12, "US-ASCII");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        firmwareVersion = "";
                    }
                    reader.firmwareVersionListener.onFirmwareVersionAvailable(
                            reader, firmwareVersion);
                }
                
                break;
				
			case 0x82: // Result
				if ((reader.resultListener != null) && (frame.length > 4))
				{
					result = new Result(frame);
					reader.resultListener.onResultAvailable(reader, result);
				}
				
				if (frame.length > 4)
				{
					synchronized (reader.responseLock)
					{
						reader.errorReceived = true;
						reader.responseLock.notifyAll();
					}
				}
				
				break;
				
			case 0x51: // DUKPT track data
				
				if ((reader.trackDataListener != null) && (frame.length > 4))
				{
					dukptTrackData = new DukptTrackData(
							frame);
					reader.trackDataListener.onTrackDataAvailable(
						reader, dukptTrackData);
				}
				
				break;
			
			case 0x50: // AES track data
				
				if ((reader.trackDataListener != null) && (frame.length > 135))
				{
					aesTrackData = new AesTrackData(
								frame);
					reader.trackDataListener.onTrackDataAvailable(reader, 
							aesTrackData);
				}
				
				break;
				
			case 0x91: // DUKPT option
				
				if ((reader.dukptOptionListener != null) && (frame.length > 4))
				{
					enabled = frame[4] != 0;
					reader.dukptOptionListener.onDukptOptionAvailable(
							reader, enabled);
				}
				
				break;
				
			case 0x92: // Authentication step 1 response
				
				if (frame.length > 19)
				{
					synchronized (reader.responseLock)
					{
						System.arraycopy(frame, 4, reader.authPayload1, 0, 
								reader.authPayload1.length);
						reader.authChallengeReceived = true;
						reader.responseLock.notifyAll();
					}
				}
				
				break;
				
			case 0x93: // Authentication step 2 response

				if (frame.length > 19)
				{
					synchronized (reader.responseLock)
					{
						System.arraycopy(frame, 4, reader.authPayload2, 0, 
								reader.authPayload2.length);
						reader.authResponse2Received = true;
						reader.responseLock.notifyAll();
					}
				}
				
				break;
				
			case 0x90: // Custom ID
				
				if ((reader.customIdListener != null) && (frame.length > 13))
				{
					rspData = new byte[10];
					System.arraycopy(frame, 4, rspData, 0, rspData.length);
					reader.customIdListener.onCustomIdAvailable(reader, 
							rspData);
				}
				
				break;
				
			case 0x94: // Device ID
				
				if ((reader.deviceIdListener != null) && (frame.length > 11))
				{
					rspData = new byte[8];
					System.arraycopy(frame, 4, rspData, 0, rspData.length);
					reader.deviceIdListener.onDeviceIdAvailable(reader, 
							rspData);
				}
				
				break;
				
			case 0x95: // Track data option
				
				if ((reader.trackDataOptionListener != null) && 
						(frame.length > 7))
				{
					trackDataOption = 0;
					if (frame[4] != 0)
					{
						trackDataOption |= 
								AudioJackReader.TRACK_DATA_OPTION_ENCRYPTED_TRACK1;
					}
					if (frame[5] != 0)
					{
						trackDataOption |=
								AudioJackReader.TRACK_DATA_OPTION_ENCRYPTED_TRACK2;
					}
					if (frame[6] != 0)
					{
						trackDataOption |= 
								AudioJackReader.TRACK_DATA_OPTION_MASKED_TRACK1;
					}
					if (frame[7] != 0)
					{
						trackDataOption |= 
								AudioJackReader.TRACK_DATA_OPTION_MASKED_TRACK2;
					}
					reader.trackDataOptionListener.onTrackDataOptionAvailable(
							reader, trackDataOption);
				}
				
				break;
			
			case 0xA0: // PICC ATR
	
				if ((reader.piccAtrListener != null))
				{
					// Header, type and checksum are not part of the data.
					dataInLength = frame.length - 3 - 1 - 2;
					if (dataInLength > 0)
					{
						atr = new byte[dataInLength];
						System.arraycopy(frame, 4, atr, 0, atr.length);
						reader.piccAtrListener.onPiccAtrAvailable(reader, atr);
					}
				}
				
				break;
				
			case 0xA1: // PICC response APDU
				
				if ((reader.piccResponseApduListener != null))
				{
					// Header, type and checksum are not part of the data.
					dataInLength = frame.length - 3 - 1 - 2;
					if (dataInLength > 0)
					{
						dataIn = new byte[dataInLength];
						System.arraycopy(frame, 4, dataIn, 0, dataIn.length);
						reader.piccResponseApduListener.onPiccResponseApduAvailable(
								reader, dataIn);
					}
				}
				
				break;
	
			default:
				
				transceiver.handleResponse(frame);
				
				break;
			
			}
		}
		
	}
	
	final class AuthTask implements Runnable
	{
		
		private AudioJackReader reader;
		private byte[] key;
		private OnAuthCompleteListener listener;

		public AuthTask(AudioJackReader reader, byte[] key, 
				OnAuthCompleteListener listener)
		{
			this.reader = reader;
			this.key = key;
			this.listener = listener;
		}

		@Override
		public final void run()
		{
			int error;
			Random random;
			byte[] randomB;
			byte[] randomA;
			byte[] randomAEnc;
			
			synchronized (reader)
			{
				error = AUTH_ERROR_SUCCESS;
				random = new SecureRandom();
				
				randomB = new byte[16];
				randomA = new byte[16];
				randomAEnc = new byte[16];
				Arrays.fill(reader.sessionKey, (byte)0);
				
				error = requestChallenge(randomB);
				if (error == AUTH_ERROR_SUCCESS)
				{
					random.nextBytes(randomA);
					error = mutualAuthenticate(randomA, randomB, randomAEnc);
					if (error == AUTH_ERROR_SUCCESS)
					{
						if (!Arrays.equals(randomA, randomAEnc))
						{
							error = AUTH_ERROR_FAILURE;
						}
						else
						{
							System.arraycopy(randomA, 0, reader.sessionKey, 0, 
									8);
							System.arraycopy(randomB, 0, reader.sessionKey, 8, 
									8);
						}
					}
				}
				
				if (listener != null)
				{
					listener.onAuthComplete(reader, error);
				}
				else if (reader.authListener != null)
				{
					reader.authListener.onAuthComplete(reader, error);
				}
			}
		}
		
		private int requestChallenge(byte[] challenge)
		{
		    SecretKeySpec secretKeySpec;
		    Cipher cipher;
		    byte[] command;
		    int error;
		    byte[] iv;
		    
		    error = AUTH_ERROR_SUCCESS;
		    command = new byte[] {0x70};
		    
		    reader.authChallengeReceived = false;
            reader.errorReceived = false;
			reader.sendCommand(command);
			synchronized (reader.responseLock)
			{
			    if (!reader.authChallengeReceived && !reader.errorReceived)
			    {
				    try
					{
						reader.responseLock.wait(5000);
					}
					catch (InterruptedException e)
					{
						
					}
			    }
			    if (reader.authChallengeReceived)
			    {
					try
					{
						secretKeySpec = new SecretKeySpec(key, "AES");
						cipher = Cipher.getInstance("AES/CBC/NoPadding");
						iv = new byte[16];
						
						cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, 
								new IvParameterSpec(iv));
						cipher.doFinal(reader.authPayload1, 0, 
								reader.authPayload1.length, challenge, 0);
					}
					catch (GeneralSecurityException e)
					{
						error = AUTH_ERROR_FAILURE;
					}
			    }
			    else if (reader.errorReceived)
			    {
			    	error = AUTH_ERROR_FAILURE;
			    }
			    else
			    {
			    	error = AUTH_ERROR_TIMEOUT;
			    }
			    
			    reader.authChallengeReceived = false;
	            reader.errorReceived = false;
			    
			}
			
			return error;
		}
		
		private int mutualAuthenticate(byte[] plainText, byte[] challenge, 
		        byte[] response)
		{
		    SecretKeySpec secretKeySpec;
		    byte[] iv;
		    Cipher cipher;
		    byte[] command;
		    byte[] cipherText;
		    int error;
		    
		    error = AUTH_ERROR_SUCCESS;
		    cipherText = new byte[32];
			command = new byte[1 + cipherText.length];
			command[0] = 0x71;
			
			System.arraycopy(plainText, 0, cipherText, 0, plainText.length);
			System.arraycopy(challenge, 0, cipherText, plainText.length, challenge.length);
			try
			{
				secretKeySpec = new SecretKeySpec(key, "AES");
				cipher = Cipher.getInstance("AES/CBC/NoPadding");
				iv = new byte[16];
				
				// The reader expects the step 2 payload in decrypted form.
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, 
						new IvParameterSpec(iv));
				cipher.doFinal(cipherText, 0, cipherText.length, command, 1);
			}
			catch (GeneralSecurityException e)
			{
				error = AUTH_ERROR_FAILURE;
			}
			
			if (error == AUTH_ERROR_SUCCESS)
			{
				reader.authResponse2Received = false;
				reader.errorReceived = false;
				reader.sendCommand(command);
				synchronized (reader.responseLock)
				{
				    if (!reader.authResponse2Received && !reader.errorReceived)
				    {
				        try
				        {
				            reader.responseLock.wait(5000);
				        }
				        catch (InterruptedException e)
				        {
						
				        }
				    }
				    
				    if (reader.authResponse2Received)
				    {
						try
						{
							secretKeySpec = new SecretKeySpec(key, "AES");
							cipher = Cipher.getInstance("AES/CBC/NoPadding");
							iv = new byte[16];
							
							cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, 
									new IvParameterSpec(iv));
							cipher.doFinal(reader.authPayload2, 0, 
									reader.authPayload2.length, response, 0);
						}
						catch (GeneralSecurityException e)
						{
							error = AUTH_ERROR_FAILURE;
						}
				    }
				    else if (reader.errorReceived)
				    {
				        error = AUTH_ERROR_FAILURE;
				    }
				    else
				    {
				        error = AUTH_ERROR_TIMEOUT;
				    }
				    
				    reader.authResponse2Received = false;
                    reader.errorReceived = false;
				}
			}
			
			return error;
		}
		
	}
	
	final class RawDataDispatchTask implements Runnable
	{
		
		private AudioJackReader reader;
		private byte[] data;

		public RawDataDispatchTask(AudioJackReader reader, 
				byte[] data)
		{
			this.reader = reader;
			this.data = data;
		}

		@Override
		public final void run()
		{
			if (data == null)
			{
				return;
			}
						
			if (reader.rawDataListener != null)
			{
				reader.rawDataListener.onRawDataAvailable(reader, data);
			}
		}
		
	}

}
