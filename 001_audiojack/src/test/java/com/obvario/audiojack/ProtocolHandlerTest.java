package com.obvario.audiojack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The ATR rules (ISO 7816-3) that power and setProtocol rest on. */
public class ProtocolHandlerTest {

	private final CardStateMachine cardState = new CardStateMachine(3, 0, 4800, 4800, 12903,
			600000, 0xFE);
	private final ProtocolHandler handler = new ProtocolHandler(cardState);

	private void parse(String hex) throws UnsupportedCardException {
		byte[] atr = new byte[hex.length() / 2];
		for (int i = 0; i < atr.length; i++) {
			atr[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		handler.setAtr(atr);
		handler.updateParameters();
	}

	@Test
	public void conventionsAndGlobalBytes() throws Exception {
		/* TA1 0x18 (Fi 1, Di 8), TC1 guard time 5, TD1 T=0, TC2 waiting integer 20. */
		handler.getPtsData().setMode(1);
		parse("3FD018054014");
		assertTrue(handler.isInverseConvention());
		assertEquals(5, handler.getGuardTime());
		assertEquals(20, handler.getT0Parameters().getWaitingInteger());
		assertEquals(AudioJackReader.PROTOCOL_T0, handler.getSupportedProtocols());
		assertEquals(AudioJackReader.CARD_NEGOTIABLE, cardState.getState());
		assertEquals(8, handler.getPtsData().getDi());
		assertEquals(8, handler.getDIndex());

		/* Without PTS, or above the maximum data rate (Fi 1, Di 7: 825 kbit/s), Fi/Di stay 1. */
		handler.getPtsData().setMode(0);
		parse("3B1018");
		assertTrue(!handler.isInverseConvention());
		assertEquals(1, handler.getPtsData().getDi());
		handler.getPtsData().setMode(1);
		parse("3B1017");
		assertEquals(1, handler.getDIndex());
		assertEquals(0, handler.getGuardTime());
		assertEquals(10, handler.getT0Parameters().getWaitingInteger());
	}

	@Test
	public void t1Parameters() throws Exception {
		/* TD1 T=1, TD2 T=1: TA3 IFSC 0xFE, TB3 BWI 5 CWI 3, TC3 CRC. */
		parse("3B808171FE5301");
		assertEquals(AudioJackReader.PROTOCOL_T1, handler.getSupportedProtocols());
		assertEquals(0xFE, handler.getT1Parameters().getIfsc());
		assertEquals(5, handler.getT1Parameters().getBlockWaitingInteger());
		assertEquals(3, handler.getT1Parameters().getCharacterWaitingInteger());
		assertEquals(1, handler.getT1Parameters().getChecksumType());

		parse("3B8001");
		assertEquals(32, handler.getT1Parameters().getIfsc());
		assertEquals(4, handler.getT1Parameters().getBlockWaitingInteger());
		assertEquals(13, handler.getT1Parameters().getCharacterWaitingInteger());
		assertEquals(0, handler.getT1Parameters().getChecksumType());
	}

	@Test
	public void specificMode() throws Exception {
		/* TA1 0x13, TD1 T=0 with TA2 0x01: specific T=1 at Fi 1, Di 3. */
		parse("3B90131001");
		assertEquals(AudioJackReader.CARD_SPECIFIC, cardState.getState());
		assertEquals(AudioJackReader.PROTOCOL_T1, handler.getActiveProtocol());
		assertEquals(3, handler.getDIndex());
		/* TA2 bit 0x10: the default Fi and Di. */
		parse("3B90131010");
		assertEquals(AudioJackReader.PROTOCOL_T0, handler.getActiveProtocol());
		assertEquals(1, handler.getDIndex());

		handler.reset();
		assertEquals(null, handler.getAtr());
		assertEquals(AudioJackReader.PROTOCOL_UNDEFINED, handler.getActiveProtocol());
	}

	@Test
	public void unsupportedAtrs() {
		/* A bad TS, TA1 missing, historical bytes missing, only T=2, no ATR. */
		for (String atr : new String[] { "3C00", "3B10", "3B02AA", "3B8002", "3B" }) {
			try {
				parse(atr);
				fail(atr);
			} catch (UnsupportedCardException e) {
			}
		}
	}
}
