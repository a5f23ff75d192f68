package com.jalrivio.calibration.pyroscience;

/**
 * A raw optode pH calibration point.
 *
 * @param r ratio value at which the point was captured
 * @param pH pH value of the calibration target
 * @param temperature temperature
 * @param salinity salinity
 */
public record OpHCalibrationPoint(double r, double pH, double temperature, double salinity) {

    /**
     * <b>IMPORTANT:</b> Non-finite values are rejected by {@link OpHValidation}.
     */
    public OpHCalibrationPoint {
        // Each component is checked in declaration order, so the first non-finite one is the one
        // reported. Units and ranges are not checked.
        OpHValidation.requireFinite("r", r);
        OpHValidation.requireFinite("pH", pH);
        OpHValidation.requireFinite("temperature", temperature);
        OpHValidation.requireFinite("salinity", salinity);
    }
}
