package com.jalrivio.calibration.pyroscience;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optical {@code pH} computation: two-point calibration, pH from a raw signal and its inverse,
 * salinity and pressure correction, and the hydration and photodegradation drift models.
 */
public final class OpticalPH {

    private static final Logger LOG = LoggerFactory.getLogger(OpticalPH.class);

    /**
     * Kelvin offset for the Arrhenius exponent in applyHydrationDrift; Celsius there would change
     * the rate.
     */
    private static final double CELSIUS_TO_KELVIN = 273.15;
    private static final double MILLIS_PER_DAY = 86_400_000.0;

    /** Default hydration drift coefficients. */
    static final double DEFAULT_HYDRATION_D0 = 4.3652E10;
    static final double DEFAULT_HYDRATION_D1 = 9076.1;

    /**
     * d2 and d3 are zero, so tauBottom = 0 · exp(0) = 0 and BOTTOM never drifts under the default
     * hydration model.
     */
    private static final OpHHydrationDriftCoefficients DEFAULT_HYDRATION =
            new OpHHydrationDriftCoefficients(DEFAULT_HYDRATION_D0, DEFAULT_HYDRATION_D1, 0, 0);

    /**
     * pBottom is zero, so under the default photodegradation model only TOP decays.
     */
    private static final OpHPhotodegradationDriftCoefficients DEFAULT_PHOTODEG =
            new OpHPhotodegradationDriftCoefficients(3.3056e-8, 0);

    /** Not instantiable — this is a static-utility class. */
    private OpticalPH() {}

    // -----------------------------------------------------------------------
    // Public typed primitives (canonical)
    // -----------------------------------------------------------------------

    /**
     * Two-point calibration. Determines {@code TOP} (acid point) and {@code BOTTOM}
     * (base point) referenced to 20 °C.
     *
     * <p><b>Ordering constraint:</b> {@code acid.pH() < base.pH()} strictly; otherwise
     * an {@link IllegalArgumentException} is thrown.
     */
    public static OpHCalibrationResult calibrate(
            OpHSpotCoefficients spot,
            OpHCalibrationPoint acid,
            OpHCalibrationPoint base) {
        Objects.requireNonNull(spot, "spot");
        Objects.requireNonNull(acid, "acid");
        Objects.requireNonNull(base, "base");
        // Checked before any arithmetic, so a reversed or equal pair throws instead of producing a
        // TOP/BOTTOM.
        if (acid.pH() >= base.pH()) {
            throw new IllegalArgumentException(
                    "acid.pH() must be strictly less than base.pH(); got acid=" + acid.pH() + ", base=" + base.pH());
        }

        // Each point obeys r · n = TOP · tTop + (n − 1) · BOTTOM · tBottom, with n = 1 + 10^((pH −
        // pKa') / slope'). This follows from inverting pH(), as in rawPh. The *1 names hold the
        // acid-point values and the *2 names the base-point values.
        double pKaPrime1 = pKaPrime(spot, acid.temperature(), acid.salinity());
        double slopePrime1 = slopePrime(spot, acid.temperature());
        // Temperature factors are linear about 20 °C. For example, topT = 0.01 at 25 °C gives
        // 1.05, and at 20 °C the factor is exactly 1.
        double tTopP1 = 1 + (spot.topT() * (acid.temperature() - 20));
        double tBottomP1 = 1 + (spot.bottomT() * (acid.temperature() - 20));
        double n1 = 1 + Math.pow(10, (acid.pH() - pKaPrime1) / slopePrime1);

        double pKaPrime2 = pKaPrime(spot, base.temperature(), base.salinity());
        double slopePrime2 = slopePrime(spot, base.temperature());
        double tTopP2 = 1 + (spot.topT() * (base.temperature() - 20));
        double tBottomP2 = 1 + (spot.bottomT() * (base.temperature() - 20));
        double n2 = 1 + Math.pow(10, (base.pH() - pKaPrime2) / slopePrime2);

        // BOTTOM comes from eliminating TOP between the acid-point and base-point equations.
        double bottom =
                (base.r() * n2 - ((acid.r() * n1 * tTopP2) / tTopP1))
                        / ((tBottomP2 * n2) + (tBottomP1 * tTopP2 / tTopP1) - (tBottomP1 * n1 * tTopP2 / tTopP1) - tBottomP2);
        // The acid-point equation solved for TOP, using the BOTTOM just found.
        double top = (acid.r() * n1 + (bottom * tBottomP1) * (1 - n1)) / tTopP1;

        LOG.atInfo()
                .addKeyValue("top", top)
                .addKeyValue("bottom", bottom)
                .log("two-point calibration computed");

        return new OpHCalibrationResult(top, bottom);
    }

