package com.jalrivio.calibration.pyroscience;

/**
 * Raw-r bounds derived from calibration points.
 *
 * @param top top ratio value
 * @param bottom bottom ratio value
 */
public record OpHCalibrationResult(double top, double bottom) {

    /**
     * <b>IMPORTANT:</b> Non-finite values are rejected by {@link OpHValidation}.
     */
    public OpHCalibrationResult {
        // No ordering between top and bottom is enforced; only finiteness is checked.
        OpHValidation.requireFinite("top", top);
        OpHValidation.requireFinite("bottom", bottom);
    }
}
