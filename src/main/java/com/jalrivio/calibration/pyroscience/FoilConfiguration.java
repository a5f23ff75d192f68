package com.jalrivio.calibration.pyroscience;

import java.util.Objects;

/**
 * Configuration data for a foil.
 *
 * @param foil foil metadata
 * @param calibrationRegisters calibration registers
 * @param settingsRegisters settings registers
 */
public record FoilConfiguration(Foil foil, CalibrationRegisters calibrationRegisters,
        SettingsRegisters settingsRegisters) {

    /**
     * <b>IMPORTANT:</b> {@code null} arguments throw a {@link NullPointerException}.
     */
    public FoilConfiguration {
        Objects.requireNonNull(foil, "foil");
        Objects.requireNonNull(calibrationRegisters, "calibrationRegisters");
        Objects.requireNonNull(settingsRegisters, "settingsRegisters");
    }

    public FoilConfiguration(final Foil foil, final int temperature, final int pressure,
            final int salinity) {
        // Both register sets come from the same foil. CalibrationRegisters.fromFoil runs first, so
        // a null foil raises PyroScienceException here, not NullPointerException.
        this(foil, CalibrationRegisters.fromFoil(foil),
             SettingsRegisters.fromFoil(foil, temperature, pressure, salinity));
    }
}
