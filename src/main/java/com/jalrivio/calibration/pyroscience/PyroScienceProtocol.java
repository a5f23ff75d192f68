package com.jalrivio.calibration.pyroscience;

import com.jalrivio.transport.Transport;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade over the PyroScience serial protocol. Translates public use cases
 * (calibrate, read/write registers, reset, save to flash) into the command
 * value objects defined alongside this class, then dispatches them through
 * a {@link Transport}.
 * <p>
 * Each operation follows the same pipeline:
 * <ol>
 *   <li>Build a command value object.</li>
 *   <li>Serialize it to its wire string.</li>
 *   <li>{@linkplain #sendAndReceive(String) sendAndReceive} it to the device.</li>
 *   <li>Where the operation returns data, parse the response back into the
 *       returned type.</li>
 * </ol>
 * <p>
 * {@link #wakeUp()} is the one operation that bypasses this pipeline, because
 * waking the device means sending a bare carriage return that produces no echo.
 */
public class PyroScienceProtocol {
	private static final Logger LOG = LoggerFactory.getLogger(PyroScienceProtocol.class);
	/**
	 * Total transmissions per command, the first one included. A retryable error on the third
	 * attempt is thrown, not retried.
	 */
	private static final int ATTEMPTS = 3;
	private static final int CHANNEL = 1;
	/**
	 * Default read window for each attempt. Also how long wakeUp waits for any reply.
	 */
	private static final long TIMEOUT = 10_000L;
	/**
	 * Used only by saveToFlash. Every other command gets the 10-second TIMEOUT.
	 */
	private static final long SAVE_TO_FLASH_TIMEOUT = 30_000L;
	private final Transport transport;

	/**
	 * Creates a protocol facade bound to the provided transport.
	 *
	 * @param transport byte transport used for sending commands and receiving responses
	 */
	public PyroScienceProtocol(
			Transport transport
	) {
		this.transport = transport;
	}

	/**
	 * Sends a pH calibration point to the instrument using the provided point type and
	 * compensation values. Retry and echo matching follow the shared command pipeline.
	 *
	 * @param calPointType calibration point type
	 * @param ph calibration pH
	 * @param temperature calibration temperature expressed in millidegrees Celsius
	 * @param salinity calibration salinity expressed in milligrams per litre
	 * @throws PyroScienceException when the device rejects the command after the built-in
	 *         retry pipeline or the response is malformed
	 * @throws IOException when transport fails or no matching response arrives in time
	 */
	@Deprecated
	public void calibrate(CalPointType calPointType, int ph, int temperature, int salinity) throws IOException {
		LOG.atInfo()
				.addKeyValue("calPointType", calPointType)
				.addKeyValue("ph", ph)
				.addKeyValue("temperatureMilliC", temperature)
				.addKeyValue("salinityMilliGramsPerLitre", salinity)
				.log("calibrating point (CPH)");
		final var command = new CalibratePh(CHANNEL, calPointType, ph, temperature, salinity);
		CalibratePh.fromResponse(sendAndReceive(command.toCommandString()));
	}

	/**
	 * Reads the 23 consecutive calibration registers from block {@code 1}.
	 *
	 * @throws PyroScienceException when the device rejects the command after the built-in
	 *         retry pipeline or the response is malformed
	 * @throws IOException when transport fails or no matching response arrives in time
	 */
	public CalibrationRegisters readCalibrationRegisters() throws IOException {
		LOG.info("reading calibration registers");
		// Starts at register 0 and reads the whole calibration block.
		final var command = new RegisterData(CHANNEL, RegisterBlock.CALIBRATION, 0, CalibrationRegisters.REGISTER_COUNT, List.of());
		final var rx = sendAndReceive(command.toReadCommandString());
		return CalibrationRegisters.fromRegisterData(RegisterData.fromResponse(rx));
	}

	/**
	 * Reads the full settings block (18 registers) from block {@code 0}.
	 *
	 * @throws PyroScienceException when the device rejects the command after the built-in
	 *         retry pipeline or the response is malformed
	 * @throws IOException when transport fails or no matching response arrives in time
	 */
	public SettingsRegisters readSettingsRegisters() throws IOException {
		LOG.info("reading settings registers");
		final var command = new RegisterData(CHANNEL, RegisterBlock.SETTINGS, 0, SettingsRegisters.REGISTER_COUNT, List.of());
		final var rx = sendAndReceive(command.toReadCommandString());
		return SettingsRegisters.fromRegisterData(RegisterData.fromResponse(rx));
	}

	/**
	 * Reboots the module and waits for the {@code #RSET} echo.
	 *
	 * @throws PyroScienceException when the device rejects the reset command after the
	 *         built-in retry pipeline
	 * @throws IOException when transport fails or no matching response arrives in time
	 */
	public void reset() throws IOException {
		LOG.info("resetting module (#RSET)");
		final var command = new ResetDevice();
		sendAndReceive(command.toCommandString());
	}

	/**
	 * Persists the current register set to flash and waits for the save acknowledgment.
	 *
	 * @throws PyroScienceException when the device rejects the flash-save command after the
	 *         built-in retry pipeline
	 * @throws IOException when transport fails or no matching response arrives in time
	 */
	public void saveToFlash() throws IOException {
		LOG.info("saving registers to flash");
		final var command = new SaveToFlash(CHANNEL);
		sendAndReceive(command.toCommandString(), SAVE_TO_FLASH_TIMEOUT);
	}

	/**
	 * Sends a bare carriage return to wake the module. Any response within the timeout
	 * window is read and ignored; a timeout is equally acceptable and only logged.
	 * Bypasses {@link #sendAndReceive(String)}, which waits for an echoed command
	 * that a bare carriage return does not produce.
	 */
	public void wakeUp() throws IOException {
		LOG.info("waking up module (bare CR)");
		// A transmit failure still propagates. Only the read below is allowed to fail.
		transport.transmit("\r");
		try {
			// Reading the reply, if any, takes it off the line. Every IOException from this read
			// is swallowed, not just a timeout.
			transport.receiveLine(TIMEOUT);
		} catch (IOException noResponse) {
			LOG.atDebug().addKeyValue("reason", noResponse.getMessage()).log("no wake-up response (expected)");
		}
	}

	/**
	 * Two separate WTM writes, sent in order. If the second fails, the first batch is already
	 * written. The echoed values are checked against the input, but nothing is saved to flash
	 * here; call saveToFlash for that.
	 */
	public CalibrationRegisters writeCalibrationRegisters(CalibrationRegisters registers) throws IOException {
		LOG.atInfo().addKeyValue("registers", registers).log("writing calibration registers");
		final var batch1 = registers.toFirstBatch(CHANNEL);
		final var rx1 = sendAndReceive(batch1.toWriteCommandString());
		final var batch2 = registers.toSecondBatch(CHANNEL);
		final var rx2 = sendAndReceive(batch2.toWriteCommandString());
		// Both echoes are parsed only after both writes succeed. A malformed first echo is
		// reported only after the second batch has been sent.
		final var written = CalibrationRegisters.fromBatches(RegisterData.fromResponse(rx1), RegisterData.fromResponse(rx2));
		// Record equality compares every register. Any value the device changed or clamped makes
		// this throw, even though the write was accepted.
		if (!written.equals(registers)) {
			throw new PyroScienceException(
					"Calibration register write-echo did not match input (got %s, wanted %s)".formatted(written, registers)
			);
		}
		return written;
	}

	/**
	 * Single WTM write of all 18 settings registers. Not persisted until saveToFlash is called.
	 */
	public SettingsRegisters writeSettingsRegisters(SettingsRegisters registers) throws IOException {
		LOG.atInfo().addKeyValue("registers", registers).log("writing settings registers");
		final var command = registers.toRegisterData(CHANNEL);
		final var rx = sendAndReceive(command.toWriteCommandString());
		final var written = SettingsRegisters.fromRegisterData(RegisterData.fromResponse(rx));
		if (!written.equals(registers)) {
			throw new PyroScienceException(
					"Settings register write-echo did not match input (got %s, wanted %s)".formatted(written, registers)
			);
		}
		return written;
	}

	/**
	 * Sends a command string and returns the raw response with the default 10-second timeout.
	 */
	private String sendAndReceive(String command) throws IOException {
		return sendAndReceive(command, TIMEOUT);
	}

	/**
	 * Sends a command string (without terminator) followed by a carriage return and
	 * returns the raw response line.
	 *
	 * <p>Retries up to 3 times when the device returns a retryable PyroScience error code,
	 * with an explicit {@link Transport#flush()} before each transmission so stale lines
	 * in the receive buffer are dropped. Non-retryable codes throw immediately.
	 *
	 * <p>Receives lines until it finds one that is either an error response or an echo
	 * of the command that was sent; lines answering a different command are discarded.
	 * The expected echo is the command's first token (e.g. {@code RMR}, {@code #RSET}).
	 */
	private String sendAndReceive(String command, long timeoutMillis) throws IOException {
		// Only the command name is matched, never the channel or arguments. For example, "RMR 1 1
		// 0 23" expects "RMR". A late reply to an earlier RMR would therefore also match, which is
		// why the buffer is flushed each attempt.
		final var expectedPrefix = command.trim().split("\\s+")[0];
		for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
			transport.flush();
			LOG.atDebug().addKeyValue("attempt", attempt).addKeyValue("maxAttempts", ATTEMPTS).addKeyValue("tx", command).log("transmit");
			transport.transmit(command + "\r");
			// A timeout here is an IOException and escapes the loop immediately. Only error
			// responses from the device are retried.
			final var rx = receiveEcho(expectedPrefix, timeoutMillis);
			LOG.atDebug().addKeyValue("rx", rx).log("receive");
			// Error detection comes before any parsing, so callers only ever see non-error lines.
			if (!PyroScienceException.isErrorResponse(rx)) {
				return rx;
			}
			final var errorCode = PyroScienceException.parseErrorCode(rx);
			final var exception = new PyroScienceException(errorCode, command);
			// A retryable code on the last attempt falls through and is thrown like a
			// non-retryable one.
			if (exception.isRetryable() && attempt < ATTEMPTS) {
				LOG.atWarn().addKeyValue("errorCode", errorCode).addKeyValue("command", command).addKeyValue("attempt", attempt).addKeyValue("maxAttempts", ATTEMPTS).log("retryable error, retrying");
				continue;
			}
			LOG.atError().addKeyValue("command", command).addKeyValue("errorCode", errorCode).log("command failed");
			throw exception;
		}
		LOG.atError().addKeyValue("command", command).addKeyValue("maxAttempts", ATTEMPTS).log("no response after retries");
		throw new PyroScienceException("No response after %d attempts: %s".formatted(ATTEMPTS, command));
	}

	/**
	 * Receives response lines until one is an error or echoes {@code expectedPrefix},
	 * discarding anything else. The absolute deadline means a steady stream of foreign
	 * lines cannot keep a read alive past {@code timeoutMillis}.
	 */
	private String receiveEcho(String expectedPrefix, long timeoutMillis) throws IOException {
		// The deadline is computed once per attempt. With a 10_000 ms window and 4_000 ms spent
		// discarding foreign lines, the next receiveLine gets only 6_000 ms.
		final var deadline = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			final var remaining = deadline - System.currentTimeMillis();
			if (remaining <= 0) {
				throw new IOException("Timed out waiting for %s response".formatted(expectedPrefix));
			}
			final var line = transport.receiveLine(remaining);
			// The error check does not depend on the prefix. An error reply is accepted even
			// though it does not echo the command.
			if (PyroScienceException.isErrorResponse(line) || matchesPrefix(line, expectedPrefix)) {
				return line;
			}
			LOG.atDebug().addKeyValue("rx", line).log("discarding foreign response line");
		}
	}

	private static boolean matchesPrefix(String line, String expectedPrefix) {
		// A null line counts as a non-match, so the loop keeps reading until the deadline.
		if (line == null) {
			return false;
		}
		// A blank line splits to a single empty token and never matches.
		final var tokens = line.trim().split("\\s+");
		return expectedPrefix.equals(tokens[0]);
	}
}
