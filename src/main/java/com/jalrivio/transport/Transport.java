package com.jalrivio.transport;

import java.io.IOException;

/**
 * Byte channel to a device, handed in by the library's caller.
 */
public interface Transport {

	/**
	 * Sends the characters as given; the caller appends any line terminator itself.
	 */
	void transmit(String data) throws IOException;

	/**
	 * Returns the next received line without its terminator.
	 *
	 * @throws IOException when no line arrives within {@code timeoutMillis}
	 */
	String receiveLine(long timeoutMillis) throws IOException;

	/**
	 * Discards what was received and not yet read.
	 */
	void flush() throws IOException;
}
