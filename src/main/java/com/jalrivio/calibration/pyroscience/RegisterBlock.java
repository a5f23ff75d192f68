package com.jalrivio.calibration.pyroscience;

/**
 * Register addressing blocks exposed by the PyroScience firmware.
 *
 * <ul>
 *   <li>{@code SETTINGS (0)} — settings registers (18 registers)</li>
 *   <li>{@code CALIBRATION (1)} — calibration registers (23 registers)</li>
 *   <li>{@code RESULTS (3)} — measurement results</li>
 *   <li>{@code ANALOG_OUTPUT (4)} — analog output configuration</li>
 * </ul>
 */
enum RegisterBlock {
	SETTINGS(0),
	CALIBRATION(1),
	/**
	 * Values are wire numbers, not ordinals, and 2 has no constant. Always map through fromValue
	 * or getValue, never through ordinal().
	 */
	RESULTS(3),
	ANALOG_OUTPUT(4);

	private final int value;

	RegisterBlock(int value) {
		this.value = value;
	}

	/**
	 * An unknown number throws IllegalArgumentException. RegisterData.fromResponse turns that into
	 * a PyroScienceException.
	 */
	public static RegisterBlock fromValue(int value) {
		for (final var type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown register block type: " + value);
	}

	public int getValue() {
		return value;
	}
}
