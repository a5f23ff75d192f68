package com.jalrivio.calibration.pyroscience;

import com.jalrivio.transport.Transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * PyroScience device calibration façade.
 *
 * <p>Thin orchestration layer over {@link PyroScienceProtocol}.
 *
 * <p>Every public method runs inside an internal {@code withRun} scope: a fresh UUID is placed on
 * MDC as {@code calRunId} for the duration of the operation, and start, completion (with duration)
 * and failure are logged.
 */
public class PyroScienceCalibration {

  private static final Logger LOG = LoggerFactory.getLogger(PyroScienceCalibration.class);

  /** High calibration point, pH 11.73 in milli-pH. */
  private static final int CAL_HIGH_PH_MILLI = CalibrationDefaults.HIGH_PH_MILLI_PH;

  /** Low calibration point, pH 2.14 in milli-pH. */
  private static final int CAL_LOW_PH_MILLI = CalibrationDefaults.LOW_PH_MILLI_PH;

  private final PyroScienceProtocol protocol;

  /**
   * Creates a calibration service over the given transport.
   *
   * @param transport byte channel to the PyroScience device
   */
  public PyroScienceCalibration(Transport transport) {
    this.protocol = new PyroScienceProtocol(transport);
  }

  /** Constructor for injecting a protocol instance directly. */
  protected PyroScienceCalibration(PyroScienceProtocol protocol) {
    this.protocol = protocol;
  }

  /**
   * High-point calibration.
   *
   * @param insituTemperatureMilliC temperature in milli-°C
   * @param insituSalinityMilligramsPerLitre salinity in mg/L
   * @throws IOException on I/O failure
   */
  @Deprecated
  public void calibrateHigh(int insituTemperatureMilliC, int insituSalinityMilligramsPerLitre)
      throws IOException {
    withRun(
        "calibrateHigh",
        () -> {
          protocol.reset();
          protocol.calibrate(CalPointType.HIGH, CAL_HIGH_PH_MILLI, insituTemperatureMilliC, insituSalinityMilligramsPerLitre);
          protocol.saveToFlash();
          return null;
        });
  }

  /**
   * High-point calibration with stability detection.
   *
   * @param insituTemperatureMilliC temperature in milli-°C
   * @param insituSalinityMilligramsPerLitre salinity in mg/L
   * @param criteria stability parameters
   * @param listener progress callback
   * @return stability evaluation of the readings
   * @throws IOException on I/O failure
   */
  @Deprecated
  public StabilityResult calibrateHighWithStability(
      int insituTemperatureMilliC,
      int insituSalinityMilligramsPerLitre,
      StabilityCriteria criteria,
      StabilityListener listener)
      throws IOException {
    return withRun(
        "calibrateHighWithStability",
        () ->
            calibrateWithStability(
                CalPointType.HIGH,
                CAL_HIGH_PH_MILLI,
                insituTemperatureMilliC,
                insituSalinityMilligramsPerLitre,
                criteria,
                listener));
  }

  /**
   * Low-point calibration.
   *
   * @param insituTemperatureMilliC temperature in milli-°C
   * @param insituSalinityMilligramsPerLitre salinity in mg/L
   * @throws IOException on I/O failure
   */
  @Deprecated
  public void calibrateLow(int insituTemperatureMilliC, int insituSalinityMilligramsPerLitre)
      throws IOException {
    withRun(
        "calibrateLow",
        () -> {
          protocol.reset();
          protocol.calibrate(CalPointType.LOW, CAL_LOW_PH_MILLI, insituTemperatureMilliC, insituSalinityMilligramsPerLitre);
          protocol.saveToFlash();
          return null;
        });
  }

  /**
   * Low-point calibration with stability detection.
   *
   * @param insituTemperatureMilliC temperature in milli-°C
   * @param insituSalinityMilligramsPerLitre salinity in mg/L
   * @param criteria stability parameters
   * @param listener progress callback
   * @return stability evaluation of the readings
   * @throws IOException on I/O failure
   */
  @Deprecated
  public StabilityResult calibrateLowWithStability(
      int insituTemperatureMilliC,
      int insituSalinityMilligramsPerLitre,
      StabilityCriteria criteria,
      StabilityListener listener)
      throws IOException {
    return withRun(
        "calibrateLowWithStability",
        () ->
            calibrateWithStability(
                CalPointType.LOW,
                CAL_LOW_PH_MILLI,
                insituTemperatureMilliC,
                insituSalinityMilligramsPerLitre,
                criteria,
                listener));
  }

