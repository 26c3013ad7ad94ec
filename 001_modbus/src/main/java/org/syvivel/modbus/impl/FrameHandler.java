package org.syvivel.modbus.impl;

import java.io.IOException;

import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.syvivel.io.Channel;

/**
 * Class that contains common Modbus protocol handling for reading and writing to a channel. This is not
 * thread-safe.
 * 
 */
public class FrameHandler {

	private static final Log logger = LogFactory.getLog(FrameHandler.class);

	// the channel used for I/O
	private Channel channel;
	// the timeout for receipt of the remainder of a frame in ms
	private long defaultTimeout;

	/**
	 * Constructor.
	 * 
	 * @param channel
	 *            the channel used for I/O
	 * @param defaultTimeout
	 *            default time-out in ms
	 */
	public FrameHandler(final Channel channel, final long defaultTimeout) {
		this.channel = channel;
		this.defaultTimeout = defaultTimeout;
	}

	private static void dump(final String prefix, final byte[] data) {
		final StringBuffer buffer = new StringBuffer(prefix);
		for (final byte item : data) {
			buffer.append(" ").append(Integer.toHexString(item & 0xff));
		}
		logger.debug(buffer.toString());
	}

	/**
	 * Read data from the channel into the specified array until the timeout
	 * specified expires.
	 * 
	 * @param data
	 *            the array to write to
	 * @param t
	 *            the time-out in ms
	 * @return the number of bytes read in the array
	 */
	protected int read(final byte[] data, final long t) {
		final long now = System.currentTimeMillis();
		long timeout = t;
		int offset = 0;

		while (offset < data.length) {
			// The timeout passed is the same full value each time and does not shrink as time
			// passes.
			final int length = channel.read(data, offset, timeout);
			// A negative result ends the read with what was read so far.
			if (length < 0) {
				logger.error("read: error on channel");
				break;
			}
			// check for regular return from timeout
			if (length == 0) {
				// A zero read before the timeout is over is counted as an interruption and retried
				// with a 100 ms timeout.
				if (System.currentTimeMillis() - now >= timeout) {
					break;
				}
				logger.error("read: unexpected zero read. Interrupted?");
				timeout = 100L;
				continue;
			}
			offset += length;
		}

		return offset;
	}

	/**
	 * Read a frame from the channel with the timeout specified.
	 * 
	 * @param timeout
	 *            the timeout to read the first byte
	 * @return a frame or null if an entire frame was not read in time
	 */
	protected Frame read(final long timeout) {
		final byte[] data = new byte[Frame.HEADERLENGTH];
		// read header with specified timeout
		int length = read(data, timeout);
		// A short header means nothing came in time, so nothing is read beyond it.
		if (length < data.length) {
			logger.warn("read: no start of data received in time");
			return null;
		}

		final Frame frame = new Frame(data);
		// read contents with default timeout
		final byte[] remainder = new byte[frame.getLength()];
		length = read(remainder, defaultTimeout);
		if (length < remainder.length) {
			logger.warn("read: remainder of frame ("
					+ frame.getLength() + " bytes) " + "not received in time");
			return null;
		}
		// At least a unit byte and a function byte are needed to build a packet.
		if (remainder.length < 2) {
			logger.warn("read: frame length (" + frame.getLength()
					+ " bytes) too short for unit id and function code");
			return null;
		}
		frame.setContents(remainder);

		dump("<", frame.toBytes());

		return frame;
	}

	/**
	 * Write a frame to the output channel.
	 * 
	 * @param frame
	 *            the frame to write
	 * @throws IOException
	 *             in case of I/O errors
	 */
	protected void write(final Frame frame) throws IOException {
		final byte[] data = frame.toBytes();
		channel.write(data, data.length);
		// The frame is encoded a second time here only for the debug log.
		dump(">", frame.toBytes());
	}

	/**
	 * 
	 * Close the channel, free resources.
	 * 
	 * @throws IOException
	 *             in case of I/O errors
	 */
	@PreDestroy
	public void destroy() throws IOException {
		channel.close();
	}
}
