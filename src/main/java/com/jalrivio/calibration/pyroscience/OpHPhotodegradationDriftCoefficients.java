package com.jalrivio.calibration.pyroscience;

/**
 * Photodegradation-drift coefficients.
 *
 * @param pTop coefficient for the top ratio
 * @param pBottom coefficient for the bottom ratio
 */
public record OpHPhotodegradationDriftCoefficients(double pTop, double pBottom) {

    /**
     * <b>IMPORTANT:</b> Non-finite values are rejected by {@link OpHValidation}.
     */
    public OpHPhotodegradationDriftCoefficients {
        // Sign and magnitude are unconstrained; each coefficient only has to be finite.
        OpHValidation.requireFinite("pTop", pTop);
        OpHValidation.requireFinite("pBottom", pBottom);
    }
}
