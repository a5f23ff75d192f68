package com.jalrivio.calibration.pyroscience;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic register block operation: read or write a range of integer
 * registers. Represents the RMR/WTM pair of commands.
 *
 * <p>Read command:  {@code RMR <channel> <registerBlock> <start-register> <count>\r}
 * <p>Read response: {@code RMR <channel> <registerBlock> <start-register> <count> <v0> <v1> ...}
 * <p>Write command: {@code WTM <channel> <registerBlock> <start-register> <count> <v0> <v1> ...}
 * <p>Write response: identical to the write command (echo)
 *
 * Response values are parsed as 32-bit integers.
 */
record RegisterData(
		int channel,
		RegisterBlock registerBlock,
		int startRegister,
		int count,
		List<Integer> values
) {
	private static final String READ_COMMAND_PREFIX = "RMR";
	private static final String WRITE_COMMAND_PREFIX = "WTM";

	/**
	 * Canonical constructor so {@code values} is stored as an immutable copy
	 * of whatever list the caller passed. {@link List#copyOf} throws
	 * {@code NullPointerException} for a null list and for any null element.
	 */
	protected RegisterData(int channel, RegisterBlock registerBlock, int startRegister, int count, List<Integer> values) {
		// The parameter is replaced with an immutable copy before it is stored. Later changes to
		// the caller's list cannot alter this record.
		values = List.copyOf(values);
		this.channel = channel;
		this.count = count;
		this.registerBlock = registerBlock;
		this.startRegister = startRegister;
		this.values = values;
	}

	/**
	 * Parses a read or write response: {@code RMR|WTM <channel> <registerBlock> <start-reg> <count> <value>...}
	 */
	protected static RegisterData fromResponse(String response) {
		if (response == null) {
			throw new PyroScienceException("Malformed RMR/WTM response: <null>");
		}
		// Tokens 0 to 4 are the header and values start at index 5. Token 0 is not checked here;
		// receiveEcho has already matched it.
		final var tokens = response.trim().split("\\s+");
		try {
			final var channel = Integer.parseInt(tokens[1]);
			final var registerBlock = RegisterBlock.fromValue(Integer.parseInt(tokens[2]));
			final var startRegister = Integer.parseInt(tokens[3]);
			final var count = Integer.parseInt(tokens[4]);
			// Example: "RMR 1 0 0 2 10 20" has 7 tokens and count 2, so it needs at least 7. Extra
			// trailing tokens are ignored. A negative count passes this check, but new ArrayList
			// then throws and the response is reported as malformed.
			if (tokens.length < 5 + count) {
				throw new PyroScienceException("Malformed RMR/WTM response: expected %d values, got %d: %s".formatted(count, tokens.length - 5, response));
			}
			List<Integer> values = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				values.add(Integer.parseInt(tokens[5 + i]));
			}
			return new RegisterData(channel, registerBlock, startRegister, count, values);
		} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
			throw new PyroScienceException("Malformed RMR/WTM response: " + response);
		}
	}

	/**
	 * Serializes this command to its read wire string (without terminator).
	 */
	protected String toReadCommandString() {
		// A read carries only the header. Any values held by this record are not sent.
		return "%s %d %d %d %d".formatted(READ_COMMAND_PREFIX, channel, registerBlock.getValue(), startRegister, count);
	}

	/**
	 * Serializes this command to its write wire string (without terminator).
	 */
	protected String toWriteCommandString() {
		final var sb = new StringBuilder();
		// The header's count comes from the count field, not from values.size().
		sb.append("%s %d %d %d %d".formatted(WRITE_COMMAND_PREFIX, channel, registerBlock.getValue(), startRegister, count));
		for (final var value : values) {
			sb.append(' ').append(value);
		}
		return sb.toString();
	}
}
