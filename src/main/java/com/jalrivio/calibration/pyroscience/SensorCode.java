package com.jalrivio.calibration.pyroscience;

import java.util.EnumMap;

/**
 * Maps each supported sensor code prefix to its settings and calibration
 * register constants.
 * <p>
 * Supported prefixes are F[A-L], S[A-L], SX, X[A-K] and N[B,F,H,L]. Every
 * code must have both a settings and a calibration mapping; this is checked
 * when the class is initialised.
 */
enum SensorCode {
	FA, FB, FC, FD, FE, FF, FG, FH, FI, FJ, FK, FL,
	SA, SB, SC, SD, SE, SF, SG, SH, SI, SJ, SK, SL,
	SX,
	XA, XB, XC, XD, XE, XF, XG, XH, XI, XJ, XK,
	NB, NF, NH, NL;

	/**
	 * Enum constants are created before these maps. They are filled by the static block below and
	 * must not be read from a constructor.
	 */
	private static final EnumMap<SensorCode, SettingsConstants> SETTINGS;
	private static final EnumMap<SensorCode, CalibrationConstants> CALIBRATION;

	/**
	 * Per-sensor settings register constants
	 */
	record SettingsConstants(int frequency, int analyte, int fiberType, int fiberLength) {
	}

	/**
	 * Per-sensor calibration register constants. See {@link CalibrationRegisters}.
	 */
	record CalibrationConstants(
			int dphiRef, int attenuationCoefficient,
			int bkgdAmpl, int bkgdDphi,
			int dsfDye, int dtfDye, int slope,
			int bottomT, int topT, int slopeT,
			int pKaT, int pKaIs1, int pKaIs2
	) {
	}

	static {
		SETTINGS = new EnumMap<>(SensorCode.class);
		CALIBRATION = new EnumMap<>(SensorCode.class);

		// The two settings sets differ only in fibre length.
		final var settingsFiberLength0 = new SettingsConstants(3000, 3, 2, 0);
		// Each code must appear in exactly one putAll per map. A second mapping would silently
		// overwrite the first.
		putAll(SETTINGS, settingsFiberLength0, FA, FB, FC, FD, FE, FG, FH, FI, FJ, FK, SI);
		final var settingsFiberLength1000 = new SettingsConstants(3000, 3, 2, 1000);
		putAll(SETTINGS, settingsFiberLength1000, FF, FL, SA, SB, SC, SD, SE, SF, SG, SH, SJ, SK, SL, SX, XA, XB, XC, XD, XE,
				XF, XG, XH, XI, XJ, XK, NB, NF, NH, NL);

		// Arguments are positional, in CalibrationConstants component order. Reordering the record
		// components would shift every value.
		final var calibrationA = new CalibrationConstants(57800, 35930, 0, 0, 990400, -6321, 1048000, -7805, -1540, 0, -8985, 2330, 250);
		putAll(CALIBRATION, calibrationA, FA, FG, SA, SG, SX, XA, XG);

		final var calibrationB = new CalibrationConstants(57800, 33900, 0, 0, 904700, -5670, 1087000, -15900, -2465, 0, -11470, 2540, 250);
		putAll(CALIBRATION, calibrationB, FB, FH, SB, SH, XB, XH);

		final var calibrationC = new CalibrationConstants(57800, 33900, 0, 0, 904700, -5670, 1034000, -1108, -803, 0, -16280, 970, 126);
		putAll(CALIBRATION, calibrationC, FC, FI, SC, SI, XC, XI);

		final var calibrationD = new CalibrationConstants(57800, 36080, 0, 0, 969400, -5869, 1032000, 2117, 317, 0, -4226, 0, 250);
		putAll(CALIBRATION, calibrationD, FD, FJ, SD, SJ, XD, XJ);

		final var calibrationE = new CalibrationConstants(57800, 20390, 0, 0, 912100, -5549, 987300, -9775, -85, 0, -8815, 702, 250);
		putAll(CALIBRATION, calibrationE, FE, FK, SE, SK, XE, XK);

		final var calibrationF = new CalibrationConstants(57800, 25870, 0, 0, 887200, -5661, 1007000, -10380, -2153, 0, -7652, 1358, 250);
		putAll(CALIBRATION, calibrationF, FF, FL, SF, SL, XF);

		final var calibrationNBH = new CalibrationConstants(57800, 33900, 0, 0, 904700, -5670, 1140000, 7415, -1450, 0, -11470, 2540, 250);
		putAll(CALIBRATION, calibrationNBH, NB, NH);

		final var calibrationNFL = new CalibrationConstants(57800, 25870, 0, 0, 887200, -5660, 1040000, -3830, -1800, 0, -7650, 1358, 250);
		putAll(CALIBRATION, calibrationNFL, NF, NL);

		// A failure here aborts class initialisation, so SensorCode becomes unusable. Any new
		// constant needs both a settings and a calibration mapping.
		for (final var code : values()) {
			if (!SETTINGS.containsKey(code) || !CALIBRATION.containsKey(code)) {
				throw new IllegalStateException("Missing register mapping for sensor code: " + code);
			}
		}
	}

	/**
	 * @return the calibration register constants stored for this sensor code
	 */
	protected CalibrationConstants calibration() {
		// Never null, because the static check guarantees every constant has a mapping.
		return CALIBRATION.get(this);
	}

	/**
	 * Resolves the leading two-character sensor code to a {@code SensorCode}.
	 *
	 * @throws PyroScienceException when the code is null, shorter than two
	 *         characters, or not in the supported set
	 */
	protected static SensorCode from(String rawCode) {
		if (rawCode == null || rawCode.length() < 2) {
			throw new PyroScienceException("Sensor code must start with a 2-letter prefix: " + rawCode);
		}
		// Only the first two characters count, and the match is case-sensitive. For example,
		// "FA123" resolves to FA, while "fa123" is rejected.
		final var prefix = rawCode.substring(0, 2);
		try {
			return valueOf(prefix);
		} catch (IllegalArgumentException e) {
			throw new PyroScienceException("Unsupported sensor code '" + rawCode + "': prefix '" + prefix + "' is not one of F[A-L], S[A-L], SX, X[A-K], N[B,F,H,L]");
		}
	}

	/**
	 * Non-throwing probe for whether the leading two characters of a sensor
	 * code identify a foil family calibration register constants can be looked
	 * up for.
	 *
	 * @return {@code true} when the prefix is in the supported foil-family set,
	 *         {@code false} otherwise (including null/short input)
	 */
	protected static boolean isSupported(String rawCode) {
		if (rawCode == null || rawCode.length() < 2) {
			return false;
		}
		try {
			// Same prefix rule as from, but a failure returns false instead of throwing.
			valueOf(rawCode.substring(0, 2));
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * @return the settings register constants stored for this sensor code
	 */
	protected SettingsConstants settings() {
		return SETTINGS.get(this);
	}

	@SafeVarargs
	private static <T> void putAll(EnumMap<SensorCode, T> map, T value, SensorCode... codes) {
		for (final var code : codes) {
			map.put(code, value);
		}
	}
}
