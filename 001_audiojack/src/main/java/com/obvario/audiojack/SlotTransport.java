package com.obvario.audiojack;

/**
 * Builds commands with a 10-byte header and matches each reply by message type, slot and sequence
 * number. There is one shared reply slot, so a second reply arriving before it is read replaces
 * the first.
 */
final class SlotTransport {

	/**
	 * This lock guards response and responseReceived, and waitForResponse waits on it.
	 */
	private Object lock;	
	private AudioJackReader reader; 
	private int sequenceNumber;
	private boolean responseReceived;
	private byte[] response;

	/**
	 * These are values of the two-bit command status in bits 6–7 of byte 7.
	 */
	private static int STATUS_FAILED = 1;
	private static int STATUS_TIME_EXTENSION = 2;
	
	/**
	 * Initializes a new Slot transport interface.
	 */
	public SlotTransport(AudioJackReader reader, Object lock) {
		this.reader = reader;
		this.lock = lock;
	}

	/**
	 * Powers on a card.
	 * 
	 * @param slotNumber
	 *            The slot number.
	 * @param voltage
	 *            The power voltage.
	 * @param waitTime
	 *            The maximum wait time for the card to send a response.
	 * 
	 * @return The card's answer to reset (ATR).
	 * 
	 * @throws RequestQueueFullException -
	 *             If the request queue is full.
	 * @throws CommunicationTimeoutException -
	 *             If the reader takes more than a predefined time duration to
	 *             send a response.
	 * @throws CommunicationErrorException -
	 *             If the reader returns a CCID error specified in the ICCD
	 *             specification.
	 * @throws RemovedCardException -
	 *             If the card is removed while the command is being executed.
	 * @throws UnresponsiveCardException -
	 *             If the card is unresponsive.
	 */
	public final byte[] powerOnCard(int slotNumber, int voltage, int waitTime) throws RequestQueueFullException,
			CommunicationTimeoutException, CommunicationErrorException,
			RemovedCardException, UnresponsiveCardException {

		byte[] command = new byte[10];
		byte[] response;
		byte[] atr;
		int atrLength;

		/* Class code. */
		command[0] = (byte) 0xA2;

		/* Length (0). */
		command[1] = 0x00;
		command[2] = 0x00;
		command[3] = 0x00;
		command[4] = 0x00;

		/* Slot number (bSlot). */
		command[5] = (byte) slotNumber;
		
		/* Sequence number. */
		command[6] = (byte) sequenceNumber;

		/* Reserved (bVoltageSupport). */
		command[7] = 0x00;
		command[8] = 0x00;
		command[9] = 0x00;

		// A card timeout during power-on is reported as an unresponsive card.
		try {
			response = exchange(command, 0xB0, slotNumber, waitTime);
		}
		catch (CardTimeoutException e) {
			/* Pretend to be an unresponsive card. */
			throw new UnresponsiveCardException(
					"The card is not responding to a reset.");
		}

		// The ATR is everything after the 10-byte header. A header-only reply means there is no
		// ATR.
		atrLength = response.length - 10;
		if (atrLength <= 0) {
			throw new UnresponsiveCardException(
					"The card is not responding to a reset.");
		}

		/* Extract the ATR from the response. */
		atr = new byte[atrLength];
		System.arraycopy(response, 10, atr, 0, atrLength);

		return atr;
	}

	/**
	 * Powers off a card.
	 * 
	 * @return The card status after power off (2 when the card is removed, 1 when it times out).
	 * 
	 * @throws RequestQueueFullException -
	 *             If the request queue is full.
	 * @throws CommunicationTimeoutException -
	 *             If the reader takes more than a predefined time duration to
	 *             send a response.
	 * @throws CommunicationErrorException -
	 *             If the reader returns a CCID error specified in the ICCD
	 *             specification.
	 */
	public final int powerOff(int slotNumber, int waitTime) throws RequestQueueFullException,
			CommunicationTimeoutException, CommunicationErrorException {

		byte[] command = new byte[10];
		byte[] response = null;

		/* Class code. */
		command[0] = (byte) 0xA3;

		/* Length (0). */
		command[1] = 0x00;
		command[2] = 0x00;
		command[3] = 0x00;
		command[4] = 0x00;

		/* Slot number (bSlot). */
		command[5] = (byte) slotNumber;
		
		/* Sequence number. */
		command[6] = (byte) sequenceNumber;
		
		/* Reserved (bSpecific). */
		command[7] = 0x00;
		command[8] = 0x00;
		command[9] = 0x00;

		try {
			response = exchange(command, 0xB1, slotNumber, waitTime);
			
		} catch (RemovedCardException e) {
			return 0x02;
		} catch (CardTimeoutException e) {
			return 0x01;
		}
		
		// Only the two card-state bits of byte 7 are returned.
		return response[7] & 0x03;
	}