  /**
   * Offset calibration against a user-supplied reference pH.
   *
   * @param ph reference pH as passed to the device
   * @param insituTemperatureMilliC temperature in milli-°C
   * @param insituSalinityMilligramsPerLitre salinity in mg/L
   * @throws IOException on I/O failure
   */
  @Deprecated
  public void calibrateOffset(
      int ph, int insituTemperatureMilliC, int insituSalinityMilligramsPerLitre)
      throws IOException {
    withRun(
        "calibrateOffset",
        () -> {
          protocol.reset();
          protocol.calibrate(CalPointType.OFFSET, ph, insituTemperatureMilliC, insituSalinityMilligramsPerLitre);
          protocol.saveToFlash();
          return null;
        });
  }

  /**
   * Offset calibration with stability detection.
   *
   * @param ph reference pH as passed to the device
   * @param insituTemperatureMilliC temperature in milli-°C
   * @param insituSalinityMilligramsPerLitre salinity in mg/L
   * @param criteria stability parameters
   * @param listener progress callback
   * @return stability evaluation of the readings
   * @throws IOException on I/O failure
   */
  @Deprecated
  public StabilityResult calibrateOffsetWithStability(
      int ph,
      int insituTemperatureMilliC,
      int insituSalinityMilligramsPerLitre,
      StabilityCriteria criteria,
      StabilityListener listener)
      throws IOException {
    return withRun(
        "calibrateOffsetWithStability",
        () ->
            calibrateWithStability(
                CalPointType.OFFSET,
                ph,
                insituTemperatureMilliC,
                insituSalinityMilligramsPerLitre,
                criteria,
                listener));
  }

  /**
   * Derives calibration registers from the foil, writes them to the device and saves to flash.
   *
   * @param foil factory foil parameters
   * @return written registers
   * @throws IOException on I/O failure
   */
  public CalibrationRegisters configureCalibration(Foil foil) throws IOException {
    return withRun(
        "configureCalibration",
        () -> {
          // Returns what the protocol reports as written, then persists it. If the write throws,
          // flash is not saved.
          CalibrationRegisters written = protocol.writeCalibrationRegisters(CalibrationRegisters.fromFoil(foil));
          protocol.saveToFlash();
          return written;
        });
  }

  /**
   * Derives settings registers from the foil, writes them to the device and saves to flash.
   *
   * @param foil factory foil parameters
   * @param spotTemperature fixed temperature
   * @param spotPressure fixed pressure
   * @param spotSalinity fixed salinity
   * @return written registers
   * @throws IOException on I/O failure
   */
  public SettingsRegisters configureSettings(
      Foil foil, int spotTemperature, int spotPressure, int spotSalinity) throws IOException {
    return withRun(
        "configureSettings",
        () -> {
          SettingsRegisters written =
              protocol.writeSettingsRegisters(
                  SettingsRegisters.fromFoil(
                      foil, spotTemperature, spotPressure, spotSalinity));
          protocol.saveToFlash();
          return written;
        });
  }

  /**
   * Whether the given foil has a sensor code this adapter supports. Does not probe the device.
   *
   * @param foil the foil to check (may be {@code null})
   * @return {@code true} if supported, {@code false} otherwise
   */
  public static boolean isSupportedSensor(Foil foil) {
    // A null foil yields false before sensorCode() is read.
    return foil != null && SensorCode.isSupported(foil.sensorCode());
  }

  /**
   * Read calibration registers.
   *
   * @return register values
   * @throws IOException on I/O failure
   */
  public CalibrationRegisters readCalibrationRegisters() throws IOException {
    return withRun("readCalibrationRegisters", protocol::readCalibrationRegisters);
  }

  /**
   * Read settings registers.
   *
   * @return register values
   * @throws IOException on I/O failure
   */
  public SettingsRegisters readSettingsRegisters() throws IOException {
    return withRun("readSettingsRegisters", protocol::readSettingsRegisters);
  }

  /**
   * Wakes the device.
   *
   * @throws IOException on I/O failure
   */
  public void wakeUp() throws IOException {
    withRun(
        "wakeUp",
        () -> {
          protocol.wakeUp();
          return null;
        });
  }

