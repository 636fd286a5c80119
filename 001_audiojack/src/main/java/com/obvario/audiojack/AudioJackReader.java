/*
 * Drives a card reader attached to the headset audio jack: commands go out as a tone-encoded
 * serial signal on the left output channel, and replies are decoded from the microphone input.
 * Public command methods build a payload, createFrame wraps it in a header, a big-endian length
 * and a CRC-16, and sendFrame queues it for the transmit thread, which clocks each byte out as a
 * start bit, eight data bits, even parity and stop bits. The receive thread hard-limits and
 * deglitches the microphone samples, decodes them in both polarities, and passes each assembled
 * frame to dispatchFrame. dispatchFrame, on new threads, routes the frame by response code to a
 * listener, to the authentication handshake, or to the slot transport. start must run before any
 * command: while stopped, sendFrame returns false and the card methods throw
 * ReaderNotStartedException.
 */
package com.obvario.audiojack;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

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
 * Three monitors are in play. The reader itself guards running, the audio objects and every card
 * operation. lock guards the authentication reply flags and is also given to SlotTransport.
 * requestQueue is guarded by its own monitor. Listener callbacks run on short-lived threads
 * created per frame, so they can run concurrently and in any order relative to each other.
 */
public class AudioJackReader {

    /**
     * Result codes delivered to OnAuthCompleteListener. Failure covers a 0x82 result frame, a
     * cipher exception or a mismatched challenge. Timeout means 5 s passed with neither a reply
     * nor a failure frame for a handshake step.
     */
    public static final int AUTH_ERROR_SUCCESS = 0x00;
    public static final int AUTH_ERROR_FAILURE = 0x01;
    public static final int AUTH_ERROR_TIMEOUT = 0x02;

    /**
     * Bit flags for piccPowerOn's cardType. They are ORed together and sent as a single command
     * byte, so a combination such as 0x01 | 0x80 = 0x81 still fits.
     */
    public static final int PICC_CARD_TYPE_ISO14443_TYPE_A = 0x01;
    public static final int PICC_CARD_TYPE_ISO14443_TYPE_B = 0x02;
    public static final int PICC_CARD_TYPE_FELICA_212KBPS = 0x04;
    public static final int PICC_CARD_TYPE_FELICA_424KBPS = 0x08;
    public static final int PICC_CARD_TYPE_AUTO_RATS = 0x80;

    /**
     * Actions accepted by power(). Its range check allows exactly 0 to 2, and a cold reset is a
     * power-off, a 10 ms pause and then the warm-reset path.
     */
    public static final int CARD_POWER_DOWN = 0x00;
    public static final int CARD_COLD_RESET = 0x01;
    public static final int CARD_WARM_RESET = 0x02;

    /**
     * PROTOCOL_T0 and PROTOCOL_T1 are bit flags tested with &, and PROTOCOL_TX is their union
     * 0x03, handed to the card state machine at construction. The sign bit of PROTOCOL_DEFAULT
     * only switches setProtocol to PTS mode 0. PROTOCOL_OPTIMAL shares the value 0 with
     * PROTOCOL_UNDEFINED.
     */
    public static final int PROTOCOL_UNDEFINED = 0x00;
    public static final int PROTOCOL_T0 = 0x01;
    public static final int PROTOCOL_T1 = 0x02;
    public static final int PROTOCOL_RAW = 0x10000;
    public static final int PROTOCOL_TX = 0x03;
    public static final int PROTOCOL_DEFAULT = 0x80000000;
    public static final int PROTOCOL_OPTIMAL = 0x00;

    /**
     * Card states are ordered, and code compares them numerically. setProtocol rejects anything
     * below CARD_NEGOTIABLE, and updateCardState promotes only values 0 and 1 to CARD_PRESENT, so
     * any new state must keep this order.
     */
    public static final int CARD_UNKNOWN = 0x00;
    public static final int CARD_ABSENT = 0x01;
    public static final int CARD_PRESENT = 0x02;
    public static final int CARD_SWALLOWED = 0x03;
    public static final int CARD_POWERED = 0x04;
    public static final int CARD_NEGOTIABLE = 0x05;
    public static final int CARD_SPECIFIC = 0x06;

    /**
     * Control codes accepted by control(); any other value raises IllegalArgumentException.
     */
    public static final int IOCTL_CCID_ESCAPE = 3500;
    public static final int IOCTL_CCID_XFR_BLOCK = 3600;

    /**
     * Bit flags for setTrackDataOption and for the 0x95 reply. Each flag maps to one of plaintext
     * bytes 0 to 3, which is set to 'Z' when the flag is on.
     */
    public static final int TRACK_DATA_OPTION_ENCRYPTED_TRACK1 = 0x01;
    public static final int TRACK_DATA_OPTION_ENCRYPTED_TRACK2 = 0x02;
    public static final int TRACK_DATA_OPTION_MASKED_TRACK1 = 0x04;
    public static final int TRACK_DATA_OPTION_MASKED_TRACK2 = 0x08;

    /**
     * Used only to solo the music stream between start and stop.
     */
    private AudioManager audioManager;

    /**
     * Set last in start and cleared last in stop, both under the reader monitor. Command and card
     * methods check it to refuse work while the audio threads are down.
     */
    private boolean running;

    /**
     * Read by the transmit thread on every buffer pass. While it is true, the thread writes
     * silence, resets its serial state and discards queued requests.
     */
    private boolean muted;
    /**
     * False only during the first second of a reset, when the right channel carries a tone instead
     * of zeros. While it is false, the transmit thread also drops queued requests and restarts its
     * frame state.
     */
    private boolean silent = true;

    private AudioRecord audioRecord;
    private AudioTrack audioTrack;

    /**
     * recordBuffer holds the raw, then hard-limited, microphone samples for the receive thread.
     * playBuffer holds interleaved stereo output: even indexes are the left (data) channel and odd
     * indexes are the right (reset tone) channel.
     */
    private short[] recordBuffer;
    private short[] playBuffer;

    private Thread rxThread;
    private Thread txThread;

    /**
     * Outgoing frames. sendFrame offers and the transmit thread polls, both under this queue's own
     * monitor, and each request is fully clocked out before the next one is taken.
     */
    private Queue<CommandRequest> requestQueue = new LinkedList<CommandRequest>();

    /**
     * Handshake monitor. Dispatch threads set a reply or failure flag and call notifyAll, while
     * the authenticating thread waits on it for up to 5 s.
     */
    private Object lock = new Object();
    private boolean firstReplyReady;
    /**
     * Sixteen payload bytes copied from the latest 0x92 frame, valid while firstReplyReady is
     * true.
     */
    private byte[] firstReply = new byte[16];
    private boolean secondReplyReady;
    /**
     * Sixteen payload bytes copied from the latest 0x93 frame, valid while secondReplyReady is
     * true.
     */
    private byte[] secondReply = new byte[16];
    /**
     * Set by every 0x82 result frame longer than 4 bytes, so a result frame ends a pending
     * handshake wait as a failure.
     */
    private boolean failureFlag;

    /**
     * Cleared when authenticate starts. After a successful handshake it holds the first 8 bytes of
     * randomA followed by the first 8 bytes of randomB, and it encrypts the payloads of the
     * configuration setters.
     */
    private byte[] sessionKey = new byte[16];

    /**
     * Carries slot requests for power, setProtocol, transmit, control and updateCardState. It also
     * receives every dispatched frame whose response code has no case in dispatchFrame.
     */
    private SlotTransport commandChannel;

    /**
     * Holds the CARD_* value that power, setProtocol, transmit, reset and updateCardState read and
     * advance.
     */
    private CardStateMachine cardState;

    /**
     * Keeps the card's ATR, the supported and active protocol and the PTS data. power resets it
     * before every action.
     */
    private ProtocolHandler protocolHandler;

    /**
     * Phase offset in radians added to all four transmit waveforms. It is 0 unless the
     * constructor's manufacturer check sets it to pi; since sin(x + pi) = -sin(x), that inverts
     * the output.
     */
    private double phase;

    /**
     * Default listeners stored by the setters. Per-call listeners passed to reset or authenticate
     * take precedence over them, and dispatch threads read these fields without locking.
     */
    private OnResetCompleteListener resetCompleteListener;
    private OnResultAvailableListener resultAvailableListener;
    private OnStatusAvailableListener statusAvailableListener;
    private OnFirmwareVersionAvailableListener firmwareVersionListener;
    private OnTrackDataNotificationListener trackDataNotificationListener;
    private OnTrackDataAvailableListener trackDataAvailableListener;
    private OnRawDataAvailableListener rawDataAvailableListener;
    private OnAuthCompleteListener authCompleteListener;
    private OnCustomIdAvailableListener customIdAvailableListener;
    private OnDeviceIdAvailableListener deviceIdAvailableListener;
    private OnDukptOptionAvailableListener dukptOptionAvailableListener;
    private OnTrackDataOptionAvailableListener trackDataOptionAvailableListener;
    private OnPiccAtrAvailableListener piccAtrAvailableListener;
    private OnPiccResponseApduAvailableListener piccResponseApduAvailableListener;

    /**
     * Creates an unmuted reader.
     */
    public AudioJackReader(AudioManager audioManager) {
        this(audioManager, false);
    }

    /**
     * Throws on a null audio manager before building anything. The slot transport, state machine
     * and protocol handler created here live for the reader's whole lifetime, across any number of
     * start and stop cycles.
     */
    public AudioJackReader(AudioManager audioManager, boolean mute) {
        if (audioManager == null) {
            throw new IllegalArgumentException("The audio manager is null.");
        }

        // SlotTransport gets this reader and the same lock object that dispatchFrame signals for
        // handshake replies.
        this.commandChannel = new SlotTransport(this, lock);
        // Starts in CARD_UNKNOWN with both T=0 and T=1 offered; the remaining numeric arguments
        // are fixed initial parameters for the state machine.
        this.cardState = new CardStateMachine(
                PROTOCOL_TX, CARD_UNKNOWN, 4800, 4800, 12903, 600000, 0xFE);
        this.protocolHandler = new ProtocolHandler(cardState);

        this.audioManager = audioManager;
        this.muted = mute;

        // The manufacturer string is compared case-insensitively; a match shifts every transmit
        // waveform by pi.
        if (Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
            this.phase = Math.PI; // Set initial phase for the HTC device
        }
    }

