/*
 * Tests the pH arithmetic of OpticalPH on fixed coefficients. A two-point calibration must return
 * each buffer's pH, and rawPh and rawCorrectedPh must invert pH and correctedPh. The drift steps
 * must scale TOP and BOTTOM by exact exponential factors, and bad inputs must throw. The
 * tolerances go down to 1e-15, so even a change in evaluation order can break these tests.
 */
package com.jalrivio.calibration.pyroscience;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OpticalPHTest {
	private static final OpHSpotCoefficients SPOT = new OpHSpotCoefficients(7.25, 1.048, 0.002, -0.003, 0.001, -0.009, 2.33, 0.25);
	/**
	 * Arguments are signal r, buffer pH, temperature and salinity. The acid point has the larger
	 * signal; swapping the two points throws, and so does giving both the same pH.
	 */
	private static final OpHCalibrationPoint ACID = new OpHCalibrationPoint(1.2, 2.14, 25, 0);
	private static final OpHCalibrationPoint BASE = new OpHCalibrationPoint(0.3, 11.73, 15, 35);

	@Test
	void aTwoPointCalibrationGivesBackEachPointsPh() {
		final var cal = OpticalPH.calibrate(SPOT, ACID, BASE);
		assertEquals(2.14, OpticalPH.pH(SPOT, cal, ACID.r(), ACID.temperature(), ACID.salinity(), 0), 1e-9);
		assertEquals(11.73, OpticalPH.pH(SPOT, cal, BASE.r(), BASE.temperature(), BASE.salinity(), 0), 1e-9);
		// A signal outside TOP'..BOTTOM' has no pH.
		assertTrue(Double.isNaN(OpticalPH.pH(SPOT, cal, 2 * cal.top(), 20, 0, 0)));
	}

	@Test
	void rawPhIsTheInverseOfPh() {
		final var cal = OpticalPH.calibrate(SPOT, ACID, BASE);
		// Uses the same trailing temperature, salinity and pressure arguments as the pH call that
		// inverts it.
		final var r = OpticalPH.rawPh(SPOT, cal, 7.4, 18, 20, 0.05);
		assertEquals(7.4, OpticalPH.pH(SPOT, cal, r, 18, 20, 0.05), 1e-9);
	}

	@Test
	void salinityAndPressureCorrectionAndItsInverse() {
		final var corrected = OpticalPH.correctedPh(2.33, 0.25, 0.001, 7.4, 35, 100);
		assertEquals(7.4, OpticalPH.rawCorrectedPh(2.33, 0.25, 0.001, corrected, 35, 100), 1e-12);
		// At salinity 7.5 the ionic-strength shift vanishes and only the pressure term is left.
		assertEquals(7.3, OpticalPH.correctedPh(2.33, 0.25, 0.001, 7.4, 7.5, 100), 1e-6);
		// Negative salinity counts as fresh water.
		assertEquals(OpticalPH.salinityDelta(2.33, 0.25, 0), OpticalPH.salinityDelta(2.33, 0.25, -5));
	}

	@Test
	void driftSteps() {
		final var cal = new OpHCalibrationResult(1.0, 0.5);
		// Expected result: TOP is multiplied by exp(-e^-1), about 0.692, and BOTTOM 0.5 by e^-2.
		final var hydrated = OpticalPH.applyHydrationDrift(cal, new OpHHydrationDriftCoefficients(1.0, 293.15, 2.0, 0), 20, 1);
		assertEquals(Math.exp(-Math.exp(-1)), hydrated.top(), 1e-12);
		assertEquals(0.5 * Math.exp(-2), hydrated.bottom(), 1e-12);
		// Factors are exp(-0.01 × 10) for TOP and exp(-0.02 × 10) for BOTTOM, each coefficient
		// multiplied by the 10.
		final var photodegraded = OpticalPH.applyPhotodegradationDrift(cal, new OpHPhotodegradationDriftCoefficients(0.01, 0.02), 10);
		assertEquals(Math.exp(-0.1), photodegraded.top(), 1e-12);
		assertEquals(0.5 * Math.exp(-0.2), photodegraded.bottom(), 1e-12);

		// The default models: TOP falls about 14 % over 100 days at 20 °C, and by pTop per sample.
		assertEquals(0.1447, OpticalPH.hydrationDrift(8_640_000_000L, 60_000, 7.4, 20, 0, 35, 1.0, 0.5), 1e-4);
		// 90 000 / 60 000 = 1.5 is the multiplier in the exponent. A zero second argument is
		// rejected in invalidInputsAreRejected.
		assertEquals(1 - Math.exp(-3.3056e-8 * 1.5), OpticalPH.photodegradationDrift(90_000, 60_000, 7.4, 20, 0, 35, 1.0, 0.5), 1e-15);
	}

	@Test
	void invalidInputsAreRejected() {
		assertAll(
				() -> assertThrows(IllegalArgumentException.class, () -> OpticalPH.calibrate(SPOT, BASE, ACID)),
				() -> assertThrows(IllegalArgumentException.class,
						() -> OpticalPH.calibrate(SPOT, ACID, new OpHCalibrationPoint(0.3, 2.14, 15, 35))),
				() -> assertThrows(IllegalArgumentException.class,
						() -> OpticalPH.photodegradationDrift(90_000, 0, 7.4, 20, 0, 35, 1.0, 0.5)),
				() -> assertEquals("salinity must be finite, got NaN", assertThrows(IllegalArgumentException.class,
						() -> new OpHCalibrationPoint(1.2, 2.14, 25, Double.NaN)).getMessage()),
				() -> assertThrows(IllegalArgumentException.class, () -> new OpHCalibrationResult(1.0, Double.NEGATIVE_INFINITY)));
	}
}
