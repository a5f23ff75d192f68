package com.jalrivio.calibration.pyroscience;

/** Default low and high pH calibration points. */
final class CalibrationDefaults {
    /**
     * Integer milli-pH: 2140 is pH 2.14 and 11730 is pH 11.73.
     */
    protected static final int LOW_PH_MILLI_PH = 2140; // milli-pH
    protected static final int HIGH_PH_MILLI_PH = 11730; // milli-pH

    private CalibrationDefaults() {}
}
