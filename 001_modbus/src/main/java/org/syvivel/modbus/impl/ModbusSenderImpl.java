package org.syvivel.modbus.impl;

import java.io.IOException;

import org.syvivel.io.Channel;
import org.syvivel.modbus.ModbusRequest;
import org.syvivel.modbus.ModbusResponse;
import org.syvivel.modbus.ModbusSender;

/**
 * This class represents a Modbus sender. It can send modbus request and handle
 * the responses to them.
 * 
 */
public class ModbusSenderImpl extends FrameHandler implements ModbusSender {

	private long responseTimeout;
	private int retries;

	/**
	 * Constructor.
	 * 
	 * @param channel
	 *            the channel handling the I/O
	 * @param defaultTimeout
	 *            the timeout to read a complete frame, in milliseconds
	 * 
	 * @param responseTimeout
	 *            the timeout to wait for the start of a response, in
	 *            milliseconds
	 * @param retries
	 *            the maximum number of send attempts
	 * 
	 */
	public ModbusSenderImpl(final Channel channel, final long defaultTimeout,
			final long responseTimeout, final int retries) {
		super(channel, defaultTimeout);
		this.responseTimeout = responseTimeout;
		this.retries = retries;
	}

	/**
	 * Synchronized so that only one request and reply are on the channel at a time.
	 */
	@Override
	public synchronized ModbusResponse send(final int unitId,
			final ModbusRequest request) throws IOException {

		ModbusResponse toReturn = null;

		// create a frame and write it
		final Frame frame = new Frame(0, 0, unitId, request.toBytes());
		// Retries counts all attempts; with 0 or less nothing is sent and null is returned.
		for (int cnt = 0; cnt < retries && toReturn == null; cnt++) {
			// write the frame
			write(frame);
			// wait for the response
			final Frame reply = read(responseTimeout);
			if (reply != null) {
				// we read a response
				final ModbusResponse response = new ModbusResponse(reply
						.getContents());
				// The error bit is masked by getFunction, so an exception response for this
				// function counts as a match.
				if (response.getFunction() != request.getFunction()
						|| reply.getUnit() != unitId) {
					// unexpected response, purge the channel somewhat
					final byte[] flush = new byte[100];
					// Reads in 100 ms slices until one slice brings no data, to drop stale bytes
					// before the next attempt.
					while (read(flush, 100) != 0) {
					}
				} else {
					// we got what we expected
					toReturn = response;
				}
			}
		}
		// Null means no matching reply came within the allowed attempts.
		return toReturn;
	}

}
