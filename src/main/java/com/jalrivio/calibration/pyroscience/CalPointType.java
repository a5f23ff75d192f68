package com.jalrivio.calibration.pyroscience;

/** Calibration point selector values used by the {@code CPH} command grammar. */
public enum CalPointType {
    /**
     * These numbers are the wire values. Reordering the constants is harmless, but changing a
     * number changes the protocol.
     */
    LOW(0), HIGH(1), OFFSET(2);

    private final int value;

    CalPointType(final int value) {
        this.value = value;
    }

    /** Translates a wire code to the corresponding {@link CalPointType}. */
    public static CalPointType fromValue(final int value) {
        for (final var t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        // Any value outside 0-2 throws. CalibratePh turns this into a PyroScienceException.
        throw new IllegalArgumentException("Unknown cal point type: " + value);
    }

    public int getValue() {
        return value;
    }
}
