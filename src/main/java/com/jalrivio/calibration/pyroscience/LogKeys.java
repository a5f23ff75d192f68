/*
 * Holds the shared key names for structured log entries, so log calls across the package can use
 * identical field names for the same data.
 */
package com.jalrivio.calibration.pyroscience;

/** Central structured-logging keys. */
final class LogKeys {
    static final String CAL_RUN_ID = "calRunId";
    static final String CAL_POINT_TYPE = "calPointType";
    static final String PH = "ph";
    /**
     * These key strings name their units, so values logged under them should be in milli-Celsius
     * and milligrams per litre.
     */
    static final String TEMPERATURE = "temperatureMilliC";
    static final String SALINITY = "salinityMilliGramsPerLitre";
    static final String SENSOR_CODE = "sensorCode";
    static final String OPERATION = "operation";
    static final String ATTEMPT = "attempt";
    static final String MAX_ATTEMPTS = "maxAttempts";
    static final String COMMAND = "command";
    static final String TX = "tx";
    static final String RX = "rx";
    static final String ERROR_CODE = "errorCode";
    static final String DURATION_MS = "durationMs";
    static final String TOP = "top";
    static final String BOTTOM = "bottom";
    static final String REGISTERS = "registers";
    static final String RESULT = "result";

    private LogKeys() {}
}