  /**
   * Reads the current calibration registers, replaces the high point (pH 11.73) and writes them
   * back, then saves to flash.
   *
   * @param signalR sensor signal at pH 11.73
   * @param temperatureMilliC reference temperature in milli-°C
   * @param salinityMilligramsPerLitre reference salinity in mg/L
   * @return written register values
   * @throws IOException on I/O failure
   */
  public CalibrationRegisters writeHighCalibration(
      int signalR, int temperatureMilliC, int salinityMilligramsPerLitre) throws IOException {
    return withRun(
        "writeHighCalibration",
        () -> {
          // Read-modify-write: every register except the high point is copied from the device. The
          // constructor is positional. The first four arguments are the pH 2.14 point and the next
          // four the pH 11.73 point, so argument order must not change.
          CalibrationRegisters current = protocol.readCalibrationRegisters();
          CalibrationRegisters updated =
              new CalibrationRegisters(
                  current.r1(),
                  current.ph1(),
                  current.temp1(),
                  current.salinity1(),
                  signalR,
                  CAL_HIGH_PH_MILLI,
                  temperatureMilliC,
                  salinityMilligramsPerLitre,
                  current.offset(),
                  current.dphiRef(),
                  current.attenuationCoefficient(),
                  current.bkgdAmpl(),
                  current.bkgdDphi(),
                  current.dsfDye(),
                  current.dtfDye(),
                  current.pKa(),
                  current.slope(),
                  current.bottomT(),
                  current.topT(),
                  current.slopeT(),
                  current.pKaT(),
                  current.pKaIs1(),
                  current.pKaIs2());
          CalibrationRegisters written = protocol.writeCalibrationRegisters(updated);
          // Saving only after a successful write persists exactly the values just written.
          protocol.saveToFlash();
          return written;
        });
  }

  /**
   * Reads the current calibration registers, replaces the low point (pH 2.14) and writes them
   * back, then saves to flash.
   *
   * @param signalR sensor signal at pH 2.14
   * @param temperatureMilliC reference temperature in milli-°C
   * @param salinityMilligramsPerLitre reference salinity in mg/L
   * @return written register values
   * @throws IOException on I/O failure
   */
  public CalibrationRegisters writeLowCalibration(
      int signalR, int temperatureMilliC, int salinityMilligramsPerLitre) throws IOException {
    return withRun(
        "writeLowCalibration",
        () -> {
          // The same read-modify-write as writeHighCalibration, with signalR placed in the first
          // four (low-point) slots.
          CalibrationRegisters current = protocol.readCalibrationRegisters();
          CalibrationRegisters updated =
              new CalibrationRegisters(
                  signalR,
                  CAL_LOW_PH_MILLI,
                  temperatureMilliC,
                  salinityMilligramsPerLitre,
                  current.r2(),
                  current.ph2(),
                  current.temp2(),
                  current.salinity2(),
                  current.offset(),
                  current.dphiRef(),
                  current.attenuationCoefficient(),
                  current.bkgdAmpl(),
                  current.bkgdDphi(),
                  current.dsfDye(),
                  current.dtfDye(),
                  current.pKa(),
                  current.slope(),
                  current.bottomT(),
                  current.topT(),
                  current.slopeT(),
                  current.pKaT(),
                  current.pKaIs1(),
                  current.pKaIs2());
          CalibrationRegisters written = protocol.writeCalibrationRegisters(updated);
          protocol.saveToFlash();
          return written;
        });
  }

  /**
   * Reads the current calibration registers, replaces the offset and writes them back, then
   * saves to flash.
   *
   * @param offsetMilliPh pH offset in milli-pH, written unchanged
   * @return written register values
   * @throws IOException on I/O failure
   */
  public CalibrationRegisters writeOffsetCalibration(int offsetMilliPh) throws IOException {
    return withRun(
        "writeOffsetCalibration",
        () -> {
          // Only the offset slot changes; both calibration points are copied back unchanged.
          CalibrationRegisters current = protocol.readCalibrationRegisters();
          CalibrationRegisters updated =
              new CalibrationRegisters(
                  current.r1(),
                  current.ph1(),
                  current.temp1(),
                  current.salinity1(),
                  current.r2(),
                  current.ph2(),
                  current.temp2(),
                  current.salinity2(),
                  offsetMilliPh,
                  current.dphiRef(),
                  current.attenuationCoefficient(),
                  current.bkgdAmpl(),
                  current.bkgdDphi(),
                  current.dsfDye(),
                  current.dtfDye(),
                  current.pKa(),
                  current.slope(),
                  current.bottomT(),
                  current.topT(),
                  current.slopeT(),
                  current.pKaT(),
                  current.pKaIs1(),
                  current.pKaIs2());
          CalibrationRegisters written = protocol.writeCalibrationRegisters(updated);
          protocol.saveToFlash();
          return written;
        });
  }

