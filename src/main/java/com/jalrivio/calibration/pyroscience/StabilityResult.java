package com.jalrivio.calibration.pyroscience;

import java.util.ArrayList;
import java.util.List;

/// Result of evaluating a stability window against [StabilityCriteria].
/// Holds the raw [readings] plus the derived metrics (noise, drift, final
/// absolute values) and a single [passed] flag combining all checks.
public record StabilityResult(
		List<CalibrationRegisters> readings,
		double sigmaR1,
		double sigmaR2,
		double slopeR1PerMin,
		double slopeR2PerMin,
		StabilityCriteria criteria) {

	public StabilityResult {
		// Copies into an unmodifiable list, so later changes to the caller's list cannot alter the
		// results. A null list or null element throws here.
		readings = List.copyOf(readings);
	}

	/// Compute stability metrics for a non-empty reading window. Throws
	/// [IllegalArgumentException] when fewer than two readings are supplied —
	/// you cannot derive a SD or slope from a single sample.
	public static StabilityResult compute(
			final List<CalibrationRegisters> readings,
			final StabilityCriteria criteria) {

		final var n = readings.size();

		if (n < 2) {
			throw new IllegalArgumentException(
					"At least two readings required, got " + n);
		}

		// orElse is never reached, because n is at least 2 here.
		var meanR1 = readings.stream().mapToInt(CalibrationRegisters::r1).average().orElse(0.0);
		var meanR2 = readings.stream().mapToInt(CalibrationRegisters::r2).average().orElse(0.0);

		var varianceR1 = 0.0;
		var varianceR2 = 0.0;

		for (final var r : readings) {
			varianceR1 += Math.pow(r.r1() - meanR1, 2);
			varianceR2 += Math.pow(r.r2() - meanR2, 2);
		}

		// Sample standard deviation (n-1 denominator) — appropriate because
		// the window is a sample, not the whole population.
		varianceR1 /= (n - 1);
		varianceR2 /= (n - 1);

		var sigmaR1 = Math.sqrt(varianceR1);
		var sigmaR2 = Math.sqrt(varianceR2);

		// Linear-regression slope of signal vs sample index. Captures slow
		// drift that mean/SD would miss.
		var meanT = (n - 1) / 2.0;
		var denominator = 0.0;
		var numeratorR1 = 0.0;
		var numeratorR2 = 0.0;

		for (var i = 0; i < n; i++) {
			var dt = i - meanT;

			denominator += dt * dt;
			numeratorR1 += dt * (readings.get(i).r1() - meanR1);
			numeratorR2 += dt * (readings.get(i).r2() - meanR2);
		}

		// Time is the sample index, so the slope is in counts per sample step; the reading interval
		// scales it to counts per minute. With no interval it stays per step.
		final var stepsPerMin = criteria.intervalMs() > 0 ? 60_000.0 / criteria.intervalMs() : 1.0;
		var slopeR1 = numeratorR1 / denominator * stepsPerMin;
		var slopeR2 = numeratorR2 / denominator * stepsPerMin;

		return new StabilityResult(readings, sigmaR1, sigmaR2, slopeR1, slopeR2, criteria);
	}

	public boolean noisePassed() {
		return sigmaR1 <= criteria.noiseMaxCounts()
				&& sigmaR2 <= criteria.noiseMaxCounts();
	}

	public boolean driftPassed() {
		// Abs makes rising and falling drift count equally.
		return Math.abs(slopeR1PerMin) <= criteria.driftMaxCountsPerMin()
				&& Math.abs(slopeR2PerMin) <= criteria.driftMaxCountsPerMin();
	}

	public boolean r1Passed() {
		// Strict comparison: a final R1 equal to the minimum fails.
		return finalR1() > criteria.r1MinCounts();
	}

	public boolean r2Passed() {
		// Strict comparison: a final R2 equal to the maximum fails.
		return finalR2() < criteria.r2MaxCounts();
	}

	public boolean passed() {
		return noisePassed() && driftPassed() && r1Passed() && r2Passed();
	}

	public int finalR1() {
		// This depends on readings being non-empty, which compute ensures.
		return readings.get(readings.size() - 1).r1();
	}

	public int finalR2() {
		return readings.get(readings.size() - 1).r2();
	}

	/// Human-readable summary string suitable for showing under a status
	/// label. Example:
	/// `Stable: SD R1=2, R2=1; drift R1=1, R2=0 counts/min`.
	public String summary() {
		return String.format(
				"Stable: SD R1=%.0f, R2=%.0f; drift R1=%.0f, R2=%.0f counts/min",
				sigmaR1, sigmaR2, slopeR1PerMin, slopeR2PerMin);
	}

	/// Bullet-list explanation of which thresholds failed, one per line.
	/// Empty string means no failures.
	public String failureSummary() {
		final var failures = new ArrayList<String>();

		if (!noisePassed()) {
			failures.add(String.format(
					"• Noise too high: SD R1=%.0f, R2=%.0f counts (max %d)",
					sigmaR1, sigmaR2, criteria.noiseMaxCounts()));
		}

		if (!driftPassed()) {
			failures.add(String.format(
					"• Drift too high: R1=%.0f, R2=%.0f counts/min (max %d)",
					slopeR1PerMin, slopeR2PerMin, criteria.driftMaxCountsPerMin()));
		}

		if (!r1Passed()) {
			failures.add(String.format(
					"• R1=%d below minimum %d counts (foil may be spent)",
					finalR1(), criteria.r1MinCounts()));
		}

		if (!r2Passed()) {
			failures.add(String.format(
					"• R2=%d above maximum %d counts (wrong calibration buffer?)",
					finalR2(), criteria.r2MaxCounts()));
		}

		// The lines are joined with no trailing newline. The result is empty exactly when passed()
		// is true.
		return String.join("\n", failures);
	}

}