    public boolean isMute() {
        return muted;
    }

    /**
     * Takes effect on the transmit thread's next buffer pass, where muting also discards every
     * queued request.
     */
    public void setMute(boolean mute) {
        muted = mute;
    }

    /**
     * Each setter only stores its listener. Passing null disables that callback, because each
     * dispatch point checks for null before calling.
     */
    public void setOnResetCompleteListener(OnResetCompleteListener listener) {
        resetCompleteListener = listener;
    }

    public void setOnResultAvailableListener(OnResultAvailableListener listener) {
        resultAvailableListener = listener;
    }

    public void setOnStatusAvailableListener(OnStatusAvailableListener listener) {
        statusAvailableListener = listener;
    }

    public void setOnFirmwareVersionAvailableListener(OnFirmwareVersionAvailableListener listener) {
        firmwareVersionListener = listener;
    }

    public void setOnTrackDataNotificationListener(OnTrackDataNotificationListener listener) {
        trackDataNotificationListener = listener;
    }

    public void setOnTrackDataAvailableListener(OnTrackDataAvailableListener listener) {
        trackDataAvailableListener = listener;
    }

    /**
     * The raw listener sees every assembled frame, including frames that fail the CRC check.
     */
    public void setOnRawDataAvailableListener(OnRawDataAvailableListener listener) {
        rawDataAvailableListener = listener;
    }

    public void setOnAuthCompleteListener(OnAuthCompleteListener listener) {
        authCompleteListener = listener;
    }

    public void setOnCustomIdAvailableListener(OnCustomIdAvailableListener listener) {
        customIdAvailableListener = listener;
    }

    public void setOnDeviceIdAvailableListener(OnDeviceIdAvailableListener listener) {
        deviceIdAvailableListener = listener;
    }

    public void setOnDukptOptionAvailableListener(OnDukptOptionAvailableListener listener) {
        dukptOptionAvailableListener = listener;
    }

    public void setOnTrackDataOptionAvailableListener(OnTrackDataOptionAvailableListener listener) {
        trackDataOptionAvailableListener = listener;
    }

    public void setOnPiccAtrAvailableListener(OnPiccAtrAvailableListener listener) {
        piccAtrAvailableListener = listener;
    }

    public void setOnPiccResponseApduAvailableListener(OnPiccResponseApduAvailableListener listener) {
        piccResponseApduAvailableListener = listener;
    }

    /**
     * Does nothing if already running. Otherwise it builds the recorder, the player, their buffers
     * and both threads, solos the music stream, and starts audio before the threads. running is
     * set last and inside the monitor, so no command sees a half-started reader.
     */
    public void start() {
        synchronized (this) {
            if (running) {
                return;
            }

            // The record length is twice the platform minimum, which getMinBufferSize counts in
            // bytes but which is used below as a count of shorts.
            int recSampleRate = 44100;
            int recChannelConfig = AudioFormat.CHANNEL_IN_MONO;
            int recAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int audioRecordBufferSize = AudioRecord.getMinBufferSize(
                    recSampleRate, recChannelConfig, recAudioFormat) << 1;

            // Output is 16-bit stereo at the same 44100 Hz. With 16 samples per bit, the serial
            // rate is 44100 / 16 = 2756.25 bit/s.
            int playSampleRate = 44100;
            int playChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            int playAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int audioTrackBufferSize = AudioTrack.getMinBufferSize(
                    playSampleRate, playChannelConfig, playAudioFormat);

            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC, recSampleRate, recChannelConfig, recAudioFormat,
                    audioRecordBufferSize);

            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC, playSampleRate, playChannelConfig, playAudioFormat,
                    audioTrackBufferSize, AudioTrack.MODE_STREAM);

            // Both buffers are sized from the byte counts above and reused on every read and write
            // until stop drops them.
            recordBuffer = new short[audioRecordBufferSize];
            playBuffer = new short[audioTrackBufferSize];

            // Runs until stop interrupts it, doing one blocking read per pass.
            rxThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // valid[k] says whether polarity k is still decoded: index 0 takes samples as
                    // read and index 1 takes them inverted. Once one polarity yields a CRC-valid
                    // frame while the other is still enabled, the other is switched off for the
                    // rest of this thread's life.
                    boolean[] valid = {true, true};

                    BitDecoder[] bitDecoders = {new BitDecoder(), new BitDecoder()};

                    FrameAssembler[] frameAssemblers = {
                            new FrameAssembler(), new FrameAssembler()};

