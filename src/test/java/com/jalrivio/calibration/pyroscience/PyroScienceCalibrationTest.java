/*
 * Drives PyroScienceCalibration end to end against SimulatedPyroScienceDevice. Most results are
 * checked by reading back after rebootModule, so only values that reached flash count. Each test
 * gets a fresh device and calibration instance, so no register state carries over between tests.
 * The stability tests see progress through listener callbacks and the final StabilityResult.
 */
package com.jalrivio.calibration.pyroscience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.stubs.SimulatedPyroScienceDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class PyroScienceCalibrationTest {
	/**
	 * These FA1 coefficients become R1 1 250 000, R2 200 000 and pKa 7250, as
	 * configureCalibrationWritesTheFoilsRegistersAndSavesThem asserts.
	 */
	private static final Foil FOIL = Foil.fromQrCode("#aPH#s0001#cFA1#f7.25,1.25,0.2#if1");
	/**
	 * A 50 ms interval keeps the waits short; the listener still reports 1 s remaining, as the
	 * event list shows.
	 */
	private static final StabilityCriteria CRITERIA = new StabilityCriteria(3, 50L, 2250, 2250, 1_000_000, 300_000);

	private final SimulatedPyroScienceDevice device = new SimulatedPyroScienceDevice();
	private final PyroScienceCalibration calibration = new PyroScienceCalibration(device);

	/** Reboots the module behind the library's back: RAM is reloaded from flash. */
	private void rebootModule() throws IOException {
		// Goes straight to the simulator, bypassing the library, so its "#RSET" reply stays
		// queued. The reads that follow still pass in spite of it.
		device.transmit("#RSET\r");
	}

	@Test
	void wakeUpAcceptsNoReplyAndTheNextCommandStillWorks() throws IOException {
		calibration.wakeUp();
		// A fresh module reads temperature 0; getting that value shows the command after wakeUp
		// received its own reply.
		assertEquals(0, calibration.readSettingsRegisters().temperature());
	}

	@Test
	void readsBothRegisterBlocksInWireOrder() throws IOException {
		// Distinct values 100..122 and 200..217, written raw over WTM, catch any register that is
		// swapped or shifted while parsing.
		final var calibrationValues = IntStream.range(100, 123).boxed().toList();
		final var settingsValues = IntStream.range(200, 218).boxed().toList();
		device.transmit(new RegisterData(1, RegisterBlock.CALIBRATION, 0, 23, calibrationValues).toWriteCommandString() + "\r");
		device.transmit(new RegisterData(1, RegisterBlock.SETTINGS, 0, 18, settingsValues).toWriteCommandString() + "\r");

		assertEquals(calibrationValues, calibration.readCalibrationRegisters().toRegisterData(1).values());
		assertEquals(settingsValues, calibration.readSettingsRegisters().toRegisterData(1).values());
	}

	@Test
	void configureCalibrationWritesTheFoilsRegistersAndSavesThem() throws IOException {
		final var written = calibration.configureCalibration(FOIL);
		assertEquals(1_250_000, written.r1());
		assertEquals(200_000, written.r2());
		assertEquals(7250, written.pKa());
		assertEquals(1_048_000, written.slope());

		rebootModule();
		assertEquals(written, calibration.readCalibrationRegisters());
	}

	@Test
	void configureSettingsWritesTheFoilsRegistersAndSavesThem() throws IOException {
		final var written = calibration.configureSettings(FOIL, 22_000, 1013, 35);
		assertEquals(List.of(22_000, 1013, 35, 2, 2, 6, 3000, 0, 0, 0, 0, 3, 2, 0, 0, 0, 0, 0),
				written.toRegisterData(1).values());

		rebootModule();
		assertEquals(written, calibration.readSettingsRegisters());
	}

	@Test
	void calibratingAPointResetsRecordsTheSignalAndSaves() throws IOException {
		// The foil's registers are kept as the baseline that registers 8 to 22 must still match at
		// the end.
		final var foil = calibration.configureCalibration(FOIL).toRegisterData(1).values();
		device.setSignal(1_100_000);
		// The simulator records the current signal in register 0 and the temperature and salinity
		// in registers 2 and 3. Register 1 keeps the foil's 2140.
		calibration.calibrateLow(25_000, 35);
		device.setSignal(210_000);
		calibration.calibrateHigh(24_000, 30);
		// An unsaved offset, which the reset at the start of the next calibration drops.
		device.transmit("WTM 1 1 8 1 77\r");
		calibration.calibrateOffset(7000, 22_000, 0);

		rebootModule();
		final var expected = new ArrayList<>(List.of(1_100_000, 2140, 25_000, 35, 210_000, 11730, 24_000, 30));
		// Registers 8 to 22 equal the foil's values, so neither the written 77 nor the offset
		// calibration survives in flash.
		expected.addAll(foil.subList(8, 23));
		assertEquals(expected, calibration.readCalibrationRegisters().toRegisterData(1).values());
	}

	@Test
	void steadyReadingsPassAreSavedAndReported() throws IOException {
		calibration.configureCalibration(FOIL);
		device.setSignal(210_000);
		final var events = new ArrayList<String>();
		// onWaiting may repeat with the same seconds, which is why the event list is passed
		// through distinct() before comparing.
		final var result = calibration.calibrateHighWithStability(22_000, 0, CRITERIA, new StabilityListener() {
			@Override
			public void onReadingStarted(int readingIndex, int totalReadings) {
				events.add("started " + readingIndex + "/" + totalReadings);
			}

			@Override
			public void onReadingComplete(int readingIndex, int totalReadings, CalibrationRegisters registers) {
				events.add("complete " + readingIndex + " r2=" + registers.r2());
			}

			@Override
			public void onWaiting(int readingIndex, int totalReadings, int secondsRemaining) {
				events.add("waiting " + readingIndex + " " + secondsRemaining + "s");
			}
		});

		assertTrue(result.passed());
		// Each reading is started and then completed, with a wait before the next one and no wait
		// after the last.
		assertEquals(List.of("started 1/3", "complete 1 r2=210000", "waiting 2 1s", "started 2/3", "complete 2 r2=210000",
				"waiting 3 1s", "started 3/3", "complete 3 r2=210000"), events.stream().distinct().toList());
		rebootModule();
		// A passing run has saved the high point's R2 to flash.
		assertEquals(210_000, calibration.readCalibrationRegisters().r2());
	}

	@Test
	void noisyReadingsFailAndRestoreTheRegistersReadBefore() throws IOException {
		final var before = calibration.configureCalibration(FOIL);
		final var result = calibration.calibrateLowWithStability(22_000, 0, CRITERIA, new StabilityListener() {
			@Override
			public void onReadingStarted(int readingIndex, int totalReadings) {
				// Each reading sees a signal 50 000 counts higher. At a 50 ms interval that is a
				// drift of 60 000 000 counts per minute, far above the 2250 limit.
				device.setSignal(1_100_000 + readingIndex * 50_000);
			}
		});

		assertFalse(result.passed());
		assertEquals(List.of(1_150_000, 1_200_000, 1_250_000), result.readings().stream().map(CalibrationRegisters::r1).toList());
		// A failed run leaves the registers read before the run in place, both in RAM and, after
		// the reboot, in flash.
		assertEquals(before, calibration.readCalibrationRegisters());
		rebootModule();
		assertEquals(before, calibration.readCalibrationRegisters());
	}

	@Test
	void aStabilityCalibrationRunsWithoutAListener() throws IOException {
		calibration.configureCalibration(FOIL);
		// A null listener is accepted. The readings stay at the foil's steady R1 and R2, which are
		// inside the limits.
		assertTrue(calibration.calibrateOffsetWithStability(7000, 22_000, 0, CRITERIA, null).passed());
	}

	@Test
	void replacingAPointOrTheOffsetChangesOnlyThoseRegisters() throws IOException {
		final var foil = calibration.configureCalibration(FOIL).toRegisterData(1).values();
		calibration.writeLowCalibration(1_100_000, 25_000, 35);
		calibration.writeHighCalibration(210_000, 24_000, 30);
		// The write calls take their values as arguments and ignore the simulated signal; the
		// offset -40 lands in register 8.
		final var written = calibration.writeOffsetCalibration(-40);

		final var expected = new ArrayList<>(List.of(1_100_000, 2140, 25_000, 35, 210_000, 11730, 24_000, 30, -40));
		expected.addAll(foil.subList(9, 23));
		assertEquals(expected, written.toRegisterData(1).values());
		rebootModule();
		assertEquals(written, calibration.readCalibrationRegisters());
	}
}
