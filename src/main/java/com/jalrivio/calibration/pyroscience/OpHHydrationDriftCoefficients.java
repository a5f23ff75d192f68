package com.jalrivio.calibration.pyroscience;

/**
 * Hydration-drift coefficients.
 *
 * @param d0 constant coefficient
 * @param d1 linear coefficient
 * @param d2 quadratic coefficient
 * @param d3 cubic coefficient
 */
public record OpHHydrationDriftCoefficients(double d0, double d1, double d2, double d3) {

    /**
     * <b>IMPORTANT:</b> Non-finite values are rejected by {@link OpHValidation}.
     */
    public OpHHydrationDriftCoefficients {
        // Zero and negative coefficients are accepted; only NaN and infinities are rejected.
        OpHValidation.requireFinite("d0", d0);
        OpHValidation.requireFinite("d1", d1);
        OpHValidation.requireFinite("d2", d2);
        OpHValidation.requireFinite("d3", d3);
    }
}
