/*
 * Tests how Foil reads a QR code and Foil.partial, the case-sensitive sensor-code check, and the
 * two register blocks that FoilConfiguration derives from a foil plus three settings values. The
 * exact expected register lists fix every scaling and default value.
 */
package com.jalrivio.calibration.pyroscience;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FoilTest {

	@Test
	void aFoilGivesItsFieldsAndBothRegisterBlocks() {
		final var foil = Foil.fromQrCode("#aPH#s0001#cXC7#f7.1,1.2345678,0.25#if3");
		assertEquals(new Foil("PH", "0001", "3", "XC7", 7.1, 1.2345678, 0.25), foil);
		assertTrue(PyroScienceCalibration.isSupportedSensor(foil));
		// partial leaves the first and third text fields null and both coefficients at zero.
		assertEquals(new Foil(null, "0002", null, "NB1", 7.2, 0.0, 0.0), Foil.partial("0002", "NB1", 7.2));

		final var configuration = new FoilConfiguration(foil, 21_000, 1013, 35);
		final var calibration = configuration.calibrationRegisters();
		// Foil numbers are stored as scaled integers: 1.2345678 gives R1 1 234 568 (rounded) and
		// 0.25 gives R2 250 000. Both calibration points keep 22 000 in their temperature slot,
		// not the 21 000 that was passed for the settings block.
		assertEquals(new CalibrationRegisters(1_234_568, 2140, 22_000, 0, 250_000, 11730, 22_000, 0, 0, 57800, 33900, 0, 0,
				904700, -5670, 7100, 1_034_000, -1108, -803, 0, -16280, 970, 126), calibration);
		final var settings = configuration.settingsRegisters();
		assertEquals(new SettingsRegisters(21_000, 1013, 35, 2, 2, 6, 3000, 0, 0, 0, 0, 3, 2, 1000, 0, 0, 0, 0), settings);
	}

	@Test
	void anUnsupportedOrMissingSensorCodeIsRejected() {
		final var unsupported = Foil.fromQrCode("#cZZ1#f7.1,1.2,0.2");
		final var missing = Foil.fromQrCode("#f7.1,1.2,0.2");
		assertAll(
				() -> assertFalse(PyroScienceCalibration.isSupportedSensor(unsupported)),
				() -> assertFalse(PyroScienceCalibration.isSupportedSensor(missing)),
				() -> assertFalse(PyroScienceCalibration.isSupportedSensor(null)),
				() -> assertFalse(PyroScienceCalibration.isSupportedSensor(Foil.fromQrCode("#cfa1#f7.1,1.2,0.2"))),
				() -> assertThrows(PyroScienceException.class, () -> Foil.partial("0002", "ZZ1", 7.2)),
				() -> assertThrows(PyroScienceException.class, () -> Foil.partial("0002", "F", 7.2)),
				() -> assertThrows(PyroScienceException.class, () -> new FoilConfiguration(unsupported, 21_000, 1013, 35)),
				() -> assertThrows(PyroScienceException.class, () -> new FoilConfiguration(missing, 21_000, 1013, 35)));
	}

	@Test
	void aQrCodeWithoutItsCoefficientsIsRejected() {
		// Missing coefficients, or only two of the three, fail while parsing. An unknown sensor
		// code parses fine and is caught only later.
		assertAll(
				() -> assertThrows(IllegalArgumentException.class, () -> Foil.fromQrCode("#aPH#s0001#cFA1")),
				() -> assertThrows(IllegalArgumentException.class, () -> Foil.fromQrCode("#cFA1#f7.1,1.2")));
	}
}
