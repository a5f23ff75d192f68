package com.jalrivio.calibration.pyroscience;

/** No-op stability listener used when callers do not need progress callbacks. */
class EmptyStabilityListener implements StabilityListener {

}
