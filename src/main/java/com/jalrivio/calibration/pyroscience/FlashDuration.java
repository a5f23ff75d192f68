/*
 * Pairs each firmware flash-duration code with its length in milliseconds. Codes 1 to 8 double the
 * duration at each step, from 1 ms up to 128 ms.
 */
package com.jalrivio.calibration.pyroscience;

/** Firmware measurement flash duration settings. */
enum FlashDuration {
    MS_1(1, 1), MS_2(2, 2), MS_4(3, 4), MS_8(4, 8), MS_16(5, 16), MS_32(6, 32), MS_64(7,
                                                                                      64), MS_128(8,
                                                                                                  128);

    private final int code;
    private final int milliseconds;

    FlashDuration(final int code, final int milliseconds) {
        this.code = code;
        this.milliseconds = milliseconds;
    }

    protected int code() {
        return code;
    }

    protected int milliseconds() {
        return milliseconds;
    }

    /**
     * Scans the constants for a matching code, so code 3 gives MS_4 (4 ms). Any code outside 1 to
     * 8, including 0, throws IllegalArgumentException.
     */
    protected static FlashDuration fromCode(final int code) {
        for (final var value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown flash duration code: " + code);
    }
}