  /**
   * Repeats the calibration the configured number of times, then saves if the readings are
   * stable or restores the registers read beforehand otherwise.
   */
  @Deprecated
  private StabilityResult calibrateWithStability(
      CalPointType pointType,
      int buffer,
      int temp,
      int salinity,
      StabilityCriteria criteria,
      StabilityListener listener)
      throws IOException {
    // A caller without a listener gets the no-op one.
    if (listener == null) {
      listener = new EmptyStabilityListener();
    }
    // Reset runs once before the loop, not between readings.
    protocol.reset();

    // With zero readings the loop never calibrates, and StabilityResult.compute receives an empty
    // list.
    int total = criteria.numberOfReadings();
    // Read before any calibrate, so a failed stability check can restore the pre-run registers.
    CalibrationRegisters baseline = protocol.readCalibrationRegisters();
    List<CalibrationRegisters> readings = new ArrayList<>(total);

    for (int i = 0; i < total; i++) {
      // There is no wait before the first reading. N readings wait (N − 1) times, e.g. 5 readings
      // at 30 000 ms wait 4 × 30 s.
      if (i > 0) {
        waitWithProgress(criteria.intervalMs(), i + 1, total, listener);
      }

      listener.onReadingStarted(i + 1, total);
      protocol.calibrate(pointType, buffer, temp, salinity);
      CalibrationRegisters reading = protocol.readCalibrationRegisters();
      readings.add(reading);
      listener.onReadingComplete(i + 1, total, reading);
    }

    StabilityResult result = StabilityResult.compute(readings, criteria);

    // Both branches save. On failure the baseline is written first, so flash holds the pre-run
    // values rather than the last attempt's.
    if (result.passed()) {
      protocol.saveToFlash();
    } else {
      protocol.writeCalibrationRegisters(baseline);
      protocol.saveToFlash();
    }

    return result;
  }

  private static final long STABILITY_TICK_MS = 1_000L;

  private static void waitWithProgress(
      long durationMs, int currentReading, int totalReadings, StabilityListener listener)
      throws IOException {
    // The deadline uses the wall clock, so a system clock change shortens or lengthens the wait.
    long deadline = System.currentTimeMillis() + durationMs;
    while (true) {
      long remaining = deadline - System.currentTimeMillis();
      if (remaining <= 0) {
        return;
      }
      // Rounded up, so 1 500 ms reports 2 s. The value never reaches 0, because the loop returns
      // first.
      int remainingSeconds = (int) Math.ceil(remaining / 1000.0);
      listener.onWaiting(currentReading, totalReadings, remainingSeconds);
      try {
        // Sleeping at most one tick gives roughly per-second progress, and min avoids sleeping
        // past the deadline.
        Thread.sleep(Math.min(STABILITY_TICK_MS, remaining));
      } catch (InterruptedException e) {
        // Restores the interrupt flag for callers, then wraps it in IOException to fit
        // CalibrationAction's signature.
        Thread.currentThread().interrupt();
        throw new IOException("Calibration stability wait interrupted", e);
      }
    }
  }

  /** An operation run inside {@link #withRun}. */
  @FunctionalInterface
  private interface CalibrationAction<T> {
    T run() throws IOException;
  }

  /**
   * Opens a run scope keyed off {@code calRunId}. The UUID is placed on MDC for the duration of
   * {@code action} so log events emitted during the operation can be correlated.
   */
  private <T> T withRun(String operation, CalibrationAction<T> action) throws IOException {
    // A fresh id per call, so each public operation's log events share one calRunId.
    String runId = UUID.randomUUID().toString();
    MDC.put("calRunId", runId);
    long startMs = System.currentTimeMillis();
    try {
      LOG.atInfo().addKeyValue("operation", operation).log("calibration run started");
      T result = action.run();
      long durationMs = System.currentTimeMillis() - startMs;
      LOG.atInfo()
          .addKeyValue("operation", operation)
          .addKeyValue("durationMs", durationMs)
          .log("calibration run complete");
      return result;
    } catch (IOException | RuntimeException e) {
      LOG.atError()
          .addKeyValue("operation", operation)
          .log("calibration run failed: " + e.getMessage());
      throw e;
    } finally {
      // In finally so the key is cleared on success or failure; otherwise a reused thread would
      // carry a stale calRunId.
      MDC.remove("calRunId");
    }
  }
}
