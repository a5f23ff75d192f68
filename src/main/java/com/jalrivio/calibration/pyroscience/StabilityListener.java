package com.jalrivio.calibration.pyroscience;

/**
 * Observer for the state of a multi-reading stability calibration sequence.
 *
 * <p>All methods are optional — default implementations are no-ops so callers
 * can implement only the events they care about.
 */
public interface StabilityListener {

	/** Fired when a calibration reading is started. */
	default void onReadingStarted(int readingIndex, int totalReadings) {
	}

	/** Fired when a calibration reading is complete, with the registers read for it. */
	default void onReadingComplete(int readingIndex, int totalReadings, CalibrationRegisters registers) {
	}

	/**
	 * Fired while waiting for the next reading.
	 *
	 * @param readingIndex index of the reading to take next
	 * @param totalReadings total number of readings to take
	 * @param secondsRemaining seconds until the next reading
	 */
	default void onWaiting(int readingIndex, int totalReadings, int secondsRemaining) {
	}
}