	/**
	 * Gets the state of the card in a slot.
	 * 
	 * @return The card status (2 when the card is removed, 1 when it times out).
	 * 
	 * @throws RequestQueueFullException -
	 *             If the request queue is full.
	 * @throws CommunicationTimeoutException -
	 *             If the reader takes more than a predefined time duration to
	 *             send a response.
	 * @throws CommunicationErrorException -
	 *             If the reader returns a CCID error specified in the ICCD
	 *             specification.
	 */
	public final int getSlotCardState(int slotNumber, int waitTime) throws RequestQueueFullException,
			CommunicationTimeoutException, CommunicationErrorException {

		byte[] command = new byte[10];
		byte[] response = null;

		/* Class code. */
		command[0] = (byte) 0xA5;

		/* Length (0). */
		command[1] = 0x00;
		command[2] = 0x00;
		command[3] = 0x00;
		command[4] = 0x00;

		/* Slot number (bSlot). */
		command[5] = (byte) slotNumber;
		
		/* Sequence number. */
		command[6] = (byte) sequenceNumber;
		
		/* Reserved (bSpecific). */
		command[7] = 0x00;
		command[8] = 0x00;
		command[9] = 0x00;

		try {
			response = exchange(command, 0xB1, slotNumber, waitTime);
			
		} catch (RemovedCardException e) {
			return 0x02;
		} catch (CardTimeoutException e) {
			return 0x01;
		}
		
		return response[7] & 0x03;
	}
		
	/**
	 * Transmit APDU data to card
	 * 
	 * @param data
	 *            data, including APD command.
	 * @param waitTime
	 * 
	 * @return Received data, from card.
	 * 
	 * @throws RequestQueueFullException -
	 *             If the request queue is full.
	 * @throws CommunicationTimeoutException -
	 *             If the reader takes more than a predefined time duration to
	 *             send a response.
	 * @throws CommunicationErrorException -
	 *             If the reader returns a CCID error specified in the ICCD
	 *             specification.
	 * @throws RemovedCardException -
	 *             If the card is removed while the command is being executed.
	 * @throws CardTimeoutException -
	 *             If the card takes too long to respond.
	 */
	public final byte[] transmitApdu(int slotNumber, byte[] data, int waitTime) throws 
			RequestQueueFullException, CommunicationTimeoutException,
			CommunicationErrorException, RemovedCardException, CardTimeoutException {

		byte[] command = new byte[10 + data.length];
		byte[] response = null;
		int responseLength;
		byte[] returnData = null;
		
		/* Class code. */
		command[0] = (byte) 0xAF;

		/* Length. */
		command[1] = (byte) (data.length);
		command[2] = (byte) (data.length >> 8);
		command[3] = (byte) (data.length >> 16);
		command[4] = (byte) (data.length >>> 24);

		/* Slot number (bSlot). */
		command[5] = (byte) slotNumber;
		
		/* Sequence number. */
		command[6] = (byte) sequenceNumber;

		/* Reserved (bSpecific). */
		command[7] = 0x00;
		command[8] = 0x00;
		command[9] = 0x00;

		/* Copy APDU data from the input data into command data. */
		System.arraycopy(data, 0, command, 10, data.length);
		
		response = exchange(command, 0xB0, slotNumber, waitTime);

		// Null is returned when the reply carries no data beyond the header, so callers must
		// handle null.
		responseLength = response.length - 10;
		if (responseLength > 0) {
			returnData = new byte[responseLength];
			System.arraycopy(response, 10, returnData, 0, responseLength);
		}
		
		return returnData;
	}
	