                    while (!rxThread.isInterrupted()) {
                        // readSize can be smaller than the buffer, and only the first readSize
                        // samples are processed. A negative error return makes every loop below
                        // run zero times.
                        int readSize = audioRecord.read(recordBuffer, 0, recordBuffer.length);
                        // Each still-enabled assembler is reset at the start of every read.
                        if (valid[0]) {
                            frameAssemblers[0].reset();
                        }
                        if (valid[1]) {
                            frameAssemblers[1].reset();
                        }
                        // Hard-limits each sample to one of the two rails, with zero counted as
                        // high. After this, the glitch filters and the bit mapping compare only
                        // two levels.
                        for (int i = 0; i < readSize; i++) {
                            if (recordBuffer[i] < 0) {
                                recordBuffer[i] = Short.MIN_VALUE;
                            } else {
                                recordBuffer[i] = Short.MAX_VALUE;
                            }
                        }
                        // Remove single-sample glitches
                        for (int i = 1; i < readSize - 1; i++) {
                            // Example: low, high, low becomes low, low, low, and a lone low
                            // between two highs is raised the same way. The scan works left to
                            // right in place, so a corrected sample takes part in the next
                            // comparison.
                            if (recordBuffer[i - 1] <= Short.MIN_VALUE &&
                                    recordBuffer[i] >= Short.MAX_VALUE &&
                                    recordBuffer[i + 1] <= Short.MIN_VALUE) {
                                recordBuffer[i] = Short.MIN_VALUE;
                            } else if (recordBuffer[i - 1] >= Short.MAX_VALUE &&
                                    recordBuffer[i] <= Short.MIN_VALUE &&
                                    recordBuffer[i + 1] >= Short.MAX_VALUE) {
                                recordBuffer[i] = Short.MAX_VALUE;
                            }
                        }
                        // Remove two-sample glitches
                        for (int i = 1; i < readSize - 2; i++) {
                            // Flattens a pair of highs between lows, or a pair of lows between
                            // highs; for example low, high, high, low becomes four lows. This pass
                            // runs after the single-sample pass.
                            if (recordBuffer[i - 1] <= Short.MIN_VALUE &&
                                    recordBuffer[i] >= Short.MAX_VALUE &&
                                    recordBuffer[i + 1] >= Short.MAX_VALUE &&
                                    recordBuffer[i + 2] <= Short.MIN_VALUE) {
                                recordBuffer[i] = Short.MIN_VALUE;
                                recordBuffer[i + 1] = Short.MIN_VALUE;
                            } else if (recordBuffer[i - 1] >= Short.MAX_VALUE &&
                                    recordBuffer[i] <= Short.MIN_VALUE &&
                                    recordBuffer[i + 1] <= Short.MIN_VALUE &&
                                    recordBuffer[i + 2] >= Short.MAX_VALUE) {
                                recordBuffer[i] = Short.MAX_VALUE;
                                recordBuffer[i + 1] = Short.MAX_VALUE;
                            }
                        }
                        // Decode with both polarities until one yields a valid frame
                        for (int i = 0; i < readSize; i++) {
                            // Checking for an interrupt on every sample lets stop end a long
                            // buffer early.
                            if (rxThread.isInterrupted()) {
                                break;
                            }
                            // Maps the limited sample to a bit, negative to 0 and everything else
                            // to 1. Decoder 1 receives the complement.
                            int bitVal = recordBuffer[i];
                            if (bitVal < 0) {
                                bitVal = 0;
                            } else {
                                bitVal = 1;
                            }
                            // A completed frame is dispatched whether or not its CRC holds,
                            // because dispatchFrame rechecks it. Only a CRC-valid frame from this
                            // polarity, while the other is still enabled, turns the other polarity
                            // off.
                            if (valid[0]) {
                                Integer data = bitDecoders[0].decode(bitVal);
                                if (data != null) {
                                    byte[] frame = frameAssemblers[0].append(data);
                                    if (frame != null) {
                                        if (valid[1] &&
                                                verifyData(frame)) {
                                            valid[1] = false;
                                        }
                                        dispatchFrame(frame);
                                    }
                                }
                            }
                            // Mirror of the branch above for the inverted polarity. Because both
                            // branches test their valid flag per sample, only one decoder does any
                            // work after lock-in.
                            if (valid[1]) {
                                Integer data = bitDecoders[1].decode(bitVal ^ 1);
                                if (data != null) {
                                    byte[] frame = frameAssemblers[1].append(data);
                                    if (frame != null) {
                                        if (valid[0] &&
                                                verifyData(frame)) {
                                            valid[0] = false;
                                        }
                                        dispatchFrame(frame);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // Produces one full playBuffer per pass and then blocks in audioTrack.write, which
            // paces the loop at the output sample rate.
            txThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Four 16-sample waveforms, each lasting exactly one bit time. The full cycles
                    // step by pi/8, so 16 samples span 2pi; the half cycles step by pi/16 and span
                    // pi. Each 0 waveform is the negative of the matching 1 waveform.
                    short[] zeroFullCycle = new short[16];
                    short[] oneFullCycle = new short[16];
                    short[] zeroHalfCycle = new short[16];
                    short[] oneHalfCycle = new short[16];
                    short[] waveBuffer = null;

                    for (int i = 0; i < zeroFullCycle.length; i++) {
                        zeroFullCycle[i] = (short) (-Short.MAX_VALUE * Math.sin(
                                phase + Math.PI / 8 * (i + 1)));
                        oneFullCycle[i] = (short) (Short.MAX_VALUE * Math.sin(
                                phase + Math.PI / 8 * (i + 1)));
                        zeroHalfCycle[i] = (short) (Short.MAX_VALUE * Math.sin(
                                phase + Math.PI / 16 * (i + 1)));
                        oneHalfCycle[i] = (short) (-Short.MAX_VALUE * Math.sin(
                                phase + Math.PI / 16 * (i + 1)));
                    }

                    // Serial encoder state kept across buffer passes. bitIndex counts the bits
                    // already emitted for the current byte (0 start, 1–8 data, 9 parity, 10–14
                    // stop). sampleIndex is the position inside the current waveform, previousBit
                    // selects a full or half cycle, and currentParity sums the data ones.
                    int uartByte = 0;
                    int bitIndex = 0;
                    int sampleIndex = 0;
                    int previousBit = 1;
                    int currentParity = 0;
                    int uartBitInt = 0;
                    BitState uartBitState = BitState.STARTBIT;
                    // request, frame, byteCount and frameIndex track the queued frame being sent;
                    // request is null between frames.
                    CommandRequest request = null;
                    byte[] frame = null;
                    int byteCount = 0;
                    int frameIndex = 0;
                    // Phase of the right-channel reset tone, kept across passes so the tone stays
                    // continuous from one buffer to the next.
                    double carrierPhase = 0;

                    while (!txThread.isInterrupted()) {
                        // While muted, the output is silence and the encoder state is reset, which
                        // drops any partly sent frame and every queued request.
                        if (muted) {
                            Arrays.fill(playBuffer, (short) 0);
                            bitIndex = 0;
                            sampleIndex = 0;
                            previousBit = 1;
                            currentParity = 0;
                            uartBitInt = 0;
                            uartBitState = BitState.STARTBIT;
                            request = null;
                            frame = null;
                            byteCount = 0;
                            frameIndex = 0;
                            synchronized (requestQueue) {
                                if (requestQueue.size() > 0) {
                                    requestQueue.clear();
                                }
                            }
                            audioTrack.write(playBuffer, 0, playBuffer.length);
                            continue;
                        }
                        // The right channel carries the reset signal
                        if (silent) {
                            // In the silent case only the right channel is zeroed; the serial loop
                            // below still fills the left channel.
                            for (int i = 1; i < playBuffer.length; i += 2) {
                                if (txThread.isInterrupted()) {
                                    break;
                                }
                                playBuffer[i] = 0;
                            }
                        } else {
                            // During a reset, the right channel carries a sine whose phase
                            // advances by a fixed step per sample and wraps at 2pi. The frame
                            // state and the queue are cleared on every such pass, but the
                            // left-channel loop below still runs from the current bit state.
                            for (int i = 1; i < playBuffer.length; i += 2) {
                                if (txThread.isInterrupted()) {
                                    break;
                                }
                                playBuffer[i] = (short) (Short.MAX_VALUE * Math.sin(carrierPhase));
                                carrierPhase += 3.641592653589793;
                                if (carrierPhase > 2 * Math.PI) {
                                    carrierPhase -= 2 * Math.PI;
                                }
                            }
                            bitIndex = 0;
                            sampleIndex = 0;
                            previousBit = 1;
                            currentParity = 0;
                            uartBitInt = 0;
                            uartBitState = BitState.STARTBIT;
                            request = null;
                            frame = null;
                            byteCount = 0;
                            frameIndex = 0;
                            synchronized (requestQueue) {
                                if (requestQueue.size() > 0) {
                                    requestQueue.clear();
                                }
                            }
                        }
                        // Each byte is sent as start bit, 8 data bits, parity bit and stop bits
                        for (int i = 0; i < playBuffer.length; i += 2) {
                            if (txThread.isInterrupted()) {
                                break;
                            }
                            // The current bit's waveform has fully played, so the next bit is
                            // chosen here.
                            if (sampleIndex >= zeroFullCycle.length) {

                                // All 15 bit times of a byte (1 start, 8 data, 1 parity, 5 stop)
                                // are done, so a new byte may begin. Otherwise the next bit of the
                                // current byte follows.
                                if (bitIndex >= 15) {
                                    boolean nextByte = false;
                                    // A new request is taken only between frames, and the queue is
                                    // polled under its monitor because sendFrame may add to it at
                                    // the same time.
                                    if (request == null) {
                                        synchronized (requestQueue) {
                                            if (requestQueue.size() > 0) {
                                                request = requestQueue.poll();
                                            } else {
                                                request = null;
                                            }
                                        }
                                        if (request != null) {
                                            frame = request.getData();
                                            byteCount = frame.length;
                                            frameIndex = 0;
                                        }
                                    }
                                    // One byte is loaded per 15-bit slot. A zero-length frame is
                                    // dropped at once because byteCount starts at 0. The request
                                    // is released as soon as its last byte is loaded, so the next
                                    // frame can start right after that byte.
                                    if (request != null) {
                                        if (byteCount > 0) {
                                            uartByte = frame[frameIndex++] & 0xFF;
                                            byteCount--;
                                            nextByte = true;
                                        }
                                        if (byteCount == 0) {
                                            request = null;
                                            frame = null;
                                        }
                                    }
                                    // With nothing to send, the state stays NEXTBIT while bitIndex
                                    // keeps climbing past 15. Every further bit is therefore a 1,
                                    // so the idle line repeats the stop-bit level.
                                    if (nextByte) {
                                        uartBitState = BitState.STARTBIT;
                                    } else {
                                        uartBitState = BitState.NEXTBIT;
                                    }
                                } else {
                                    uartBitState = BitState.NEXTBIT;
                                }
                            }
                            // STARTBIT latches the byte and clears the bit counter and parity,
                            // then falls into NEXTBIT to emit the start bit at once.
                            switch (uartBitState) {
                                case STARTBIT:
                                    uartBitInt = uartByte;
                                    bitIndex = 0;
                                    currentParity = 0;
                                    uartBitState = BitState.NEXTBIT;
                                    // falls through
                                case NEXTBIT:
                                    int currentBit;
                                    // Data bits go out least significant first. Example: 0x23 has
                                    // ones at bitIndex 1, 2 and 6, so currentParity reaches 3 and
                                    // the parity bit is 1, which makes the total count of ones
                                    // even.
                                    if (bitIndex == 0) {
                                        currentBit = 0;
                                    } else if (bitIndex == 8 + 1) {
                                        currentBit = currentParity & 1;
                                    } else if (bitIndex >= 8 + 2) {
                                        currentBit = 1;
                                    } else {
                                        currentBit = (uartBitInt >> (bitIndex - 1)) & 1;
                                        currentParity += currentBit;
                                    }
                                    // A repeated bit is sent as a full sine cycle and a changed
                                    // bit as a half cycle. For example, the start bit after idle
                                    // 1s uses zeroHalfCycle, and a following 0 data bit uses
                                    // zeroFullCycle.
                                    if (currentBit == previousBit) {
                                        if (currentBit == 0) {
                                            waveBuffer = zeroFullCycle;
                                        } else {
                                            waveBuffer = oneFullCycle;
                                        }
                                    } else {
                                        if (currentBit == 0) {
                                            waveBuffer = zeroHalfCycle;
                                        } else {
                                            waveBuffer = oneHalfCycle;
                                        }
                                    }
                                    // SAMEBIT means keep playing waveBuffer until its 16 samples
                                    // run out; the default branch does nothing for it.
                                    previousBit = currentBit;
                                    bitIndex++;
                                    uartBitState = BitState.SAMEBIT;
                                    sampleIndex = 0;
                                    break;
                                default:
                                    break;
                            }

                            // Writes one left-channel sample. The post-increment taking
                            // sampleIndex to 16 is what triggers the next-bit decision at the top
                            // of the loop.
                            playBuffer[i] = waveBuffer[sampleIndex++ % waveBuffer.length];
                        }

                        // A blocking write that returns once the buffer is accepted, which sets
                        // the encoder's pace.
                        audioTrack.write(playBuffer, 0, playBuffer.length);
                    }
                }
            });

            // Makes the music stream the only audible one while the reader runs; stop turns solo
            // off again.
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);

            // Audio is started before the threads because each thread reads or writes on its very
            // first pass.
            audioRecord.startRecording();
            audioTrack.play();

            rxThread.start();
            txThread.start();

            running = true;
        }
    }

    /**
     * Does nothing when not running. Otherwise it interrupts and joins the transmit thread, then
     * the receive thread, and only then stops and releases the audio objects those threads use.
     * Interruptions of the join itself are ignored.
     */
    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }

            txThread.interrupt();
            try {
                txThread.join();
            } catch (InterruptedException e) {
            }
            txThread = null;

            rxThread.interrupt();
            try {
                rxThread.join();
            } catch (InterruptedException e) {
            }
            rxThread = null;

            audioTrack.stop();
            audioRecord.stop();

            // Buffers and audio objects are nulled so that the next start rebuilds them from
            // scratch.
            playBuffer = null;
            recordBuffer = null;

            audioTrack.release();
            audioTrack = null;
            audioRecord.release();
            audioRecord = null;

            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);

            running = false;
        }
    }

    /**
     * Reports through the listener set by setOnResetCompleteListener.
     */
    public void reset() {
        reset(null);
    }

    /**
     * Marks the card state unknown at once, then starts a thread that holds the reader monitor for
     * about two seconds: one second of tone on the right channel, then one of silence. Commands,
     * card operations and stop block for that time, and the transmit thread discards queued frames
     * while the tone plays. If the reader is not running, the thread does nothing and no callback
     * fires.
     */
    public void reset(final OnResetCompleteListener listener) {
        synchronized (this) {
            cardState.setState(CARD_UNKNOWN);
        }

        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (AudioJackReader.this) {
                    if (!running) {
                        return;
                    }

                    // Interrupted sleeps are swallowed, so either phase may end early without any
                    // other effect.
                    silent = false;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    silent = true;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    if (listener != null) {
                        listener.onResetComplete(AudioJackReader.this);
                    } else if (resetCompleteListener != null) {
                        resetCompleteListener.onResetComplete(AudioJackReader.this);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Single-byte commands. Each returns whether the framed request was queued, not whether the
     * reader replied; replies arrive through the listeners.
     */
    public boolean sleep() {
        return sendCommand(new byte[]{0x63});
    }

    public boolean getFirmwareVersion() {
        return sendCommand(new byte[]{0x6F});
    }

    public boolean getStatus() {
        return sendCommand(new byte[]{0x6E});
    }

    /**
     * The timeout is truncated to one byte, so larger values wrap; for example, 300 is sent as 44.
     */
    public boolean setSleepTimeout(int timeout) {
        return sendCommand(new byte[]{0x6C, (byte) timeout});
    }

    /**
     * Reports through the default auth listener.
     */
    public void authenticate(byte[] masterKey) {
        authenticate(masterKey, null);
    }

    /**
     * Validates the key, then runs a two-step handshake on a new thread that holds the reader
     * monitor. Step one sends 0x70 and decrypts the 16-byte 0x92 reply with the master key into
     * randomB. Step two sends randomA and randomB processed with the master key and expects a 0x93
     * reply that decrypts back to randomA. Nothing is reported if the reader is not running.
     */
    public void authenticate(final byte[] masterKey, final OnAuthCompleteListener listener) {
        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }
        if (masterKey.length != 16) {
            throw new IllegalArgumentException(
                    "The master key length is not equal to 16 bytes.");
        }

        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (AudioJackReader.this) {

                    if (!running) {
                        return;
                    }

                    int error;
                    final byte[] randomA = new byte[16];
                    final byte[] randomB = new byte[16];
                    final byte[] randomAEnc = new byte[16];

                    // Clearing first means a failed handshake leaves no key from an earlier
                    // session behind.
                    Arrays.fill(sessionKey, (byte) 0);

                    // The reply waits below cannot deadlock on the reader monitor held here,
                    // because dispatch threads signal through lock only.
                    error = sendAuthCommandAndWait(randomB, masterKey);
                    if (error == AUTH_ERROR_SUCCESS) {
                        Random random = new SecureRandom();
                        random.nextBytes(randomA);
                        error = authenticateSession(randomA, randomB, randomAEnc, masterKey);
                        if (error == AUTH_ERROR_SUCCESS) {
                            // Success requires the 0x93 reply to decrypt to exactly the 16 random
                            // bytes sent. Any difference is reported as failure, and the session
                            // key stays cleared.
                            if (!Arrays.equals(randomA, randomAEnc)) {
                                error = AUTH_ERROR_FAILURE;
                            } else {
                                // Session key = randomA[0..7] followed by randomB[0..7].
                                System.arraycopy(randomA, 0, sessionKey, 0, 8);
                                System.arraycopy(randomB, 0, sessionKey, 8, 8);
                            }
                        }
                    }

                    if (listener != null) {
                        listener.onAuthComplete(AudioJackReader.this, error);
                    } else if (authCompleteListener != null) {
                        authCompleteListener.onAuthComplete(AudioJackReader.this, error);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * The 10-byte ID comes back through a 0x90 frame.
     */
    public boolean getCustomId() {
        return sendCommand(new byte[]{0x6B});
    }

    /**
     * Builds a 16-byte block from the 10-byte ID, its CRC-16 big-endian in bytes 10 and 11, and
     * four zero bytes. The block is encrypted under the session key and prefixed with 0x74, giving
     * 17 bytes before framing. A cipher exception makes the method return false without sending
     * anything.
     */
    public boolean setCustomId(byte[] customId) {
        if (customId == null) {
            throw new IllegalArgumentException("The custom ID is null.");
        }
        if (customId.length != 10) {
            throw new IllegalArgumentException(
                    "The custom ID length is not equal to 10 bytes.");
        }

        boolean result = false;
        byte[] customIdPlain = new byte[16];
        byte[] customIdEnc = new byte[16 + 1];

        System.arraycopy(customId, 0, customIdPlain, 0, customId.length);
        CRC16 crc16 = new CRC16();
        crc16.update(customId, 0, customId.length);
        long crc = crc16.getValue();
        customIdPlain[customId.length] = (byte) ((crc >> 8) & 0xFF);
        customIdPlain[customId.length + 1] = (byte) (crc & 0xFF);

        try {
            encryptAes(sessionKey, customIdPlain, 0, 16, customIdEnc, 1);
            customIdEnc[0] = 0x74;
            result = sendCommand(customIdEnc);
        } catch (GeneralSecurityException e) {
        }

        return result;
    }

    /**
     * The 8-byte ID comes back through a 0x94 frame.
     */
    public boolean getDeviceId() {
        return sendCommand(new byte[]{0x77});
    }

    /**
     * The plaintext is 32 bytes: the new key, then 16 zero bytes encrypted under that new key.
     * Both blocks are then encrypted in one CBC run under the session key and sent after 0x72, 33
     * bytes in all.
     */
    public boolean setMasterKey(byte[] masterKey) {
        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }
        if (masterKey.length != 16) {
            throw new IllegalArgumentException(
                    "The master key length is not equal to 16 bytes.");
        }

        boolean result = false;
        byte[] masterKeyPlain = new byte[16];
        byte[] masterKeyPlainEnc = new byte[32];
        byte[] masterKeyEnc = new byte[32 + 1];

        // The copy fills the first half of masterKeyPlainEnc; the first encryption below writes
        // the second half at offset 16.
        System.arraycopy(masterKey, 0, masterKeyPlainEnc, 0, masterKey.length);

        try {
            encryptAes(masterKey, masterKeyPlain, 0, 16, masterKeyPlainEnc, 16);
            encryptAes(sessionKey, masterKeyPlainEnc, 0, 32, masterKeyEnc, 1);
            masterKeyEnc[0] = 0x72;
            result = sendCommand(masterKeyEnc);
        } catch (GeneralSecurityException e) {
        }

        return result;
    }

    /**
     * Same layout as setMasterKey with command 0x73: the new AES key, then 16 zeros encrypted
     * under it, all encrypted under the session key.
     */
    public boolean setAesKey(byte[] aesKey) {
        if (aesKey == null) {
            throw new IllegalArgumentException("The AES key is null.");
        }
        if (aesKey.length != 16) {
            throw new IllegalArgumentException(
                    "The AES key length is not equal to 16 bytes.");
        }

        boolean result = false;
        byte[] aesKeyPlain = new byte[16];
        byte[] aesKeyPlainEnc = new byte[32];
        byte[] aesKeyEnc = new byte[32 + 1];

        System.arraycopy(aesKey, 0, aesKeyPlainEnc, 0, aesKey.length);

        try {
            encryptAes(aesKey, aesKeyPlain, 0, 16, aesKeyPlainEnc, 16);
            encryptAes(sessionKey, aesKeyPlainEnc, 0, 32, aesKeyEnc, 1);
            aesKeyEnc[0] = 0x73;
            result = sendCommand(aesKeyEnc);
        } catch (GeneralSecurityException e) {
        }

        return result;
    }

    /**
     * The flag comes back through a 0x91 frame.
     */
    public boolean getDukptOption() {
        return sendCommand(new byte[]{0x6A});
    }

    /**
     * Picks one of two fixed 16-byte blocks by the flag, encrypts it under the session key and
     * sends it after 0x75; a cipher exception returns false.
     */
    public boolean setDukptOption(boolean enabled) {
        boolean result = false;
        final byte[] dukptOptionValue1 = new byte[16];
        dukptOptionValue1[1] = 0x31;
        dukptOptionValue1[2] = 0x24;
        dukptOptionValue1[3] = 0x10;
        dukptOptionValue1[4] = (byte) 0xF4;
        dukptOptionValue1[5] = 0x59;
        dukptOptionValue1[6] = (byte) 0xA6;
        dukptOptionValue1[7] = 0x7E;
        final byte[] dukptOptionValue2 = new byte[16];
        dukptOptionValue2[0] = 0x7E;
        dukptOptionValue2[1] = (byte) 0xA6;
        dukptOptionValue2[2] = 0x59;
        dukptOptionValue2[3] = (byte) 0xF4;
        dukptOptionValue2[4] = 0x10;
        dukptOptionValue2[5] = 0x24;
        dukptOptionValue2[6] = 0x31;
        byte[] dukpt = enabled ? dukptOptionValue1 : dukptOptionValue2;
        byte[] dukptEnc = new byte[16 + 1];

        try {
            encryptAes(sessionKey, dukpt, 0, 16, dukptEnc, 1);
            dukptEnc[0] = 0x75;
            result = sendCommand(dukptEnc);
        } catch (GeneralSecurityException e) {
        }

        return result;
    }

    /**
     * Requires a 10-byte IKSN and a 16-byte IPEK. It builds 48 plaintext bytes: the IKSN with its
     * big-endian CRC-16 and 4 zeros, then the IPEK, then 16 zeros encrypted under the IPEK.
     */
    public boolean initializeDukpt(byte[] iksn, byte[] ipek) {
        if (iksn == null) {
            throw new IllegalArgumentException("The IKSN is null.");
        }
        if (iksn.length != 10) {
            throw new IllegalArgumentException(
                    "The IKSN length is not equal to 10 bytes.");
        }
        if (ipek == null) {
            throw new IllegalArgumentException("The IPEK is null.");
        }
        if (ipek.length != 16) {
            throw new IllegalArgumentException(
                    "The IPEK length is not equal to 16 bytes.");
        }

        boolean result = false;
        byte[] nullPlain = new byte[16];
        byte[] dukptPlainEnc = new byte[16 * 3];
        byte[] dukptEnc = new byte[16 * 3 + 1];

        System.arraycopy(iksn, 0, dukptPlainEnc, 0, iksn.length);
        CRC16 crc16 = new CRC16();
        crc16.update(iksn, 0, iksn.length);
        long crc = crc16.getValue();
        dukptPlainEnc[iksn.length] = (byte) ((crc >> 8) & 0xFF);
        dukptPlainEnc[iksn.length + 1] = (byte) (crc & 0xFF);
        System.arraycopy(ipek, 0, dukptPlainEnc, 16, ipek.length);

        try {
            // The session-key encryption is split into two calls: bytes 0–15 go to output 1–16,
            // and bytes 16–47 go to output 17–48. Each call starts a new CBC chain from the zero
            // IV, so the second part is not chained to the first. The finished command is 49
            // bytes.
            encryptAes(ipek, nullPlain, 0, 16, dukptPlainEnc, 16 * 2);
            encryptAes(sessionKey, dukptPlainEnc, 0, 16, dukptEnc, 1);
            encryptAes(sessionKey, dukptPlainEnc, 16, 16 * 2, dukptEnc, 16 + 1);
            dukptEnc[0] = 0x76;
            result = sendCommand(dukptEnc);
        } catch (GeneralSecurityException e) {
        }

        return result;
    }

    /**
     * The current flags come back through a 0x95 frame.
     */
    public boolean getTrackDataOption() {
        return sendCommand(new byte[]{(byte) 0xFC});
    }

    /**
     * Example: option 0x05 (encrypted track 1 plus masked track 1) sets bytes 0 and 2 to 'Z' and
     * leaves bytes 1 and 3 zero. Bytes 4–7 are fixed and bytes 8–15 are zero. The block is
     * encrypted under the session key and sent after 0xFB.
     */
    public boolean setTrackDataOption(int option) {
        boolean result = false;
        byte[] data = new byte[16];
        byte[] dataEnc = new byte[16 + 1];
        if ((option & TRACK_DATA_OPTION_ENCRYPTED_TRACK1) != 0) {
            data[0] = 'Z';
        }
        if ((option & TRACK_DATA_OPTION_ENCRYPTED_TRACK2) != 0) {
            data[1] = 'Z';
        }
        if ((option & TRACK_DATA_OPTION_MASKED_TRACK1) != 0) {
            data[2] = 'Z';
        }
        if ((option & TRACK_DATA_OPTION_MASKED_TRACK2) != 0) {
            data[3] = 'Z';
        }
        data[4] = (byte) 0xF4;
        data[5] = (byte) 0x86;
        data[6] = 0x3B;
        data[7] = (byte) 0x87;
        try {
            encryptAes(sessionKey, data, 0, 16, dataEnc, 1);
            dataEnc[0] = (byte) 0xFB;
            result = sendCommand(dataEnc);
        } catch (GeneralSecurityException e) {
        }

        return result;
    }

    /**
     * Sends 0x80, the timeout and the card type, each truncated to one byte; the ATR comes back
     * through a 0xA0 frame.
     */
    public boolean piccPowerOn(int timeout, int cardType) {
        return sendCommand(new byte[]{(byte) 0x80, (byte) timeout,
                (byte) cardType});
    }

    /**
     * Sends the whole array as the APDU.
     */
    public boolean piccTransmit(int timeout, byte[] commandApdu) {
        return piccTransmit(timeout, commandApdu, 0, commandApdu.length);
    }

    /**
     * Validates the slice, then sends 0x81, the timeout byte and byteCount APDU bytes; the
     * response arrives through a 0xA1 frame. Example: offset 2 and byteCount 5 on a 10-byte array
     * copy bytes 2–6 into a 7-byte command.
     */
    public boolean piccTransmit(int timeout, byte[] commandApdu,
                                int offset, int byteCount) {
        if (commandApdu == null) {
            throw new IllegalArgumentException("The command APDU is null.");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("The offset is less than zero.");
        }
        if (byteCount <= 0) {
            throw new IllegalArgumentException(
                    "The number of bytes is less than or equal to zero.");
        }
        if ((offset + byteCount) > commandApdu.length) {
            throw new IllegalArgumentException(
                    "The command APDU length is too short.");
        }

        byte[] data = new byte[2 + byteCount];
        data[0] = (byte) 0x81;
        data[1] = (byte) timeout;
        System.arraycopy(commandApdu, offset, data, 2, byteCount);

        return sendCommand(data);
    }

    /**
     * Sends the single byte 0x82.
     */
    public boolean piccPowerOff() {
        return sendCommand(new byte[]{(byte) 0x82});
    }

    /**
     * Requires exactly 19 bytes, which are sent after 0x83 as a 20-byte command.
     */
    public boolean setPiccRfConfig(byte[] rfConfig) {
        if (rfConfig == null) {
            throw new IllegalArgumentException("The RF configuration is null.");
        }
        if (rfConfig.length != 19) {
            throw new IllegalArgumentException(
                    "The RF configuration length is not equal to 19.");
        }

        byte[] data = new byte[1 + rfConfig.length];
        data[0] = (byte) 0x83;
        System.arraycopy(rfConfig, 0, data, 1, rfConfig.length);

        return sendCommand(data);
    }

    /**
     * Synchronous card power control through the slot transport, run under the reader monitor.
     * Returns a copy of the ATR for cold and warm resets, or null for power-down or an empty ATR.
     * Only slot 0 is accepted.
     */
    public byte[] power(int slotNum, int action, int timeoutSeconds)
            throws ReaderNotStartedException, RequestQueueFullException,
            CommunicationTimeoutException, CommunicationErrorException,
            RemovedCardException, UnresponsiveCardException,
            UnsupportedCardException {

        byte[] atr = null;

        if (slotNum != 0x00) {
            throw new IllegalArgumentException("The slot number ("
                    + slotNum + ") is invalid.");
        }
        if (action < AudioJackReader.CARD_POWER_DOWN ||
                action > AudioJackReader.CARD_WARM_RESET) {
            throw new IllegalArgumentException("The action ("
                    + action + ") is invalid.");
        }
        if (timeoutSeconds < 0) {
            throw new IllegalArgumentException("The timeout ("
                    + timeoutSeconds + ") is less than zero.");
        }

        synchronized (this) {
            if (!running) {
                throw new ReaderNotStartedException(
                        "The reader is not started.");
            }

            // Protocol state from any earlier card is cleared before every action, power-down
            // included.
            protocolHandler.reset();

            try {
                switch (action) {
                    case AudioJackReader.CARD_POWER_DOWN:
                        // Any status other than 2 counts as a card present, even though it has
                        // just been powered off.
                        int cardStatus = commandChannel.powerOff(slotNum, timeoutSeconds);
                        // Slot status 2 means that no card is present
                        if (cardStatus == 0x02) {
                            cardState.setState(AudioJackReader.CARD_ABSENT);
                        } else {
                            cardState.setState(AudioJackReader.CARD_PRESENT);
                        }
                        break;
                    case AudioJackReader.CARD_COLD_RESET:
                        // The power-off status is ignored on this path, but its exceptions still
                        // propagate.
                        commandChannel.powerOff(slotNum, timeoutSeconds);
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                        // falls through
                    case AudioJackReader.CARD_WARM_RESET:
                        // The ATR is stored in the protocol handler and updateParameters runs. If
                        // the state machine then reports CARD_SPECIFIC, the parameters are sent to
                        // the slot right away.
                        byte[] cardAtr = commandChannel.powerOnCard(
                                slotNum, 0, timeoutSeconds);
                        protocolHandler.setAtr(cardAtr);
                        protocolHandler.updateParameters();
                        if (cardState.getState() == AudioJackReader.CARD_SPECIFIC) {
                            commandChannel.setProtocolParameters(
                                    slotNum, protocolHandler, timeoutSeconds);
                        }
                        // An empty ATR gives null instead of an empty array.
                        if (cardAtr.length > 0) {
                            atr = new byte[cardAtr.length];
                            System.arraycopy(cardAtr, 0, atr, 0, cardAtr.length);
                        }
                        break;
                }
            } catch (RemovedCardException e) {
                // A removed card at any step marks the slot absent before rethrowing; other
                // exceptions propagate without a state change here.
                cardState.setState(AudioJackReader.CARD_ABSENT);
                throw e;
            }
        }
        return atr;
    }

    /**
     * Negotiates T=0 or T=1 for a card in CARD_NEGOTIABLE or CARD_SPECIFIC and returns the active
     * protocol. In CARD_SPECIFIC it only checks the request against the protocol already active.
     * Otherwise T=1 wins when both sides allow it; for example, preferred 0x03 with a card
     * supporting T=1 selects T=1.
     */
    public int setProtocol(int slotNum, int preferredProtocols,
                           int timeoutSeconds) throws ReaderNotStartedException,
            ProtocolMismatchException, InvalidDeviceStateException,
            RequestQueueFullException, CommunicationTimeoutException,
            CommunicationErrorException, RemovedCardException,
            UnresponsiveCardException, UnsupportedCardException {

        int activeProtocol = 0;
        boolean error = true;
        ReaderException e = null;

        if (slotNum != 0x00) {
            throw new IllegalArgumentException("The slot number ("
                    + slotNum + ") is invalid.");
        }

        // At least one of T=0 or T=1 must be requested, so PROTOCOL_DEFAULT alone is rejected.
        if ((preferredProtocols & (PROTOCOL_T0 | PROTOCOL_T1)) == 0) {
            throw new IllegalArgumentException("The preferred protocols ("
                    + Integer.toHexString(preferredProtocols) + ") is invalid.");
        }

        if (timeoutSeconds < 0) {
            throw new IllegalArgumentException("The timeout ("
                    + timeoutSeconds + ") is less than zero.");
        }

        synchronized (this) {
            if (!running) {
                throw new ReaderNotStartedException("The reader is not started.");
            }

            int cardState = this.cardState.getState();
            int supportedProtocols = protocolHandler.getSupportedProtocols();
            PtsData ptsData = protocolHandler.getPtsData();

            if (cardState < CARD_NEGOTIABLE) {
                throw new InvalidDeviceStateException(
                        "The current state is not equal to negotiable.");
            } else if (cardState == CARD_SPECIFIC) {
                if ((preferredProtocols & protocolHandler.getActiveProtocol()) == 0) {
                    throw new ProtocolMismatchException(
                            "The preferred protocols does not match with the card.");
                }
            } else {
                int selectedProtocol;
                if (((preferredProtocols & PROTOCOL_T1) != 0)
                        && ((supportedProtocols & PROTOCOL_T1) != 0)) {
                    selectedProtocol = PROTOCOL_T1;
                } else if (((preferredProtocols & PROTOCOL_T0) != 0)
                        && ((supportedProtocols & PROTOCOL_T0) != 0)) {
                    selectedProtocol = PROTOCOL_T0;
                } else {
                    throw new ProtocolMismatchException(
                            "The preferred protocols does not match with the card.");
                }
                // With PROTOCOL_DEFAULT set, PTS mode 0 is used from the start. Otherwise mode 1
                // is used, which allows one fallback below.
                if ((preferredProtocols & PROTOCOL_DEFAULT) != 0) {
                    ptsData.setMode(0);
                } else {
                    ptsData.setMode(1);
                }
                protocolHandler.updateParameters();
                // Runs at most twice. A failure in mode 1 switches to mode 0, cold-resets the card
                // and continues with error still true, so the body reruns through the always-true
                // condition. A failure in mode 0, a removed card or a failed reset ends the loop.
                do {
                    if (error) {
                        if ((selectedProtocol & PROTOCOL_T1) != 0) {
                            protocolHandler.setActiveProtocol(PROTOCOL_T1);
                        } else {
                            protocolHandler.setActiveProtocol(PROTOCOL_T0);
                        }
                        error = false;
                        // Fi and Di from the PTS data are applied only after the slot accepts the
                        // parameters.
                        try {
                            commandChannel.setProtocolParameters(
                                    slotNum, protocolHandler, timeoutSeconds);
                        } catch (RemovedCardException ex) {
                            error = true;
                            e = ex;
                            break;
                        } catch (ReaderException ex) {
                            error = true;
                            e = ex;
                        }
                        if (!error) {
                            protocolHandler.setFi(ptsData.getFi());
                            protocolHandler.setDi(ptsData.getDi());
                        } else {
                            // Retry without PTS after a cold reset
                            if (ptsData.getMode() != 0) {
                                ptsData.setMode(0);
                                try {
                                    // This call re-enters the reader monitor on the same thread;
                                    // it resets the protocol handler and reloads the ATR before
                                    // the retry.
                                    power(slotNum, AudioJackReader.CARD_COLD_RESET,
                                            timeoutSeconds);
                                    continue;
                                } catch (ReaderException ex) {
                                    e = ex;
                                }
                            }
                        }
                    }
                    break;
                } while (true);
                // Failure leaves no active protocol, so transmit refuses until a later negotiation
                // succeeds; success moves the card to CARD_SPECIFIC.
                if (error) {
                    protocolHandler.setActiveProtocol(PROTOCOL_UNDEFINED);
                } else {
                    this.cardState.setState(CARD_SPECIFIC);
                }
            }

            // Rethrows the recorded exception as its declared type, and a removed card also marks
            // the slot absent.
            if (error && (e != null)) {
                if (e instanceof RequestQueueFullException) {
                    throw (RequestQueueFullException) e;
                } else if (e instanceof CommunicationTimeoutException) {
                    throw (CommunicationTimeoutException) e;
                } else if (e instanceof CommunicationErrorException) {
                    throw (CommunicationErrorException) e;
                } else if (e instanceof RemovedCardException) {
                    this.cardState.setState(CARD_ABSENT);
                    throw (RemovedCardException) e;
                } else if (e instanceof UnresponsiveCardException) {
                    throw (UnresponsiveCardException) e;
                } else if (e instanceof UnsupportedCardException) {
                    throw (UnsupportedCardException) e;
                }
            }
            activeProtocol = protocolHandler.getActiveProtocol();
        }

        return activeProtocol;
    }

    /**
     * Sends an APDU synchronously and returns the card's response. It requires CARD_SPECIFIC and
     * an active protocol, so power and setProtocol must both have succeeded first.
     */
    public byte[] transmit(int slotNum, byte[] command, int timeoutSeconds)
            throws ReaderNotStartedException, InvalidDeviceStateException,
            RequestQueueFullException, CommunicationTimeoutException,
            CommunicationErrorException, RemovedCardException,
            CardTimeoutException {

        byte[] response = null;

        if (slotNum != 0x00) {
            throw new IllegalArgumentException("The slot number ("
                    + slotNum + ") is invalid.");
        }
        if (command == null) {
            throw new IllegalArgumentException("The command is null.");
        }
        if (command.length == 0) {
            throw new IllegalArgumentException(
                    "The command length is equal to zero.");
        }
        if (timeoutSeconds < 0) {
            throw new IllegalArgumentException("The timeout ("
                    + timeoutSeconds + ") is less than zero.");
        }

        synchronized (this) {
            if (!running) {
                throw new ReaderNotStartedException("The reader is not started.");
            }
            if (cardState.getState() != CARD_SPECIFIC) {
                throw new InvalidDeviceStateException(
                        "The current state is not equal to specific.");
            }
            if (protocolHandler.getActiveProtocol() == 0) {
                throw new InvalidDeviceStateException(
                        "The active protocol is not equal to either T=0 "
                                + "or T=1.");
            }

            try {
                response = commandChannel.transmitApdu(
                        slotNum, command, timeoutSeconds);
            } catch (RemovedCardException e) {
                cardState.setState(CARD_ABSENT);
                throw e;
            }
        }

        return response;
    }

    /**
     * Routes by control code, sending either escape data or an APDU block to the slot transport.
     * Unlike transmit, neither path checks the card state or the active protocol.
     */
    public byte[] control(int slotNum, int controlCode, byte[] command,
                          int timeoutSeconds) throws ReaderNotStartedException,
            RequestQueueFullException, CommunicationTimeoutException,
            CommunicationErrorException, RemovedCardException,
            CardTimeoutException {

        byte[] response = null;

        if (slotNum != 0x00) {
            throw new IllegalArgumentException("The slot number ("
                    + slotNum + ") is invalid.");
        }
        if (command == null) {
            throw new IllegalArgumentException("The command is null.");
        }
        if (command.length == 0) {
            throw new IllegalArgumentException(
                    "The command length is equal to zero.");
        }
        if (timeoutSeconds < 0) {
            throw new IllegalArgumentException("The timeout ("
                    + timeoutSeconds + ") is less than zero.");
        }

        synchronized (this) {
            if (!running) {
                throw new ReaderNotStartedException("The reader is not started.");
            }

            switch (controlCode) {
                case IOCTL_CCID_ESCAPE:
                    response = commandChannel.transmitEscapeData(
                            slotNum, command, timeoutSeconds);
                    break;
                case IOCTL_CCID_XFR_BLOCK:
                    response = commandChannel.transmitApdu(
                            slotNum, command, timeoutSeconds);
                    break;
                default:
                    throw new IllegalArgumentException(
                            "The control code (" + controlCode + ") is invalid.");
            }
        }

        return response;
    }

    /**
     * Queries the slot status and maps it onto the state machine. Communication failures and a
     * stopped reader set CARD_UNKNOWN before throwing.
     */
    public void updateCardState(int slotNum, int timeoutSeconds)
            throws ReaderNotStartedException, RequestQueueFullException,
            CommunicationTimeoutException, CommunicationErrorException {

        if (slotNum != 0x00) {
            throw new IllegalArgumentException("The slot number ("
                    + slotNum + ") is invalid.");
        }

        synchronized (this) {
            if (!running) {
                cardState.setState(CARD_UNKNOWN);
                throw new ReaderNotStartedException(
                        "The reader is not started.");
            }

            int bmIccStatus = 0;
            try {
                bmIccStatus = commandChannel.getSlotCardState(
                        slotNum, timeoutSeconds);
            } catch (RequestQueueFullException e) {
                cardState.setState(CARD_UNKNOWN);
                throw e;
            } catch (CommunicationTimeoutException e) {
                cardState.setState(CARD_UNKNOWN);
                throw e;
            } catch (CommunicationErrorException e) {
                cardState.setState(CARD_UNKNOWN);
                throw e;
            }

            switch (bmIccStatus) {
                case 0x00:
                case 0x01:
                    // A present card keeps any state above CARD_ABSENT, so a powered or negotiated
                    // card is not demoted to CARD_PRESENT.
                    if (cardState.getState() <= CARD_ABSENT) {
                        cardState.setState(CARD_PRESENT);
                    }
                    break;
                case 0x02:
                    cardState.setState(CARD_ABSENT);
                    break;
                // Any other status value is treated as unknown.
                default:
                    cardState.setState(CARD_UNKNOWN);
                    break;
            }
        }
    }

    /**
     * Returns a copy of the stored ATR, or null when none is stored or it is empty. It does not
     * require the reader to be running.
     */
    public byte[] getAtr(int slotNum) {
        byte[] atr = null;

        if (slotNum != 0x00) {
            throw new IllegalArgumentException("The slot number ("
                    + slotNum + ") is invalid.");
        }

        synchronized (this) {
            atr = protocolHandler.getAtr();
            if (atr != null) {
                byte[] atrCopy = null;
                if (atr.length > 0) {
                    atrCopy = new byte[atr.length];
                    System.arraycopy(atr, 0, atrCopy, 0, atr.length);
                }
                atr = atrCopy;
            }
        }

        return atr;
    }

    /**
     * Reads under the reader monitor, so it waits while a reset, an authentication or a card
     * operation holds it.
     */
    public int getCardState(int slotNum) {
        int cardState = 0;

        if (slotNum != 0x00) {
            throw new IllegalArgumentException("The slot number ("
                    + slotNum + ") is invalid.");
        }

        synchronized (this) {
            cardState = this.cardState.getState();
        }

        return cardState;
    }

    /**
     * Reads the handler's active protocol under the reader monitor.
     */
    public int getProtocol(int slotNum) {
        int protocol = PROTOCOL_UNDEFINED;

        if (slotNum != 0x00) {
            throw new IllegalArgumentException("The slot number ("
                    + slotNum + ") is invalid.");
        }

        synchronized (this) {
            protocol = protocolHandler.getActiveProtocol();
        }

        return protocol;
    }

    /**
     * Frames the whole array and queues it.
     */
    public boolean sendCommand(byte[] buffer) {
        return sendCommand(buffer, 0, buffer.length);
    }

    /**
     * Returns false if the arguments are invalid or the reader is stopped, and true once the frame
     * is queued; delivery and replies are asynchronous.
     */
    public boolean sendCommand(byte[] buffer, int offset, int byteCount) {
        boolean result = false;

        byte[] frame = createFrame(buffer, offset, byteCount);
        if (frame != null) {
            result = sendFrame(frame);
        }

        return result;
    }

    public byte[] createFrame(byte[] buffer) {
        return createFrame(buffer, 0, buffer.length);
    }

    /**
     * Layout: 0x23, a two-byte big-endian length, the payload, then a big-endian CRC-16 over
     * everything before it. Example: payload {0x6F} gives length 3 and the 6-byte frame 0x23 0x00
     * 0x03 0x6F followed by two CRC bytes. Invalid ranges return null.
     */
    public byte[] createFrame(byte[] buffer, int offset, int byteCount) {
        byte[] rawData = null;

        if (buffer == null || offset < 0 || byteCount < 0 ||
                offset + byteCount > buffer.length) {
            return null;
        }

        // The length field counts the payload and the two CRC bytes
        byteCount += 2;

        int rawDataLen = 3 + byteCount;
        rawData = new byte[rawDataLen];

        rawData[0] = 0x23;
        // The high byte comes first; the two-byte field holds up to 65535, so payloads of up to
        // 65533 bytes fit.
        rawData[1] = (byte) (byteCount >> 8);
        rawData[2] = (byte) byteCount;

        System.arraycopy(buffer, offset, rawData, 3, byteCount - 2);

        CRC16 crc16 = new CRC16();
        crc16.update(rawData, 0, rawDataLen - 2);
        long crcVal = crc16.getValue();
        rawData[rawDataLen - 2] = (byte) ((crcVal >> 8) & 0xFF);
        rawData[rawDataLen - 1] = (byte) (crcVal & 0xFF);

        return rawData;
    }

    /**
     * Queues a finished frame without checking its form. It holds the reader monitor, so during a
     * reset or an authentication run by another thread the call blocks until that thread releases
     * the monitor.
     */
    public boolean sendFrame(byte[] frame) {
        if (frame == null) {
            return false;
        }

        synchronized (this) {
            if (!running) {
                return false;
            }

            CommandRequest request = new CommandRequest();
            request.setData(frame);

            synchronized (requestQueue) {
                // LinkedList.offer always succeeds, so a true result only means the reader was
                // running.
                return requestQueue.offer(request);
            }
        }
    }

    public boolean verifyData(byte[] buffer) {
        return verifyData(buffer, 0, buffer.length);
    }

    /**
     * Checks that the last two bytes equal the big-endian CRC-16 of the bytes before them within
     * the range. Fewer than 3 bytes or a bad range returns false. This matches createFrame, whose
     * CRC also covers the header.
     */
    public boolean verifyData(byte[] buffer, int offset, int byteCount) {
        boolean result = false;

        if (buffer == null || offset < 0 || byteCount < 3 ||
                offset + byteCount > buffer.length) {
            return false;
        }

        long expectedCRC = (((long) buffer[offset + byteCount - 2] & 0xFF) << 8) |
                ((long) buffer[offset + byteCount - 1] & 0xFF);

        CRC16 crc16 = new CRC16();
        crc16.update(buffer, offset, byteCount - 2);
        if (crc16.getValue() == expectedCRC) {
            result = true;
        }

        return result;
    }

    /**
     * Handles one assembled frame on new threads, so the receive loop never waits on listeners or
     * on the slot transport. Frames of 5 bytes or fewer, or with a bad CRC, are dropped. Byte 3 is
     * the response code and the payload starts at byte 4, so the payload length is the frame
     * length minus 6.
     */
    private void dispatchFrame(final byte[] frame) {

        // Dispatch to listeners
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (frame.length <= 5 || !verifyData(frame)) {
                    return;
                }

                // Example: a 14-byte 0x81 frame carries 14 - 6 = 8 ASCII firmware bytes at indexes
                // 4–11.
                int responseCode = frame[3] & 0xFF;
                switch (responseCode) {
                    case 0x59:
                        if (trackDataNotificationListener != null) {
                            trackDataNotificationListener.onTrackDataNotification(
                                    AudioJackReader.this);
                        }
                        break;
                    case 0x80:
                        if (statusAvailableListener != null &&
                                frame.length > 5) {
                            Status status = new Status(frame);
                            statusAvailableListener.onStatusAvailable(
                                    AudioJackReader.this, status);
                        }
                        break;
                    case 0x81:
                        if (firmwareVersionListener != null) {
                            int firmwareLength = frame.length - 3 - 1 - 2;
                            if (firmwareLength > 0) {
                                String firmware;
                                try {
                                    firmware = new String(frame, 4, firmwareLength, "US-ASCII");
                                } catch (UnsupportedEncodingException e) {
                                    firmware = "";
                                }
                                firmwareVersionListener.onFirmwareVersionAvailable(
                                        AudioJackReader.this, firmware.trim());
                            }
                        }
                        break;
                    case 0x82:
                        // Result frames also raise failureFlag, which ends either handshake wait
                        // with AUTH_ERROR_FAILURE.
                        if (resultAvailableListener != null &&
                                frame.length > 4) {
                            Result result = new Result(frame);
                            resultAvailableListener.onResultAvailable(
                                    AudioJackReader.this, result);
                        }
                        if (frame.length > 4) {
                            synchronized (lock) {
                                failureFlag = true;
                                lock.notifyAll();
                            }
                        }
                        break;
                    case 0xA1:
                        if (piccResponseApduAvailableListener != null) {
                            int responseApduLength = frame.length - 3 - 1 - 2;
                            if (responseApduLength > 0) {
                                byte[] responseApdu = new byte[responseApduLength];
                                System.arraycopy(frame, 4, responseApdu, 0, responseApduLength);
                                piccResponseApduAvailableListener.onPiccResponseApduAvailable(
                                        AudioJackReader.this, responseApdu);
                            }
                        }
                        break;
                    case 0xA0:
                        if (piccAtrAvailableListener != null) {
                            int atrLength = frame.length - 3 - 1 - 2;
                            if (atrLength > 0) {
                                byte[] atr = new byte[atrLength];
                                System.arraycopy(frame, 4, atr, 0, atrLength);
                                piccAtrAvailableListener.onPiccAtrAvailable(
                                        AudioJackReader.this, atr);
                            }
                        }
                        break;
                    case 0x95:
                        // Needs indexes 4–7; each non-zero byte turns on its flag.
                        if (trackDataOptionAvailableListener != null &&
                                frame.length > 7) {
                            int option = 0;
                            if (frame[4] != 0) {
                                option |=
                                        AudioJackReader.TRACK_DATA_OPTION_ENCRYPTED_TRACK1;
                            }
                            if (frame[5] != 0) {
                                option |=
                                        AudioJackReader.TRACK_DATA_OPTION_ENCRYPTED_TRACK2;
                            }
                            if (frame[6] != 0) {
                                option |=
                                        AudioJackReader.TRACK_DATA_OPTION_MASKED_TRACK1;
                            }
                            if (frame[7] != 0) {
                                option |=
                                        AudioJackReader.TRACK_DATA_OPTION_MASKED_TRACK2;
                            }
                            trackDataOptionAvailableListener.onTrackDataOptionAvailable(
                                    AudioJackReader.this, option);
                        }
                        break;
                    case 0x51:
                        if (trackDataAvailableListener != null &&
                                frame.length > 4) {
                            DukptTrackData dukptTrackData = new DukptTrackData(frame);
                            trackDataAvailableListener.onTrackDataAvailable(
                                    AudioJackReader.this, dukptTrackData);
                        }
                        break;
                    case 0x50:
                        // AES track data needs more than 135 bytes, so shorter 0x50 frames are
                        // ignored.
                        if (trackDataAvailableListener != null &&
                                frame.length > 135) {
                            AesTrackData aesTrackData = new AesTrackData(frame);
                            trackDataAvailableListener.onTrackDataAvailable(
                                    AudioJackReader.this, aesTrackData);
                        }
                        break;
                    case 0x91:
                        if (dukptOptionAvailableListener != null &&
                                frame.length > 4) {
                            boolean option = frame[4] != 0;
                            dukptOptionAvailableListener.onDukptOptionAvailable(
                                    AudioJackReader.this, option);
                        }
                        break;
                    case 0x90:
                        if (customIdAvailableListener != null &&
                                frame.length > 13) {
                            byte[] customId = new byte[10];
                            System.arraycopy(frame, 4, customId, 0, customId.length);
                            customIdAvailableListener.onCustomIdAvailable(
                                    AudioJackReader.this, customId);
                        }
                        break;
                    case 0x94:
                        if (deviceIdAvailableListener != null &&
                                frame.length > 11) {
                            byte[] deviceId = new byte[8];
                            System.arraycopy(frame, 4, deviceId, 0, deviceId.length);
                            deviceIdAvailableListener.onDeviceIdAvailable(
                                    AudioJackReader.this, deviceId);
                        }
                        break;
                    case 0x92:
                        // Needs indexes 4–19 for the 16 reply bytes. The copy and the flag are set
                        // under lock before notifyAll wakes the waiting handshake step.
                        if (frame.length > 19) {
                            synchronized (lock) {
                                System.arraycopy(frame, 4, firstReply, 0, firstReply.length);
                                firstReplyReady = true;
                                lock.notifyAll();
                            }
                        }
                        break;
                    case 0x93:
                        if (frame.length > 19) {
                            synchronized (lock) {
                                System.arraycopy(frame, 4, secondReply, 0, secondReply.length);
                                secondReplyReady = true;
                                lock.notifyAll();
                            }
                        }
                        break;
                    default:
                        // Replies to card-slot commands have no case above and go to the slot
                        // transport.
                        commandChannel.handleResponse(frame);
                        break;
                }
            }
        });
        thread.start();

        // Dispatch to raw data listener
        if (rawDataAvailableListener != null) {
            // The raw listener runs on its own thread with the unverified frame, with no ordering
            // relative to the coded dispatch.
            thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Re-read because the field may have been cleared between scheduling and
                    // running.
                    if (rawDataAvailableListener != null) {
                        rawDataAvailableListener.onRawDataAvailable(AudioJackReader.this, frame);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Sends 0x70 and waits up to 5 s on lock for a 0x92 reply or a 0x82 failure, then decrypts the
     * reply with key into message. Returns success, failure or timeout, and clears both flags so a
     * late reply cannot satisfy a later wait.
     */
    private int sendAuthCommandAndWait(byte[] message, byte[] key) {
        byte[] command = new byte[]{0x70};
        int error = AUTH_ERROR_SUCCESS;

        // Flags are cleared before sending and checked under lock before waiting, so a reply that
        // arrives between the send and the wait is not missed.
        firstReplyReady = false;
        failureFlag = false;
        sendCommand(command);
        synchronized (lock) {
            if (!firstReplyReady && !failureFlag) {
                try {
                    // A single timed wait, so a wakeup with neither flag set is reported as a
                    // timeout.
                    lock.wait(5 * 1000);
                } catch (InterruptedException e) {
                }
            }
            if (firstReplyReady) {
                try {
                    decryptAes(key, firstReply, 0, firstReply.length, message, 0);
                } catch (GeneralSecurityException e) {
                    error = AUTH_ERROR_FAILURE;
                }
            } else if (failureFlag) {
                error = AUTH_ERROR_FAILURE;
            } else {
                error = AUTH_ERROR_TIMEOUT;
            }
            firstReplyReady = false;
            failureFlag = false;
        }

        return error;
    }

    /**
     * Builds the 0x71 command from messageA then messageB, 16 bytes each, run through decryptAes
     * with the key into command bytes 1–32. It then waits up to 5 s for the 0x93 reply, which is
     * decrypted into messageAEnc. Flag handling is the same as in the first step.
     */
    private int authenticateSession(byte[] messageA, byte[] messageB,
                                    byte[] messageAEnc, byte[] key) {
        int error = AUTH_ERROR_SUCCESS;
        byte[] messageABplain = new byte[16 * 2];
        byte[] command = new byte[16 * 2 + 1];
        command[0] = 0x71;

        System.arraycopy(messageA, 0, messageABplain, 0, 16);
        System.arraycopy(messageB, 0, messageABplain, 16, 16);

        try {
            decryptAes(key, messageABplain, 0, 16 * 2, command, 1);
        } catch (GeneralSecurityException e) {
            error = AUTH_ERROR_FAILURE;
        }

        if (error == AUTH_ERROR_SUCCESS) {
            secondReplyReady = false;
            failureFlag = false;
            sendCommand(command);
            synchronized (lock) {
                if (!secondReplyReady && !failureFlag) {
                    try {
                        lock.wait(5 * 1000);
                    } catch (InterruptedException e) {
                    }
                }
                if (secondReplyReady) {
                    try {
                        decryptAes(key, secondReply, 0, secondReply.length, messageAEnc, 0);
                    } catch (GeneralSecurityException e) {
                        error = AUTH_ERROR_FAILURE;
                    }
                } else if (failureFlag) {
                    error = AUTH_ERROR_FAILURE;
                } else {
                    error = AUTH_ERROR_TIMEOUT;
                }
                secondReplyReady = false;
                failureFlag = false;
            }
        }

        return error;
    }

    /**
     * AES-CBC with no padding, a zero IV and a new cipher on every call. The length must be a
     * multiple of 16 or doFinal throws, which the callers turn into a false result. Returns the
     * number of bytes written.
     */
    @SuppressLint("TrulyRandom")
    private static int encryptAes(byte[] key, byte[] dataPlain, int dataPlainOffset,
                                  int dataPlainLength, byte[] dataEnc, int dataEncOffset)
            throws GeneralSecurityException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] iv = new byte[16];
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

        return cipher.doFinal(dataPlain, dataPlainOffset, dataPlainLength, dataEnc, dataEncOffset);
    }

    /**
     * Same key and IV rules as encryptAes; it decrypts dataEncLength bytes into dataPlain starting
     * at dataPlainOffset.
     */
    private static int decryptAes(byte[] key, byte[] dataEnc, int dataEncOffset,
                                  int dataEncLength, byte[] dataPlain, int dataPlainOffset)
            throws GeneralSecurityException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] iv = new byte[16];
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

        return cipher.doFinal(dataEnc, 0, dataEncLength, dataPlain, dataPlainOffset);
    }

    /**
     * Called on the reset thread after the two-second sequence, while that thread still holds the
     * reader monitor. Reader calls made from the callback re-enter the monitor, and other threads
     * stay blocked until it returns.
     */
    public interface OnResetCompleteListener {

        public void onResetComplete(AudioJackReader reader);
    }

    /**
     * Called on a dispatch thread for each 0x82 frame.
     */
    public interface OnResultAvailableListener {

        public void onResultAvailable(AudioJackReader reader, Result result);
    }

    /**
     * Called for each 0x80 frame.
     */
    public interface OnStatusAvailableListener {

        public void onStatusAvailable(AudioJackReader reader, Status status);
    }

    /**
     * Called for a 0x81 frame with its payload decoded as ASCII and trimmed.
     */
    public interface OnFirmwareVersionAvailableListener {

        public void onFirmwareVersionAvailable(AudioJackReader reader, String firmwareVersion);
    }

    /**
     * Called for a 0x59 frame, which carries no payload that is read here.
     */
    public interface OnTrackDataNotificationListener {

        public void onTrackDataNotification(AudioJackReader reader);
    }

    /**
     * A 0x51 frame delivers DukptTrackData and a 0x50 frame delivers AesTrackData.
     */
    public interface OnTrackDataAvailableListener {

        public void onTrackDataAvailable(AudioJackReader reader, TrackData trackData);
    }

    /**
     * Receives every assembled frame, before any CRC check.
     */
    public interface OnRawDataAvailableListener {

        public void onRawDataAvailable(AudioJackReader reader, byte[] rawData);
    }

    /**
     * Called on the authentication thread with an AUTH_ERROR_* code while that thread holds the
     * reader monitor.
     */
    public interface OnAuthCompleteListener {

        public void onAuthComplete(AudioJackReader reader, int error);
    }

    /**
     * Receives the 10 bytes at indexes 4–13 of a 0x90 frame.
     */
    public interface OnCustomIdAvailableListener {

        public void onCustomIdAvailable(AudioJackReader reader, byte[] customId);
    }

    /**
     * Receives the 8 bytes at indexes 4–11 of a 0x94 frame.
     */
    public interface OnDeviceIdAvailableListener {

        public void onDeviceIdAvailable(AudioJackReader reader, byte[] deviceId);
    }

    /**
     * enabled is true when byte 4 of the 0x91 frame is non-zero.
     */
    public interface OnDukptOptionAvailableListener {

        public void onDukptOptionAvailable(AudioJackReader reader, boolean enabled);
    }

    /**
     * option is a mask of the TRACK_DATA_OPTION_* flags.
     */
    public interface OnTrackDataOptionAvailableListener {

        public void onTrackDataOptionAvailable(AudioJackReader reader, int option);
    }

    /**
     * Receives the payload of a 0xA0 frame.
     */
    public interface OnPiccAtrAvailableListener {

        public void onPiccAtrAvailable(AudioJackReader reader, byte[] atr);
    }

    /**
     * Receives the payload of a 0xA1 frame.
     */
    public interface OnPiccResponseApduAvailableListener {

        public void onPiccResponseApduAvailable(AudioJackReader reader, byte[] responseApdu);
    }

    /**
     * The transmit loop here uses only STARTBIT, NEXTBIT and SAMEBIT.
     */
    enum BitState {
        STARTBIT,
        SAMEBIT,
        NEXTBIT,
        STOPBIT,
        STARTBIT_FALL,
        DECODE
    }
}
