/*
 * Pairs each firmware flash-intensity code with the percentage it selects, so device codes can be
 * read into and written from a typed setting.
 */
package com.jalrivio.calibration.pyroscience;

/** Firmware measurement flash intensity settings. */
enum FlashIntensity {
    /**
     * Codes run from 0 to 7 in steps of one, but the percentages are unevenly spaced: 10, 15, 20,
     * 30, 40, 60, 80 and 100.
     */
    PERCENT_10(0, 10), PERCENT_15(1, 15), PERCENT_20(2, 20), PERCENT_30(3, 30), PERCENT_40(4,
                                                                                           40), PERCENT_60(5,
                                                                                                           60), PERCENT_80(6,
                                                                                                                           80), PERCENT_100(7,
                                                                                                                                            100);

    private final int code;
    private final int percent;

    FlashIntensity(final int code, final int percent) {
        this.code = code;
        this.percent = percent;
    }

    protected int code() {
        return code;
    }

    protected int percent() {
        return percent;
    }

    /**
     * Looks up a constant by scanning for its code. For example, code 4 resolves to PERCENT_40
     * with percent 40, and codes below 0 or above 7 throw IllegalArgumentException.
     */
    protected static FlashIntensity fromCode(final int code) {
        for (final var value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown flash intensity code: " + code);
    }
}
