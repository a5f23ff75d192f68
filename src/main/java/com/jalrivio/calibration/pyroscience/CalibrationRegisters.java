/*
 * Holds the 23 calibration register values of one channel in register order, and converts between
 * this record and RegisterData descriptors. Values arrive either as two read batches of 13 and 10,
 * which fromBatches joins, or from a Foil, which fromFoil combines with sensor-code constants and
 * fixed reference conditions. Values go back out as one 23-value descriptor or as two batches
 * starting at addresses 0 and 13. Every list here must follow the record's component order, or
 * values land in the wrong registers.
 */
package com.jalrivio.calibration.pyroscience;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ordered raw calibration registers of one PyroScience channel.
 */
public record CalibrationRegisters(int r1, int ph1, int temp1, int salinity1, int r2, int ph2,
        int temp2, int salinity2, int offset, int dphiRef, int attenuationCoefficient, int bkgdAmpl,
        int bkgdDphi, int dsfDye, int dtfDye, int pKa, int slope, int bottomT, int topT, int slopeT,
        int pKaT, int pKaIs1, int pKaIs2) {

    private static final Logger LOG = LoggerFactory.getLogger(CalibrationRegisters.class);

    /**
     * REGISTER_COUNT equals the two batch sizes summed, 13 + 10 = 23, and the second batch starts
     * at address FIRST_BATCH_COUNT.
     */
    static final int REGISTER_COUNT = 23;
    static final int FIRST_BATCH_COUNT = 13;
    static final int SECOND_BATCH_COUNT = 10;

    /**
     * These are scale factors for fixed-point registers: 1.5 becomes 1500 in milli-units and
     * 1500000 in micro-units.
     */
    private static final int MILLIUNITS_PER_UNIT = 1000;
    private static final int MICROUNITS_PER_UNIT = 1000 * MILLIUNITS_PER_UNIT;

    /**
     * Both foil calibration points are written at 22000 milli-Celsius (22 degrees Celsius), with
     * zero salinity and zero pH offset.
     */
    private static final int CAL_TEMP_MILLI_C = 22000;
    private static final int CAL_SALINITY_MILLI_GPL = 0;
    private static final int CAL_OFFSET_MILLI_PH = 0;

    /** Combines the ordered 13-register and 10-register batches. */
    protected static CalibrationRegisters fromBatches(final RegisterData firstBatch,
                                                      final RegisterData secondBatch) {
        // The capacity is only a hint. fromRegisterData reads indexes 0 to 22, so fewer than 23
        // combined values throws IndexOutOfBoundsException and extra values are ignored.
        final var values = new ArrayList<Integer>(REGISTER_COUNT);
        values.addAll(firstBatch.values());
        values.addAll(secondBatch.values());
        // The channel is taken from the first batch alone.
        return fromRegisterData(new RegisterData(firstBatch.channel(), RegisterBlock.CALIBRATION, 0,
                                                 REGISTER_COUNT, values));
    }

    /** Parses 23 ordered registers into one calibration registers value. */
    protected static CalibrationRegisters fromRegisterData(final RegisterData registerData) {
        // Index i fills the i-th record component, so the list must start at register address 0.
        // The descriptor's block, start and count fields are not consulted here.
        final var v = registerData.values();
        final var registers = new CalibrationRegisters(v.get(0), v.get(1), v.get(2), v.get(3),
                                                       v.get(4), v.get(5), v.get(6), v.get(7),
                                                       v.get(8), v.get(9), v.get(10), v.get(11),
                                                       v.get(12), v.get(13), v.get(14), v.get(15),
                                                       v.get(16), v.get(17), v.get(18), v.get(19),
                                                       v.get(20), v.get(21), v.get(22));
        LOG.atDebug().addKeyValue("registers", registers).log("parsed calibration registers");
        return registers;
    }

    /** Builds calibration registers from foil calibration constants and standard reference conditions. */
    protected static CalibrationRegisters fromFoil(final Foil foil) {
        if (foil == null) {
            throw new PyroScienceException("Foil must not be null");
        }

        // Device constants come from the sensor code. Only pKa, r1 and r2 come from the foil
        // itself.
        final var constants = SensorCode.from(foil.sensorCode()).calibration();
        // Ratios are stored in micro-units with rounding, so 0.8765432 becomes 876543. The long
        // from Math.round is narrowed to int, so ratios above about 2147.48 do not fit.
        final var r1 = (int) Math.round(foil.r1() * MICROUNITS_PER_UNIT);
        // Point 1 uses the low default pH and point 2 the high one. Both points share the same
        // reference temperature and salinity.
        final var ph1 = CalibrationDefaults.LOW_PH_MILLI_PH;
        final var temp1 = CAL_TEMP_MILLI_C;
        final var salinity1 = CAL_SALINITY_MILLI_GPL;
        final var r2 = (int) Math.round(foil.r2() * MICROUNITS_PER_UNIT);
        final var ph2 = CalibrationDefaults.HIGH_PH_MILLI_PH;
        final var temp2 = CAL_TEMP_MILLI_C;
        final var salinity2 = CAL_SALINITY_MILLI_GPL;
        final var offset = CAL_OFFSET_MILLI_PH;
        final var dphiRef = constants.dphiRef();
        final var attenuationCoefficient = constants.attenuationCoefficient();
        final var bkgdAmpl = constants.bkgdAmpl();
        final var bkgdDphi = constants.bkgdDphi();
        final var dsfDye = constants.dsfDye();
        final var dtfDye = constants.dtfDye();
        // pKa is stored in milli-units, so 7.125 becomes 7125.
        final var pKa = (int) Math.round(foil.pKa() * MILLIUNITS_PER_UNIT);
        final var slope = constants.slope();
        final var bottomT = constants.bottomT();
        final var topT = constants.topT();
        final var slopeT = constants.slopeT();
        final var pKaT = constants.pKaT();
        final var pKaIs1 = constants.pKaIs1();
        final var pKaIs2 = constants.pKaIs2();

        // The constructor takes its arguments in component order, which is also the register
        // address order.
        final var registers = new CalibrationRegisters(r1, ph1, temp1, salinity1, r2, ph2, temp2,
                                                       salinity2, offset, dphiRef,
                                                       attenuationCoefficient, bkgdAmpl, bkgdDphi,
                                                       dsfDye, dtfDye, pKa, slope, bottomT, topT,
                                                       slopeT, pKaT, pKaIs1, pKaIs2);
        LOG.atDebug().addKeyValue("registers", registers)
                .log("built calibration registers from foil");
        return registers;
    }

    /** Converts calibration registers 0-12 for the first block write. */
    protected RegisterData toFirstBatch(final int channel) {
        // Holds addresses 0 to 12, ending at bkgdDphi, in the order fromRegisterData reads them.
        return new RegisterData(channel, RegisterBlock.CALIBRATION, 0, FIRST_BATCH_COUNT, List
                .of(r1, ph1, temp1, salinity1, r2, ph2, temp2, salinity2, offset, dphiRef,
                    attenuationCoefficient, bkgdAmpl, bkgdDphi));
    }

    /** Converts all 23 calibration register values into one block-addressed register descriptor. */
    protected RegisterData toRegisterData(final int channel) {
        return new RegisterData(channel, RegisterBlock.CALIBRATION, 0, REGISTER_COUNT,
                                List.of(r1, ph1, temp1, salinity1, r2, ph2, temp2, salinity2, offset,
                                        dphiRef, attenuationCoefficient, bkgdAmpl, bkgdDphi, dsfDye,
                                        dtfDye, pKa, slope, bottomT, topT, slopeT, pKaT, pKaIs1,
                                        pKaIs2));
    }

    /** Converts calibration registers 13-22 for the second block write. */
    protected RegisterData toSecondBatch(final int channel) {
        // Starts at address 13, so together with the first batch it covers addresses 0 to 22 with
        // no overlap.
        return new RegisterData(channel, RegisterBlock.CALIBRATION, FIRST_BATCH_COUNT,
                                SECOND_BATCH_COUNT, List.of(dsfDye, dtfDye, pKa, slope, bottomT,
                                                            topT, slopeT, pKaT, pKaIs1, pKaIs2));
    }
}
