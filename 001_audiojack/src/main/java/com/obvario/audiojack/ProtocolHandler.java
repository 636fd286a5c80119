package com.obvario.audiojack;

/**
 * Reads the card's answer to reset (ISO 7816-3) and keeps the parameters that the reader sends
 * to the card: the protocol, the Fi and Di indices, the convention, the guard time and the T=0
 * and T=1 parameters.
 */
public class ProtocolHandler {

	/* F by Fi index and D by Di index; 0 is reserved for future use. */
	private static final int[] F_TABLE = { 372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768,
			1024, 1536, 2048, 0, 0 };
	private static final int[] D_TABLE = { 0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0 };

	private final CardStateMachine cardState;
	private final PtsData ptsData = new PtsData();
	private byte[] atr;
	private int supportedProtocols;
	private int activeProtocol;
	private int fIndex;
	private int dIndex;
	private boolean inverseConvention;
	private int guardTime;
	private T0Parameters t0Parameters;
	private T1Parameters t1Parameters;

	/**
	 * Constructs a protocol handler.
	 * 
	 * @param cardState
	 *            The card state machine, which gives the reader's values and takes the card
	 *            state.
	 */
	public ProtocolHandler(CardStateMachine cardState) {
		this.cardState = cardState;
		reset();
	}

	/**
	 * Forgets the ATR, the active protocol and the parameters.
	 */
	public void reset() {
		atr = null;
		supportedProtocols = AudioJackReader.PROTOCOL_UNDEFINED;
		activeProtocol = AudioJackReader.PROTOCOL_UNDEFINED;
		fIndex = 1;
		dIndex = 1;
		ptsData.fi = 1;
		ptsData.di = 1;
		inverseConvention = false;
		guardTime = 0;
		t0Parameters = new T0Parameters();
		t1Parameters = new T1Parameters();
	}

	/**
	 * Sets the card's answer to reset.
	 * 
	 * @param atr
	 *            The ATR.
	 */
	public void setAtr(byte[] atr) {
		this.atr = atr;
	}

	/**
	 * Returns the card's answer to reset.
	 * 
	 * @return The ATR, or null when there is none.
	 */
	public byte[] getAtr() {
		return atr;
	}

	/**
	 * Parses the ATR and sets the parameters and the card state: CARD_SPECIFIC when the ATR
	 * gives a specific mode (TA2), otherwise CARD_NEGOTIABLE.
	 * 
	 * @throws UnsupportedCardException
	 *             If the ATR has a bad TS, is cut short or names no protocol that the reader
	 *             supports.
	 */
	public void updateParameters() throws UnsupportedCardException {
		int ta1 = 0x11;
		int ta2 = -1;
		int protocol = -1;
		int protocols = 0;
		boolean t1Ta = false;
		boolean t1Tb = false;
		boolean t1Tc = false;
		boolean named = false;

		if (atr == null || atr.length < 2) {
			throw new UnsupportedCardException("The ATR is too short.");
		}
		if ((atr[0] & 0xFF) == 0x3B) {
			inverseConvention = false;
		} else if ((atr[0] & 0xFF) == 0x3F) {
			inverseConvention = true;
		} else {
			throw new UnsupportedCardException("The ATR's TS ("
					+ Integer.toHexString(atr[0] & 0xFF) + ") is invalid.");
		}
		guardTime = 0;
		t0Parameters = new T0Parameters();
		t1Parameters = new T1Parameters();

		int indicator = (atr[1] >> 4) & 0x0F;
		int index = 2;
		for (int group = 1; ; group++) {
			int td = -1;
			for (int k = 0; k < 4; k++) {
				if ((indicator & (1 << k)) == 0) {
					continue;
				}
				if (index >= atr.length) {
					throw new UnsupportedCardException("The ATR is cut short.");
				}
				int b = atr[index++] & 0xFF;
				boolean t1 = group >= 3 && protocol == 1;
				if (k == 0) {
					/* TA: Fi and Di, the specific mode or the IFSC. */
					if (group == 1) {
						ta1 = b;
					} else if (group == 2) {
						ta2 = b;
					} else if (t1 && !t1Ta) {
						t1Parameters.ifsc = b;
						t1Ta = true;
					}
				} else if (k == 1) {
					/* TB: the block and character waiting integers of T=1. */
					if (t1 && !t1Tb) {
						t1Parameters.blockWaitingInteger = b >> 4;
						t1Parameters.characterWaitingInteger = b & 0x0F;
						t1Tb = true;
					}
				} else if (k == 2) {
					/* TC: the guard time, the T=0 waiting integer or the T=1 checksum. */
					if (group == 1) {
						guardTime = b;
					} else if (group == 2) {
						t0Parameters.waitingInteger = b;
					} else if (t1 && !t1Tc) {
						t1Parameters.checksumType = b & 0x01;
						t1Tc = true;
					}
				} else {
					td = b;
				}
			}
			if (td < 0) {
				break;
			}
			protocol = td & 0x0F;
			if (protocol == 0) {
				protocols |= AudioJackReader.PROTOCOL_T0;
			} else if (protocol == 1) {
				protocols |= AudioJackReader.PROTOCOL_T1;
			}
			named |= protocol != 15;
			indicator = (td >> 4) & 0x0F;
		}
		if (index + (atr[1] & 0x0F) > atr.length) {
			throw new UnsupportedCardException("The ATR is cut short.");
		}
		if (!named) {
			protocols = AudioJackReader.PROTOCOL_T0;
		}
		supportedProtocols = protocols & cardState.getSupportedProtocols();
		if (supportedProtocols == 0) {
			throw new UnsupportedCardException("The card's protocols are not supported.");
		}

		if (ta2 >= 0) {
			/* Specific mode: the protocol of TA2. */
			activeProtocol = (ta2 & 0x0F) == 1 ? AudioJackReader.PROTOCOL_T1
					: (ta2 & 0x0F) == 0 ? AudioJackReader.PROTOCOL_T0 : 0;
			if ((activeProtocol & cardState.getSupportedProtocols()) == 0) {
				throw new UnsupportedCardException("The card's specific protocol is not supported.");
			}
			if ((ta2 & 0x10) != 0) {
				fIndex = 1;
				dIndex = 1;
			} else if (getDataRate(ta1 >> 4, ta1 & 0x0F) == 0) {
				throw new UnsupportedCardException("The card's Fi and Di are not supported.");
			} else {
				fIndex = ta1 >> 4;
				dIndex = ta1 & 0x0F;
			}
			cardState.setState(AudioJackReader.CARD_SPECIFIC);
		} else {
			long rate = getDataRate(ta1 >> 4, ta1 & 0x0F);
			if (ptsData.getMode() != 0 && rate > 0 && rate <= cardState.getMaxDataRate()) {
				ptsData.fi = ta1 >> 4;
				ptsData.di = ta1 & 0x0F;
			} else {
				ptsData.fi = 1;
				ptsData.di = 1;
			}
			fIndex = ptsData.fi;
			dIndex = ptsData.di;
			cardState.setState(AudioJackReader.CARD_NEGOTIABLE);
		}
	}

