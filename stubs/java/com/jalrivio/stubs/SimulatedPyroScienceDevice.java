// Stand-in for the PyroScience pH module, a device these machines lack. It answers the module's
// line protocol from registers held in memory, so that the library's jobs run without hardware.
package com.jalrivio.stubs;

import com.jalrivio.transport.Transport;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The module at the end of its serial line: the settings block (0, 18 registers) and the
 * calibration block (1, 23 registers) in RAM, with a flash copy of each. Every command is
 * answered during {@link #transmit}.
 */
public class SimulatedPyroScienceDevice implements Transport {
	private final int[][] ram = {new int[18], new int[23]};
	private final int[][] flash = {new int[18], new int[23]};
	private final Deque<String> replies = new ArrayDeque<>();
	private final StringBuilder pending = new StringBuilder();
	private int signal;

	/**
	 * Sets the raw signal the module measures now, recorded by the next {@code CPH}.
	 */
	public void setSignal(int signal) {
		this.signal = signal;
	}

	@Override
	public void transmit(String data) {
		for (final var character : data.toCharArray()) {
			if (character != '\r') {
				pending.append(character);
				continue;
			}
			final var line = pending.toString().trim();
			pending.setLength(0);
			// A bare carriage return wakes the module and gets no reply.
			if (!line.isEmpty()) {
				replies.add(answer(line.split("\\s+")));
			}
		}
	}

	@Override
	public String receiveLine(long timeoutMillis) throws IOException {
		// timeoutMillis is ignored. With nothing queued this throws at once, whereas Transport
		// allows waiting up to timeoutMillis.
		final var line = replies.poll();
		if (line == null) {
			throw new IOException("No reply from the module");
		}
		return line;
	}

	@Override
	public void flush() {
		replies.clear();
	}

	private String answer(String[] fields) {
		try {
			return switch (fields[0]) {
				case "RMR" -> registers(fields, false);
				case "WTM" -> registers(fields, true);
				case "CPH" -> calibrate(fields);
				case "SVS" -> {
					final var channel = Integer.parseInt(fields[1]);
					copy(ram, flash);
					yield "SVS " + channel;
				}
				case "#RSET" -> {
					copy(flash, ram);
					yield "#RSET";
				}
				default -> "#ERRO-26";
			};
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return "#ERRO-21";
		}
	}

	private String registers(String[] fields, boolean write) {
		final var channel = Integer.parseInt(fields[1]);
		final var block = Integer.parseInt(fields[2]);
		final var start = Integer.parseInt(fields[3]);
		final var count = Integer.parseInt(fields[4]);
		if (block < 0 || block >= ram.length || start < 0 || count < 0 || start + count > ram[block].length) {
			return "#ERRO-11";
		}
		if (write) {
			// Every value is parsed before any is stored, so a bad field changes nothing.
			final var values = new int[count];
			for (int i = 0; i < count; i++) {
				values[i] = Integer.parseInt(fields[5 + i]);
			}
			System.arraycopy(values, 0, ram[block], start, count);
		}
		final var reply = new StringBuilder("%s %d %d %d %d".formatted(fields[0], channel, block, start, count));
		for (int i = start; i < start + count; i++) {
			reply.append(' ').append(ram[block][i]);
		}
		return reply.toString();
	}

	private String calibrate(String[] fields) {
		final var point = new int[5];
		for (int i = 0; i < point.length; i++) {
			point[i] = Integer.parseInt(fields[1 + i]);
		}
		// Type 0 (low) fills calibration registers 0-3, type 1 (high) 4-7; the offset type changes
		// no register.
		if (point[1] == 0 || point[1] == 1) {
			final var first = point[1] * 4;
			ram[1][first] = signal;
			ram[1][first + 1] = point[2];
			ram[1][first + 2] = point[3];
			ram[1][first + 3] = point[4];
		}
		return String.join(" ", fields);
	}

	private static void copy(int[][] from, int[][] to) {
		for (int block = 0; block < from.length; block++) {
			System.arraycopy(from[block], 0, to[block], 0, from[block].length);
		}
	}
}
