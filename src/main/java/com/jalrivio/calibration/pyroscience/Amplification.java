/*
 * Maps each firmware amplification code to the gain it selects, so that a code read from the
 * device becomes a typed setting with its numeric gain.
 */
package com.jalrivio.calibration.pyroscience;

/** Firmware exposure amplification settings. */
enum Amplification {
    X_80(4, 80), X_200(5, 200), X_400(6, 400);

    private final int code;
    private final int gain;

    Amplification(final int code, final int gain) {
        this.code = code;
        this.gain = gain;
    }

    protected int code() {
        return code;
    }

    protected int gain() {
        return gain;
    }

    /**
     * Scans the three constants for a matching code. For example, code 5 yields X_200 with gain
     * 200, and any code outside 4 to 6 throws IllegalArgumentException.
     */
    protected static Amplification fromCode(final int code) {
        for (final var value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown amplification code: " + code);
    }
}