    /**
     * Computes pH from a raw measurement signal {@code r}:
     * {@code pH = pKa' + slope' · log10((TOP' - r) / (r - BOTTOM')) + offset}.
     *
     * <p>Returns {@link Double#NaN} when {@code (TOP' - r) / (r - BOTTOM')} is non-positive.
     */
    public static double pH(
            OpHSpotCoefficients spot,
            OpHCalibrationResult cal,
            double r,
            double temperature,
            double salinity,
            double offset) {
        Objects.requireNonNull(spot, "spot");
        Objects.requireNonNull(cal, "cal");

        // Same temperature scaling as calibrate and rawPh; the three must stay in step or pH and
        // rawPh stop being inverses.
        double topPrime = cal.top() * (1 + spot.topT() * (temperature - 20));
        double bottomPrime = cal.bottom() * (1 + spot.bottomT() * (temperature - 20));
        double slopePrime = slopePrime(spot, temperature);
        double pKaPrime = pKaPrime(spot, temperature, salinity);

        // The ratio is positive only when r lies strictly between BOTTOM' and TOP'. If r equals
        // BOTTOM', the ratio is infinite, or NaN when TOP' also equals r, and it passes the check
        // below.
        double ratio = (topPrime - r) / (r - bottomPrime);
        if (ratio <= 0) {
            return Double.NaN;
        }
        double ph = pKaPrime + (slopePrime * Math.log10(ratio)) + offset;

        // The guard skips boxing three doubles per sample when trace is off.
        if (LOG.isTraceEnabled()) {
            LOG.atTrace().addKeyValue("r", r).addKeyValue("temperature", temperature).addKeyValue("ph", ph).log("pH sample computed");
        }

        return ph;
    }

    // -----------------------------------------------------------------------
    // Salinity correction
    // -----------------------------------------------------------------------

    /**
     * Salinity- and pressure-corrected pH.
     * {@code pHs = pHu + ΔpH(s) - pressureSensitivity · P}.
     */
    public static double correctedPh(
            double pKaIs1, double pKaIs2, double pressureSensitivity, double ph, double salinity, double pressure) {
        // With the same pKaIs1, pKaIs2, sensitivity, salinity and pressure, rawCorrectedPh undoes
        // this up to rounding.
        return ph + salinityDelta(pKaIs1, pKaIs2, salinity) - (pressureSensitivity * pressure);
    }

    /**
     * Inverse of {@link #correctedPh}.
     * {@code pHu = pHs - ΔpH(s) + pressureSensitivity · P}.
     */
    public static double rawCorrectedPh(
            double pKaIs1, double pKaIs2, double pressureSensitivity, double correctedPh, double salinity, double pressure) {
        return correctedPh - salinityDelta(pKaIs1, pKaIs2, salinity) + (pressureSensitivity * pressure);
    }

    /**
     * Salinity-induced pH shift. Negative salinity is treated as zero; the ionic strength is
     * {@code salinity / 50}.
     */
    public static double salinityDelta(double pKaIs1, double pKaIs2, double salinity) {
        // salinity / 50 is the same ionic strength as salinity * 20 / 1000 in pKaPrime, e.g. 35
        // gives 0.7.
        double ionicStrength = Math.max(0.0, salinity) / 50.0;
        double sqrtIonicStrength = Math.sqrt(ionicStrength);
        // The bracket is the ionic-strength term of pKaPrime. At salinity 7.5, I = 0.15 and
        // sqrt(I)/(1 + sqrt(I)) ≈ 0.2791745, so the shift is about zero.
        return -0.5
                * pKaIs1
                * (sqrtIonicStrength / (1.0 + sqrtIonicStrength) - 0.2791745 - pKaIs2 * (ionicStrength - 0.15));
    }

