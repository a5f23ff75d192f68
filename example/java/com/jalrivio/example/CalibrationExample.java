/*
 * Shows the order a caller needs: parse the foil, check its sensor code, then wake the module,
 * configure settings and calibration, and read both register blocks back. Only after that is the
 * buffer's signal set and a stability calibration started. The anonymous StabilityListener turns
 * each callback into a printed progress line. The result chooses which of its two summaries to
 * print.
 */
package com.jalrivio.example;

import com.jalrivio.calibration.pyroscience.CalibrationRegisters;
import com.jalrivio.calibration.pyroscience.Foil;
import com.jalrivio.calibration.pyroscience.PyroScienceCalibration;
import com.jalrivio.calibration.pyroscience.StabilityCriteria;
import com.jalrivio.calibration.pyroscience.StabilityListener;
import com.jalrivio.stubs.SimulatedPyroScienceDevice;

import java.io.IOException;

/**
 * Configures a module from a foil's QR code, then calibrates its high point with stability
 * detection, on the simulated module.
 */
public final class CalibrationExample {
	private static final String DEFAULT_QR_CODE = "#aPH#s0001#cFA1#f7.25,1.25,0.2#if1";

	public static void main(String[] args) throws IOException {
		// With no argument the built-in QR code is used, so the program runs without any input.
		final var foil = Foil.fromQrCode(args.length > 0 ? args[0] : DEFAULT_QR_CODE);
		// An unsupported code stops here, before any device or calibration object exists.
		if (!PyroScienceCalibration.isSupportedSensor(foil)) {
			System.out.println("Unsupported sensor code: " + foil.sensorCode());
			return;
		}

		final var device = new SimulatedPyroScienceDevice();
		final var calibration = new PyroScienceCalibration(device);
		calibration.wakeUp();
		// The three numbers become the first three settings registers unchanged, as FoilTest shows
		// for 21 000, 1013 and 35.
		calibration.configureSettings(foil, 22000, 1013, 0);
		calibration.configureCalibration(foil);
		System.out.println("Settings:    " + calibration.readSettingsRegisters());
		System.out.println("Calibration: " + calibration.readCalibrationRegisters());

		// The signal the foil reads in the pH 11.73 buffer.
		device.setSignal(210_000);
		// Sets three readings taken 1 s apart, with a noise SD and a per-minute drift of at most
		// 2250 counts each. R1 must stay above 1 000 000 and R2 below 300 000; StabilityResultTest
		// shows that a value equal to a limit fails. The 210 000 signal is under that R2 bound.
		final var criteria = new StabilityCriteria(3, 1_000L, 2250, 2250, 1_000_000, 300_000);
		final var result = calibration.calibrateHighWithStability(22000, 0, criteria, new StabilityListener() {
			@Override
			public void onReadingStarted(int readingIndex, int totalReadings) {
				System.out.printf("Reading %d of %d started%n", readingIndex, totalReadings);
			}

			@Override
			public void onReadingComplete(int readingIndex, int totalReadings, CalibrationRegisters registers) {
				System.out.printf("Reading %d of %d: R1=%d, R2=%d%n", readingIndex, totalReadings, registers.r1(), registers.r2());
			}

			@Override
			public void onWaiting(int readingIndex, int totalReadings, int secondsRemaining) {
				System.out.printf("Reading %d of %d in %d s%n", readingIndex, totalReadings, secondsRemaining);
			}
		});
		// failureSummary is only meaningful for a failed run; StabilityResultTest shows it is
		// empty when the run passes.
		System.out.println(result.passed() ? result.summary() : result.failureSummary());
	}
}
