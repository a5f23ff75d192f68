package com.jalrivio.calibration.pyroscience;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snapshot of the settings register block (block {@code 0},
 * 18 consecutive registers starting at 0). Carries both user-configurable
 * values ({@code temperature}, {@code pressure}, {@code salinity}) and
 * fixed constants ({@code analyte}, {@code fiberType},
 * {@code fiberLength}) derived from the foil via {@link SensorCode}.
 */
public record SettingsRegisters(
		int temperature,
		int pressure,
		int salinity,
		int duration,
		int intensity,
		int amplification,
		int frequency,
		int crcEnable,
		int reserved0,
		int options,
		int broadcast,
		int analyte,
		int fiberType,
		int fiberLength,
		int reserved1,
		int reserved2,
		int reserved3,
		int reserved4
) {
	private static final Logger LOG = LoggerFactory.getLogger(SettingsRegisters.class);
	/**
	 * Used both as the RMR read count and as the WTM count, and matches the 18 indices read in
	 * fromRegisterData.
	 */
	static final int REGISTER_COUNT = 18;
	private static final FlashDuration RBR_DURATION = FlashDuration.MS_2;
	private static final FlashIntensity RBR_INTENSITY = FlashIntensity.PERCENT_20;
	private static final Amplification RBR_AMPLIFICATION = Amplification.X_400;
	private static final int RBR_OPTIONS = 0;

	/**
	 * Builds a settings register snapshot for the provided foil and operating
	 * environment. Duration, intensity, amplification, CRC, broadcast, options,
	 * and reserved fields are fixed here. The foil contributes its sensor-specific
	 * frequency, analyte, fibre type, and fibre length via {@link SensorCode}.
	 *
	 * @param temperature current water temperature used by the firmware while measuring,
	 *                    in millidegrees Celsius
	 * @param salinity salinity in milligrams per litre
	 * @throws PyroScienceException when {@code foil} is null or its sensor code is not
	 *                 one of the supported foil families
	 */
	protected static SettingsRegisters fromFoil(Foil foil, int temperature, int pressure, int salinity) {
		if (foil == null) {
			throw new PyroScienceException("Foil must not be null");
		}
		// A null or unsupported sensor code is rejected by SensorCode.from with a
		// PyroScienceException.
		final var settings = SensorCode.from(foil.sensorCode()).settings();
		// Argument order is wire register order 0 to 17. It must stay the same as the list in
		// toRegisterData and the indices in fromRegisterData, or echoes will not compare equal.
		final var registers = new SettingsRegisters(
				temperature,
				pressure,
				salinity,
				RBR_DURATION.code(),
				RBR_INTENSITY.code(),
				RBR_AMPLIFICATION.code(),
				settings.frequency(),
				0, // crcEnable
				0, // reserved0
				RBR_OPTIONS,
				0, // broadcast
				settings.analyte(),
				settings.fiberType(),
				settings.fiberLength(),
				0, // reserved1
				0, // reserved2
				0, // reserved3
				0  // reserved4
		);
		LOG.atDebug().addKeyValue("registers", registers).log("built settings registers from foil");
		return registers;
	}

	/**
	 * Parses a settings register block, as returned by a read or a write echo.
	 */
	protected static SettingsRegisters fromRegisterData(RegisterData data) {
		// Block, start register and count are not checked. Fewer than 18 values throws
		// IndexOutOfBoundsException rather than PyroScienceException, and extra values are
		// ignored.
		final var values = data.values();
		final var registers = new SettingsRegisters(
				values.get(0), values.get(1), values.get(2), values.get(3), values.get(4),
				values.get(5), values.get(6), values.get(7), values.get(8), values.get(9),
				values.get(10), values.get(11), values.get(12), values.get(13), values.get(14),
				values.get(15), values.get(16), values.get(17)
		);
		LOG.atDebug().addKeyValue("registers", registers).log("parsed settings registers");
		return registers;
	}

	/**
	 * Serializes the full 18-register settings block for a single {@code WTM}
	 * write command.
	 */
	protected RegisterData toRegisterData(int channel) {
		// Always writes the whole block from register 0. The reserved and fixed fields are sent
		// too, so they take part in the write-echo comparison.
		return new RegisterData(
				channel,
				RegisterBlock.SETTINGS,
				0,
				REGISTER_COUNT,
				List.of(
						temperature,
						pressure,
						salinity,
						duration,
						intensity,
						amplification,
						frequency,
						crcEnable,
						reserved0,
						options,
						broadcast,
						analyte,
						fiberType,
						fiberLength,
						reserved1,
						reserved2,
						reserved3,
						reserved4
				)
		);
	}
}