    // -----------------------------------------------------------------------
    // Drift models
    // -----------------------------------------------------------------------

    /**
     * Applies one TOP/BOTTOM photodegradation step using the sample-count model.
     */
    public static OpHCalibrationResult applyPhotodegradationDrift(
            OpHCalibrationResult cal,
            OpHPhotodegradationDriftCoefficients coefficients,
            double deltaSamples) {
        Objects.requireNonNull(cal, "cal");
        Objects.requireNonNull(coefficients, "coefficients");

        // Exponential decay per sample. Zero samples leave TOP unchanged, and a negative count
        // makes it grow.
        double newTop = cal.top() * Math.exp(-coefficients.pTop() * deltaSamples);
        double newBottom = cal.bottom() * Math.exp(-coefficients.pBottom() * deltaSamples);

        if (LOG.isTraceEnabled()) {
            LOG.atTrace().addKeyValue("top", newTop).addKeyValue("bottom", newBottom).log("photodegradation drift step");
        }

        return new OpHCalibrationResult(newTop, newBottom);
    }

    /**
     * Applies one hydration-drift step using the day-based, temperature-dependent model.
     */
    public static OpHCalibrationResult applyHydrationDrift(
            OpHCalibrationResult cal,
            OpHHydrationDriftCoefficients coefficients,
            double temperatureCelsius,
            double deltaTimeDays) {
        Objects.requireNonNull(cal, "cal");
        Objects.requireNonNull(coefficients, "coefficients");

        double tKelvin = temperatureCelsius + CELSIUS_TO_KELVIN;
        // Arrhenius-form rate per day. With the default d0 and d1 at 20 °C, tau ≈ 4.3652e10 ·
        // exp(−30.96) ≈ 1.6e-3, so TOP falls about 14 % over 100 days.
        double tauTop = coefficients.d0() * Math.exp(-coefficients.d1() / tKelvin);
        double tauBottom = coefficients.d2() * Math.exp(-coefficients.d3() / tKelvin);

        double newTop = cal.top() * Math.exp(-tauTop * deltaTimeDays);
        double newBottom = cal.bottom() * Math.exp(-tauBottom * deltaTimeDays);

        if (LOG.isTraceEnabled()) {
            LOG.atTrace().addKeyValue("top", newTop).addKeyValue("bottom", newBottom).log("hydration drift step");
        }

        return new OpHCalibrationResult(newTop, newBottom);
    }

