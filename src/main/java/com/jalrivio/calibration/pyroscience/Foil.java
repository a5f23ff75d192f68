package com.jalrivio.calibration.pyroscience;

/**
 * Metadata needed to calibrate and configure a PyroScience sensor foil.
 *
 * @param sensorType sensor type from the QR code
 * @param serialNumber serial number from the QR code
 * @param firmwareId firmware identifier from the QR code
 * @param sensorCode PyroScience sensor code
 * @param pKa dye pKa as written in the foil QR code
 * @param r1 low-end signal ratio from the QR code
 * @param r2 high-end signal ratio from the QR code
 */
public record Foil(String sensorType, String serialNumber, String firmwareId, String sensorCode,
        double pKa, double r1, double r2) {

    private static final char SENSOR_TYPE_PREFIX = 'a';
    private static final char SERIAL_NUMBER_PREFIX = 's';
    private static final char SENSOR_CODE_PREFIX = 'c';
    private static final char FOIL_COEFFICIENTS_PREFIX = 'f';
    private static final String FIRMWARE_ID_PREFIX = "if";
    private static final int EXPECTED_COEFFICIENT_COUNT = 3;

    /**
     * Parses a PyroScience foil QR code.
     */
    public static Foil fromQrCode(final String qrCode) {
        // qrCode must not be null. Segments are separated by '#' and matched by prefix, and
        // unknown prefixes are skipped.
        final var segments = qrCode.split("#");
        String sensorType = null;
        String serialNumber = null;
        String firmwareId = null;
        String sensorCode = null;
        var pKa = 0.0;
        var r1 = 0.0;
        var r2 = 0.0;
        var foilFound = false;

        // Segment order does not matter. A repeated segment overwrites the earlier one, so the
        // last one wins.
        for (final var segment : segments) {
            // Skips the empty segments produced by leading, trailing or doubled '#', which keeps
            // charAt(0) in range.
            if (segment.isEmpty()) {
                continue;
            }

            final var firstCharacter = segment.charAt(0);
            // This segment must hold exactly pKa, r1 and r2, comma-separated. A non-numeric entry
            // throws NumberFormatException.
            if (firstCharacter == FOIL_COEFFICIENTS_PREFIX) {
                final var coefficients = segment.substring(1).split(",");
                if (coefficients.length != EXPECTED_COEFFICIENT_COUNT) {
                    throw new IllegalArgumentException(
                                                       "Expected %d foil coefficients but found %d"
                                                               .formatted(EXPECTED_COEFFICIENT_COUNT,
                                                                          coefficients.length));
                }

                pKa = Double.parseDouble(coefficients[0]);
                r1 = Double.parseDouble(coefficients[1]);
                r2 = Double.parseDouble(coefficients[2]);
                foilFound = true;
            } else if (segment.startsWith(FIRMWARE_ID_PREFIX)) {
                firmwareId = segment.substring(FIRMWARE_ID_PREFIX.length());
            } else if (firstCharacter == SENSOR_CODE_PREFIX) {
                sensorCode = segment.substring(1);
            } else if (firstCharacter == SERIAL_NUMBER_PREFIX) {
                serialNumber = segment.substring(1);
            } else if (firstCharacter == SENSOR_TYPE_PREFIX) {
                sensorType = segment.substring(1);
            }
        }

        // Only the coefficients segment is required. Sensor type, serial number, firmware ID and
        // sensor code stay null when absent.
        if (!foilFound) {
            throw new IllegalArgumentException("QR code missing foil coefficients segment");
        }

        return new Foil(sensorType, serialNumber, firmwareId, sensorCode, pKa, r1, r2);
    }

    /**
     * Creates foil metadata without foil ratio coefficients; the sensor code is validated.
     */
    public static Foil partial(final String serialNumber, final String sensorCode,
                               final double pKa) {
        // The result is discarded; the call is made only to validate the sensor code. r1 and r2
        // are left at 0.0.
        SensorCode.from(sensorCode);

        return new Foil(null, serialNumber, null, sensorCode, pKa, 0.0, 0.0);
    }
}
