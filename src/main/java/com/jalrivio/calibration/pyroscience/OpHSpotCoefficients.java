/*
 * Groups the eight spot coefficients for pKa, slope and their temperature and ionic-strength
 * terms, and checks each one when it is constructed.
 */
package com.jalrivio.calibration.pyroscience;

/**
 * Temperature and ionic-strength spot coefficients.
 */
public record OpHSpotCoefficients(double pKa, double slope, double topT, double bottomT,
        double slopeT, double pKaT, double pKaIs1, double pKaIs2) {

    /**
     * <b>IMPORTANT:</b> Non-finite values are rejected by {@link OpHValidation}.
     */
    public OpHSpotCoefficients {
        // Checks run in component order, so when several values are non-finite the first failure
        // reported concerns pKa, and no instance is created.
        OpHValidation.requireFinite("pKa", pKa);
        OpHValidation.requireFinite("slope", slope);
        OpHValidation.requireFinite("topT", topT);
        OpHValidation.requireFinite("bottomT", bottomT);
        OpHValidation.requireFinite("slopeT", slopeT);
        OpHValidation.requireFinite("pKaT", pKaT);
        OpHValidation.requireFinite("pKaIs1", pKaIs1);
        OpHValidation.requireFinite("pKaIs2", pKaIs2);
    }
}