	/**
	 * Sets the protocol parameters of a card.
	 */
	public final void setProtocolParameters(int slotNumber, ProtocolHandler protocolHandler, int timeout) 
			throws RequestQueueFullException, CommunicationTimeoutException, 
			CommunicationErrorException, RemovedCardException {

		byte[] command;		
		
		// Protocol 1 sends 5 data bytes (15 in total) and protocol 2 sends 7 (17 in total). Any
		// other value throws before anything is sent, and the sequence number is not advanced.
		if (protocolHandler.getActiveProtocol() == 1) {
			command = new byte[15];
		}
		else if (protocolHandler.getActiveProtocol() == 2) {			
			command = new byte[17];
		} else {
			/* Invalid protocol. */
			throw new IllegalArgumentException("The selected protocol (" + protocolHandler.getActiveProtocol() 
				+ ") is invalid.");
		}

		/* Class code. */
		command[0] = (byte) 0xA1;		

		/* Slot number (bSlot). */
		command[5] = (byte) slotNumber;
		
		/* Sequence number. */
		command[6] = (byte) sequenceNumber;

		/* Reserved (bSpecific). */
		command[8] = 0x00;
		command[9] = 0x00;
		
		/* Population of protocol data structures. */
		command[10] = (byte) ( (protocolHandler.getFIndex() << 4) | protocolHandler.getDIndex());

		command[14] = 0x00;
		
		if (protocolHandler.getActiveProtocol() == 1) {	
			/* Length. */
			command[1] = 0x05;
			command[2] = 0x00;
			command[3] = 0x00;
			command[4] = 0x00;

			/* Reserved (bSpecific). */
			command[7] = 0x00;

			/* Population of protocol data structures. */		
			command[11] = (byte) (0x00 | (protocolHandler.isInverseConvention() ? 0x02 : 0));
			command[12] = (byte) protocolHandler.getGuardTime();			
			command[13] = (byte) protocolHandler.getT0Parameters().getWaitingInteger();
		} else {					
			/* Length. */
			command[1] = 0x07;
			command[2] = 0x00;
			command[3] = 0x00;
			command[4] = 0x00;

			/* bProtocolTypeNum. */
			command[7] = 0x01;
			
			/* Population of protocol data structures. */		
			command[11] = (byte) ((protocolHandler.isInverseConvention() ? 0x12 : 0x10) 
					| protocolHandler.getT1Parameters().getChecksumType());

			command[12] = (byte) protocolHandler.getGuardTime();			
			// The block waiting integer goes in the high nibble and the character waiting integer
			// in the low one. For example, 4 and 13 give 0x4D.
			command[13] = (byte) ( (protocolHandler.getT1Parameters().getBlockWaitingInteger() << 4) 
					| (protocolHandler.getT1Parameters().getCharacterWaitingInteger()) );			
			command[15] = (byte) protocolHandler.getT1Parameters().getIfsc();
			command[16] = 0x00;
		}
		
		// A card timeout is ignored here, while every other failure propagates.
		try {
			exchange(command, 0xB2, slotNumber, timeout);
		} catch (CardTimeoutException e) {
		}	
	}
	
	/**
	 * Transmit an escape data to the reader.
	 * 
	 * @param data, data, including APD command.
	 * @param waitTime
	 * 
	 * @return Received data, from card.
	 * 
	 * @throws RequestQueueFullException -
	 *             If the request queue is full.
	 * @throws CommunicationTimeoutException -
	 *             If the reader takes more than a predefined time duration to
	 *             send a response.
	 * @throws CommunicationErrorException -
	 *             If the reader returns a CCID error specified in the ICCD
	 *             specification.
	 * @throws RemovedCardException -
	 *             If the card is removed while the command is being executed.
	 * @throws CardTimeoutException -
	 *             If the card takes too long to respond.
	 */
	public final byte[] transmitEscapeData(int slotNumber, byte[] data, int waitTime) throws 
			RequestQueueFullException, CommunicationTimeoutException,
			CommunicationErrorException, RemovedCardException, CardTimeoutException {

		byte[] command = new byte[10 + data.length];
		byte[] response = null;
		int responseLength;
		byte[] returnData = null;
		
		/* Class code. */
		command[0] = (byte) 0xAB;

		/* Length. */
		command[1] = (byte) (data.length);
		command[2] = (byte) (data.length >> 8);
		command[3] = (byte) (data.length >> 16);
		command[4] = (byte) (data.length >>> 24);

		/* Slot number (bSlot). */
		command[5] = (byte) slotNumber;
		
		/* Sequence number. */
		command[6] = (byte) sequenceNumber;

		/* Reserved (bSpecific). */
		command[7] = 0x00;
		command[8] = 0x00;
		command[9] = 0x00;

		/* Copy APDU data from the input data into command data. */
		System.arraycopy(data, 0, command, 10, data.length);
		response = exchange(command, 0xB3, slotNumber, waitTime);
		
		responseLength = response.length - 10;
		if (responseLength > 0) {
			returnData = new byte[responseLength];
			System.arraycopy(response, 10, returnData, 0, responseLength);
		}
		
		return returnData;
	}
	
	/**
	 * Handles command response.
	 * 
	 * @param response
	 *            The response byte array buffer.
	 */
	public final void handleResponse(byte[] response) {
		int messageType;

		// The type is read at index 3 of the raw buffer. waitForResponse strips the first 3 bytes,
		// so the same byte appears at index 0 in exchange.
		messageType = response[3] & 0xFF;
		switch (messageType) {
			case 0xB0:
			case 0xB1:
			case 0xB2:
			case 0xB3:				
				// The buffer is stored by reference and every waiter is woken. Other message types
				// are dropped.
				synchronized (lock) {
					this.response = response;
					responseReceived = true;
					lock.notifyAll();
				}
				break;
				
			default:
				break;
		}
	}
	
