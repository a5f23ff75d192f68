package com.jalrivio.calibration.pyroscience;

/**
 * Parsed firmware {@code CPH} pH calibration response.
 *
 * @param channel selected channel represented in the response
 * @param calPointType calibration point type represented by the response
 * @param ph pH reference in milli-pH
 * @param temperature sampled temperature in milli-Celsius
 * @param salinity salinity in milli-grams per litre
 */
record CalibratePh(int channel, CalPointType calPointType, int ph, int temperature, int salinity) {

    private static final String COMMAND_PREFIX = "CPH";

    protected static CalibratePh fromResponse(final String response) {
        if (response == null) {
            throw new PyroScienceException("Malformed CPH response: <null>");
        }

        // Trimming first stops leading whitespace from producing an empty first token. Tokens
        // beyond the sixth are ignored.
        final var parts = response.trim().split("\\s+"); // at least 6 parts
        if (parts.length < 6 || !COMMAND_PREFIX.equals(parts[0])) {
            throw new PyroScienceException("Malformed CPH response: " + response);
        }

        try {
            return new CalibratePh(Integer.parseInt(parts[1]),
                                   CalPointType.fromValue(Integer.parseInt(parts[2])),
                                   Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
                                   Integer.parseInt(parts[5]));
        } catch (final IllegalArgumentException e) {
            // NumberFormatException and the unknown-type error from CalPointType are both
            // IllegalArgumentException, so every bad field becomes one malformed-response error.
            throw new PyroScienceException("Malformed CPH response: " + response);
        }
    }

    /**
     * Writes the same six-field layout that fromResponse reads, e.g. channel 1, HIGH, 11730,
     * 22000, 0 gives "CPH 1 1 11730 22000 0".
     */
    protected String toCommandString() {
        return "%s %d %d %d %d %d".formatted(COMMAND_PREFIX, channel, calPointType.getValue(), ph,
                                             temperature, salinity);
    }
}
