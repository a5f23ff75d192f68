/*
 * Holds a single static check and cannot be instantiated; OpticalPHTest pins its message, for
 * example "salinity must be finite, got NaN".
 */
package com.jalrivio.calibration.pyroscience;

/** Component checks shared by the {@code OpH*} records. */
final class OpHValidation {

    private OpHValidation() {}

    /**
     * Rejects NaN and infinities; every finite value, zero and negatives included, is accepted.
     *
     * @throws IllegalArgumentException naming {@code name} when {@code value} is not finite
     */
    static void requireFinite(final String name, final double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite, got " + value);
        }
    }
}