	/* The data rate in bit/s at the default clock, or 0 for a reserved index. */
	private long getDataRate(int fi, int di) {
		if (F_TABLE[fi] == 0 || D_TABLE[di] == 0) {
			return 0;
		}
		return cardState.getDefaultClock() * 1000L * D_TABLE[di] / F_TABLE[fi];
	}

	/**
	 * Returns the protocols that both the card and the reader support.
	 * 
	 * @return PROTOCOL_T0 and PROTOCOL_T1 bits.
	 */
	public int getSupportedProtocols() {
		return supportedProtocols;
	}

	/**
	 * Returns the PTS data to ask of the card.
	 * 
	 * @return The PTS data.
	 */
	public PtsData getPtsData() {
		return ptsData;
	}

	/**
	 * Returns the active protocol.
	 * 
	 * @return PROTOCOL_UNDEFINED, PROTOCOL_T0 or PROTOCOL_T1.
	 */
	public int getActiveProtocol() {
		return activeProtocol;
	}

	/**
	 * Sets the active protocol.
	 * 
	 * @param activeProtocol
	 *            PROTOCOL_UNDEFINED, PROTOCOL_T0 or PROTOCOL_T1.
	 */
	public void setActiveProtocol(int activeProtocol) {
		this.activeProtocol = activeProtocol;
	}

	/**
	 * Sets the Fi index in use.
	 * 
	 * @param fi
	 *            The Fi index.
	 */
	public void setFi(int fi) {
		fIndex = fi;
	}

	/**
	 * Sets the Di index in use.
	 * 
	 * @param di
	 *            The Di index.
	 */
	public void setDi(int di) {
		dIndex = di;
	}

	/**
	 * Returns the Fi index in use.
	 * 
	 * @return The Fi index.
	 */
	public int getFIndex() {
		return fIndex;
	}

	/**
	 * Returns the Di index in use.
	 * 
	 * @return The Di index.
	 */
	public int getDIndex() {
		return dIndex;
	}

	/**
	 * Returns whether the card uses the inverse convention.
	 * 
	 * @return True for the inverse convention (TS 0x3F).
	 */
	public boolean isInverseConvention() {
		return inverseConvention;
	}

	/**
	 * Returns the extra guard time (TC1).
	 * 
	 * @return The extra guard time; 0 by default.
	 */
	public int getGuardTime() {
		return guardTime;
	}

	/**
	 * Returns the T=0 parameters.
	 * 
	 * @return The T=0 parameters.
	 */
	public T0Parameters getT0Parameters() {
		return t0Parameters;
	}

	/**
	 * Returns the T=1 parameters.
	 * 
	 * @return The T=1 parameters.
	 */
	public T1Parameters getT1Parameters() {
		return t1Parameters;
	}
}
