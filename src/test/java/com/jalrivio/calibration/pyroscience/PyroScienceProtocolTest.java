/*
 * Tests how PyroScienceProtocol handles replies, using a transport that answers from a fixed queue
 * whatever was sent, so each test scripts its exact reply sequence. A retryable error is resent up
 * to three times, and a critical one throws at once. Lines answering other commands are skipped,
 * silence becomes an IOException, and a mismatched or malformed echo throws PyroScienceException.
 */
package com.jalrivio.calibration.pyroscience;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.transport.Transport;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;

class PyroScienceProtocolTest {
	/**
	 * Carries only the sensor code and coefficients, which is enough for both register blocks.
	 */
	private static final Foil FOIL = Foil.fromQrCode("#cFA1#f7.25,1.25,0.2");

	/** Records what is sent and answers with the scripted lines in order, whatever was sent. */
	private static final class ScriptedTransport implements Transport {
		private final List<String> sent = new ArrayList<>();
		private final Deque<String> replies;

		ScriptedTransport(String... replies) {
			this.replies = new ArrayDeque<>(List.of(replies));
		}

		@Override
		public void transmit(String data) {
			sent.add(data);
		}

		@Override
		public String receiveLine(long timeoutMillis) throws IOException {
			if (replies.isEmpty()) {
				// An empty queue stands for a timeout; timeoutMillis is ignored.
				throw new IOException("timed out");
			}
			return replies.poll();
		}

		@Override
		public void flush() {
		}
	}

	@Test
	void aRetryableErrorIsSentThreeTimesThenThrown() {
		// The fourth reply is never read: the protocol gives up after the third error instead of
		// sending again.
		final var transport = new ScriptedTransport("#ERRO-13", "#ERRO-13", "#ERRO-13", "SVS 1");
		final var error = assertThrows(PyroScienceException.class, () -> new PyroScienceProtocol(transport).saveToFlash());
		assertTrue(error.isRetryable());
		// Each command goes out with a trailing carriage return.
		assertEquals(List.of("SVS 1\r", "SVS 1\r", "SVS 1\r"), transport.sent);
	}

	@Test
	void aCriticalErrorIsThrownAtOnce() {
		final var transport = new ScriptedTransport("#ERRO-26", "#RSET");
		final var error = assertThrows(PyroScienceException.class, () -> new PyroScienceProtocol(transport).reset());
		// The message holds the error code, its text and the command that failed.
		assertEquals("PyroScience error -26: Unknown command (#RSET)", error.getMessage());
		assertEquals(1, transport.sent.size());
	}

	@Test
	void linesAnsweringAnotherCommandAreSkipped() {
		// "SVS 1" and the RMR line answer other commands and are skipped until "#RSET" arrives.
		final var transport = new ScriptedTransport("SVS 1", "RMR 1 0 0 1 5", "#RSET");
		assertDoesNotThrow(() -> new PyroScienceProtocol(transport).reset());
		assertEquals(1, transport.sent.size());
	}

	@Test
	void noReplyIsAnIOException() {
		assertThrows(IOException.class, () -> new PyroScienceProtocol(new ScriptedTransport()).reset());
	}

	@Test
	void aWriteEchoThatDiffersFromWhatWasWrittenThrows() {
		final var settings = SettingsRegisters.fromFoil(FOIL, 22_000, 1013, 0);
		// Changing 22000 to 21000 in the echo imitates a module that stored a value other than the
		// one written.
		final var clamped = settings.toRegisterData(1).toWriteCommandString().replace(" 22000 ", " 21000 ");
		final var protocol = new PyroScienceProtocol(new ScriptedTransport(clamped));
		assertThrows(PyroScienceException.class, () -> protocol.writeSettingsRegisters(settings));
	}

	@Test
	void malformedRepliesAreReported() {
		final var registers = CalibrationRegisters.fromFoil(FOIL);
		assertAll(
				() -> assertThrows(PyroScienceException.class,
						() -> new PyroScienceProtocol(new ScriptedTransport("RMR 1 0 0 18 1 2")).readSettingsRegisters()),
				() -> assertThrows(PyroScienceException.class,
						() -> new PyroScienceProtocol(new ScriptedTransport("WTM 1 1 0 13 x", "WTM 1 1 13 10"))
								.writeCalibrationRegisters(registers)),
				() -> assertThrows(PyroScienceException.class,
						() -> new PyroScienceProtocol(new ScriptedTransport("CPH 1 7 11730 22000 0"))
								.calibrate(CalPointType.HIGH, 11730, 22_000, 0)));
	}
}
