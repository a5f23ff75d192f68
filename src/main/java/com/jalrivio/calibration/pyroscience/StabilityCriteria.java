package com.jalrivio.calibration.pyroscience;

/**
 * Parameters for a multi-reading stability calibration sequence.
 *
 * @param numberOfReadings number of readings to accumulate before checking stability,
 *                         must be at least 2
 * @param intervalMs time between readings in milliseconds, must not be negative
 * @param noiseMaxCounts maximum allowed noise, in counts
 * @param driftMaxCountsPerMin maximum allowed drift, in counts per minute
 * @param r1MinCounts minimum required R1 value, in counts
 * @param r2MaxCounts maximum allowed R2 value, in counts
 */
public record StabilityCriteria(
		int numberOfReadings,
		long intervalMs,
		int noiseMaxCounts,
		int driftMaxCountsPerMin,
		int r1MinCounts,
		int r2MaxCounts
) {

	/**
	 * Creates a new StabilityCriteria with parameter restrictions
	 *
	 * @throws IllegalArgumentException when {@code numberOfReadings} is below 2 or
	 *         {@code intervalMs} is negative
	 */
	public StabilityCriteria {
		// Only these two components are validated. Negative noise, drift or R1/R2 limits are
		// accepted as given.
		if (numberOfReadings < 2) {
			throw new IllegalArgumentException("numberOfReadings must be >= 2, got " + numberOfReadings);
		}
		if (intervalMs < 0) {
			throw new IllegalArgumentException("intervalMs must be >= 0, got " + intervalMs);
		}
	}

	/** @return default scan configuration */
	public static StabilityCriteria defaults() {
		// 3 readings 60_000 ms apart, with noise and drift limits of 2250, R1 at least 1_000_000
		// and R2 at most 300_000 counts.
		return new StabilityCriteria(3, 60_000L, 2250, 2250, 1_000_000, 300_000);
	}
}
