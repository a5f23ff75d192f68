package com.jalrivio.calibration.pyroscience;

/**
 * Persists the currently stored register set to flash memory.
 *
 * Wire format:
 * <ul>
 *   <li>Command:  {@code SVS <channel>}</li>
 *   <li>Response: {@code SVS <channel>}</li>
 * </ul>
 */
record SaveToFlash(int channel) {
	private static final String COMMAND_PREFIX = "SVS";

	/**
	 * Parses a response line into a {@code SaveToFlash}.
	 */
	protected static SaveToFlash fromResponse(String response) {
		// No length or number checks. A missing channel throws ArrayIndexOutOfBoundsException and
		// a non-numeric one throws NumberFormatException, not PyroScienceException.
		final var tokens = response.trim().split("\\s+");
		return new SaveToFlash(Integer.parseInt(tokens[1]));
	}

	/**
	 * Serializes to its wire string (without terminator)
	 */
	protected String toCommandString() {
		// For example, channel 1 gives "SVS 1", and the echo prefix is "SVS".
		return "%s %d".formatted(COMMAND_PREFIX, channel);
	}
}
