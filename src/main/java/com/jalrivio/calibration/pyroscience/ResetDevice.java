package com.jalrivio.calibration.pyroscience;

/**
 * Reboots the module.
 *
 * Wire format:
 * <ul>
 *   <li>Command:  {@code #RSET}</li>
 *   <li>Response: {@code #RSET}</li>
 * </ul>
 */
record ResetDevice() {
	private static final String COMMAND_PREFIX = "#RSET";

	/**
	 * Serializes to its wire string (without terminator). Fixed string — the
	 * {@code #RSET} command takes no arguments.
	 */
	protected String toCommandString() {
		// The reply is the same token, so sendAndReceive waits for "#RSET" as the echo.
		return COMMAND_PREFIX;
	}
}
