/*
 * Tests StabilityResult.compute on readings where only R1 and R2 are set. It checks the pass
 * flags, the exact summary texts, drift scaled per minute, and argument checks in
 * StabilityCriteria and compute. Because the strings are compared exactly, any change in wording
 * or rounding fails here.
 */
package com.jalrivio.calibration.pyroscience;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StabilityResultTest {
	/**
	 * With a 60 000 ms interval, drift per reading equals drift per minute.
	 */
	private static final StabilityCriteria CRITERIA = new StabilityCriteria(3, 60_000L, 2250, 2250, 1_000_000, 300_000);

	private static CalibrationRegisters reading(int r1, int r2) {
		// R1 sits in the first register and R2 in the fifth; all the others are zero.
		return new CalibrationRegisters(r1, 0, 0, 0, r2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	@Test
	void steadyReadingsPass() {
		final var result = StabilityResult.compute(
				List.of(reading(1_200_000, 200_000), reading(1_200_002, 200_001), reading(1_200_004, 200_002)), CRITERIA);
		assertTrue(result.passed());
		// For R1 steps of 0, 2, 4 the sample SD is sqrt(8 / 2) = 2, and the least-squares slope is
		// 2 per reading, which is 2 per minute.
		assertEquals("Stable: SD R1=2, R2=1; drift R1=2, R2=1 counts/min", result.summary());
		assertEquals("", result.failureSummary());
	}

	@Test
	void aFailingWindowNamesEachThresholdItMisses() {
		final var result = StabilityResult.compute(
				List.of(reading(1_200_000, 200_000), reading(1_200_000, 205_000), reading(1_000_000, 300_000)), CRITERIA);
		assertFalse(result.passed());
		assertEquals("""
				• Noise too high: SD R1=115470, R2=56347 counts (max 2250)
				• Drift too high: R1=-100000, R2=50000 counts/min (max 2250)
				• R1=1000000 below minimum 1000000 counts (foil may be spent)
				• R2=300000 above maximum 300000 counts (wrong calibration buffer?)""", result.failureSummary());
	}

	@Test
	void aDriftWithinTheNoiseLimitStillFails() {
		// The SD of 0, 2000, 4000 is 2000, within 2250, but the drift of 2000 per minute exceeds
		// 1000.
		final var result = StabilityResult.compute(
				List.of(reading(1_200_000, 200_000), reading(1_200_000, 202_000), reading(1_200_000, 204_000)),
				new StabilityCriteria(3, 60_000L, 2250, 1000, 1_000_000, 300_000));
		assertTrue(result.noisePassed());
		assertFalse(result.driftPassed());
		assertFalse(result.passed());
	}

	@Test
	void driftIsJudgedPerMinuteAtTheReadingInterval() {
		// 100 counts per reading every 10 s is 600 counts per minute, over the 300 limit.
		final var result = StabilityResult.compute(
				List.of(reading(1_200_000, 200_000), reading(1_200_100, 200_000), reading(1_200_200, 200_000)),
				new StabilityCriteria(3, 10_000L, 2250, 300, 1_000_000, 300_000));
		assertEquals(600, result.slopeR1PerMin(), 1e-9);
		assertFalse(result.driftPassed());
	}

	@Test
	void tooFewReadingsOrANegativeIntervalAreRejected() {
		// Rejects a single reading, a negative interval, and a compute call with fewer readings
		// than the criteria ask for.
		assertAll(
				() -> assertThrows(IllegalArgumentException.class, () -> new StabilityCriteria(1, 60_000L, 2250, 2250, 1_000_000, 300_000)),
				() -> assertThrows(IllegalArgumentException.class, () -> new StabilityCriteria(3, -1L, 2250, 2250, 1_000_000, 300_000)),
				() -> assertThrows(IllegalArgumentException.class, () -> StabilityResult.compute(List.of(reading(1_200_000, 200_000)), CRITERIA)));
	}
}