    /**
     * Inverse of {@link #pH}: the expected raw signal {@code r} for a given pH.
     */
    public static double rawPh(
            OpHSpotCoefficients spot,
            OpHCalibrationResult cal,
            double pH,
            double temperature,
            double salinity,
            double offset) {
        Objects.requireNonNull(spot, "spot");
        Objects.requireNonNull(cal, "cal");

        double topPrime = cal.top() * (1 + spot.topT() * (temperature - 20));
        double bottomPrime = cal.bottom() * (1 + spot.bottomT() * (temperature - 20));
        double slopePrime = slopePrime(spot, temperature);
        double pKaPrime = pKaPrime(spot, temperature, salinity);

        // k is 10^((pH − pKa' − offset) / slope'), and r = (TOP' + k · BOTTOM') / (1 + k). When pH
        // equals pKa' + offset, k = 1 and r is the midpoint of TOP' and BOTTOM'.
        double k = Math.pow(10, (pH - pKaPrime - offset) / slopePrime);
        return (topPrime + k * bottomPrime) / (1 + k);
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    /**
     * {@code pKa'} corrected for temperature and for the ionic strength derived from
     * {@code salinity}.
     */
    private static double pKaPrime(OpHSpotCoefficients spot, double temperature, double salinity) {
        // Negative salinity is not clamped here, unlike salinityDelta, so sqrt gives NaN and the
        // result is NaN.
        double ionicStrength = salinity * 20 / 1000.0d;
        double sqrtIS = Math.sqrt(ionicStrength);
        double ionicStrengthCorrection = (sqrtIS / (1 + sqrtIS)) - 0.2791745 - spot.pKaIs2() * (ionicStrength - 0.15);
        return spot.pKa() + (spot.pKaT() * (temperature - 20)) - 0.5 * spot.pKaIs1() * ionicStrengthCorrection;
    }

    private static double slopePrime(OpHSpotCoefficients spot, double temperature) {
        return spot.slope() * (1 + spot.slopeT() * (temperature - 20));
    }

    /**
     * Sensor-type overload: validates {@code sensorType} via {@link SensorCode#from} and then
     * delegates to the typed overload.
     */
    protected static double hydrationDrift(
            long timeSinceStartMillis,
            long samplingPeriodMillis,
            double phReading,
            double temperatureCelsius,
            double pressureDbar,
            double salinityPSU,
            String sensorType,
            double top,
            double bottom) {
        // Called only for its check; the returned value is not used.
        SensorCode.from(sensorType);
        return hydrationDrift(
                timeSinceStartMillis,
                samplingPeriodMillis,
                phReading,
                temperatureCelsius,
                pressureDbar,
                salinityPSU,
                top,
                bottom);
    }

    /**
     * Typed hydration-drift entry point. Constructs
     * {@code OpHCalibrationResult(top, bottom)} internally.
     *
     * <p>The time argument is divided by {@value #MILLIS_PER_DAY} milliseconds per day
     * before being handed to {@link #applyHydrationDrift}.
     *
     * <p>Returns the drift delta {@code top - driftedTop}, not the drifted intensity.
     */
    public static double hydrationDrift(
            long timeSinceStartMillis,
            long samplingPeriodMillis,
            double phReading,
            double temperatureCelsius,
            double pressureDbar,
            double salinityPSU,
            double top,
            double bottom) {
        // Fractional days from milliseconds, e.g. 43 200 000 ms gives 0.5 day. The default
        // coefficients are always used.
        double deltaTimeDays = timeSinceStartMillis / MILLIS_PER_DAY;
        var initial = new OpHCalibrationResult(top, bottom);
        var drifted = applyHydrationDrift(initial, DEFAULT_HYDRATION, temperatureCelsius, deltaTimeDays);
        // A positive result means TOP has decreased. BOTTOM drift is not returned.
        return top - drifted.top();
    }

    /**
     * Sensor-type overload: validates {@code sensorType} via {@link SensorCode#from} and then
     * delegates to the typed overload.
     */
    protected static double photodegradationDrift(
            long timeSinceStartMillis,
            long samplingPeriodMillis,
            double phReading,
            double temperatureCelsius,
            double pressureDbar,
            double salinityPSU,
            String sensorType,
            double top,
            double bottom) {
        SensorCode.from(sensorType);
        return photodegradationDrift(
                timeSinceStartMillis,
                samplingPeriodMillis,
                phReading,
                temperatureCelsius,
                pressureDbar,
                salinityPSU,
                top,
                bottom);
    }

    /**
     * Typed per-sample photodegradation drift model. Estimates the sample count as
     * {@code timeSinceStartMillis / samplingPeriodMillis}, applies
     * {@link #applyPhotodegradationDrift} to {@code (top, bottom)}, and returns the drift
     * delta {@code top - driftedTop}.
     *
     * @throws IllegalArgumentException if {@code samplingPeriodMillis <= 0}
     */
    public static double photodegradationDrift(
            long timeSinceStartMillis,
            long samplingPeriodMillis,
            double phReading,
            double temperatureCelsius,
            double pressureDbar,
            double salinityPSU,
            double top,
            double bottom) {
        // Rejects a zero period before it can be used as a divisor below.
        if (samplingPeriodMillis <= 0) {
            throw new IllegalArgumentException(
                    "samplingPeriodMillis must be > 0; got " + samplingPeriodMillis);
        }
        // The cast keeps fractional samples, e.g. 90 000 / 60 000 = 1.5 where long division would
        // give 1.
        double estimatedSamples = (double) timeSinceStartMillis / samplingPeriodMillis;
        var initial = new OpHCalibrationResult(top, bottom);
        var drifted = applyPhotodegradationDrift(initial, DEFAULT_PHOTODEG, estimatedSamples);
        return top - drifted.top();
    }
}