	private byte[] exchange(byte[] command, int responseType, int slotNumber, 
			int timeout) throws RequestQueueFullException, 
			CommunicationTimeoutException, CommunicationErrorException, 
			RemovedCardException, CardTimeoutException {
		
		byte[] response = null;
		int bStatus = SlotTransport.STATUS_TIME_EXTENSION;
		int timeExtensionCount = 0;
	
		/* Sequence number runs from 0 to 255 and then wraps around. */
		
		this.sequenceNumber++;
		if (this.sequenceNumber > 255) {
			this.sequenceNumber = 0;			
		}

		// This is cleared before sending so a stale flag cannot satisfy the wait. A reply that
		// lands before waitForResponse runs is still seen, because the flag is checked before
		// waiting.
		this.responseReceived = false;
		if (reader.sendCommand(command) == false) {
			throw new RequestQueueFullException("The request queue is full.");
		}		
		/*
		 * Wait for a response. Need to check for time extension.
		 */
		while (bStatus == SlotTransport.STATUS_TIME_EXTENSION && timeExtensionCount < 10) {

			response = waitForResponse(timeout);
			
			if (response == null) {
				throw new CommunicationErrorException("The response is null.");
			}
			if (response.length < 10) {
				throw new CommunicationErrorException("The response length (" + response.length 
						+ ") is less than " + 10 + ".");
			}
			if ((response[0] & 0xff) != responseType) {
				throw new CommunicationErrorException("The message type (" 
						+ Integer.toHexString(response[0] & 0xff)
						+ ") is not equal to " + Integer.toHexString(responseType) + ".");
			}
			if ((response[5] & 0xff) != slotNumber) {
				throw new CommunicationErrorException("The slot number ("
						+ (response[5] & 0xff) + ") is not equal to " 
						+ slotNumber + ".");	
			}	
			
			/* Sequence number of the sent command. */
			int sequenceNumber = (this.sequenceNumber - 1);
			if (sequenceNumber < 0) {
				sequenceNumber = 255;
			}
			
			/* The response must carry the sequence number of the command. */
			if ((response[6] & 0xff) != sequenceNumber) {
				throw new CommunicationErrorException("The sequence number ("
						+ (response[6] & 0xff) + ") is not equal to " 
						+ sequenceNumber + ".");	
			}	
			
			// Bits 0–1 of byte 7 are the card state and bits 6–7 the command status. With failed
			// status, error byte 0xFE becomes RemovedCardException when the state is 2 and
			// CardTimeoutException otherwise. Any other error byte becomes a CCID error.
			int iccStatus = response[7] & 0x03;

			/* Check bStatus for time extension. */			
			bStatus = (response[7] >> 6) & 0x03;
									
			if (bStatus == SlotTransport.STATUS_FAILED) {
				/* Card operation failed. */
				switch (response[8] & 0xff)	{
					case 0xfe:
						if (iccStatus == 2) {
							throw new RemovedCardException("The card is removed.");
						} else {
							throw new CardTimeoutException("The card operation timed out.");
						}
					default:
						throw new CommunicationErrorException("CCID Error: "
								+ Integer.toHexString(response[8] & 0xff));
				}
			} else if (bStatus == SlotTransport.STATUS_TIME_EXTENSION) {
				timeExtensionCount++;
			}	
		}
		
		return response;
	}
	
	private byte[] waitForResponse(int timeout) 
	throws CommunicationTimeoutException {

		/* Wait for command response notification. */
		byte[] response = null;		
		int dataLength;

		synchronized(lock) {

			// The wait is skipped if the reply is already here. An interrupt or an early wakeup
			// without a reply ends as a timeout.
			if (this.responseReceived == false) {
				try {
					lock.wait(timeout * 1000L);
				} catch (InterruptedException e) {
					/* Ignore. */
				}
			}

			if (this.responseReceived == false) {
				throw new CommunicationTimeoutException("The operation timed out.");
			}
			
			// The last 2 bytes and the first 3 bytes are dropped. For example, a 17-byte buffer
			// gives 12 bytes: the 10-byte header plus 2 data bytes. A buffer of 5 bytes or fewer
			// gives null, which exchange reports as a communication error.
			dataLength = this.response.length - 3 - 2;	/* Skip the first 3 bytes and the last 2 bytes. */
			
			if (dataLength > 0) {
				response = new byte[dataLength];
				System.arraycopy(this.response, 3, response, 0, dataLength);
			} else {
				response = null;
			}

			// This is cleared so the next loop iteration or the next exchange waits for a fresh
			// reply.
			this.responseReceived = false;
		}

		return response;
	}
}
