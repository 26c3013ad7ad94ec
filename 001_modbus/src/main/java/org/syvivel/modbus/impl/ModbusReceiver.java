package org.syvivel.modbus.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.syvivel.io.Channel;
import org.syvivel.modbus.ModbusRequest;
import org.syvivel.modbus.ModbusResponse;
import org.syvivel.modbus.ModbusUnit;

/**
 * This class represents a Modbus TCP receiver. It can handle frames coming over
 * the specified channel. Frames are passed to the appropriate Modbus unit,
 * based on the unit id. This class is thread-safe, and can handle multiple
 * Modbus units.
 * 
 */
public class ModbusReceiver extends FrameHandler implements Runnable {

	private static final Log logger = LogFactory.getLog(ModbusReceiver.class);

	// unit handlers
	private Map<Integer, ModbusUnit> units = new HashMap<>();
	// shutdown flag
	private volatile boolean shutdown;
	// the thread running the main loop
	private Thread runner;

	/**
	 * Constructor.
	 * 
	 * @param channel
	 *            the channel handling the I/O
	 * @param defaultTimeout
	 *            the timeout to read a complete frame, in milliseconds
	 * @param units
	 *            map of unit id and handler which will process requests
	 */
	public ModbusReceiver(final Channel channel, final long defaultTimeout,
			final Map<Integer, ModbusUnit> units) {
		super(channel, defaultTimeout);
		if (units != null) {
			this.units.putAll(units);
		}
		// The receiving thread starts in the constructor, so units passed in are present before
		// the first frame.
		runner = new Thread(this);
		runner.start();
	}

	/**
	 * Constructor.
	 * 
	 * @param channel
	 *            the channel handling the I/O
	 * @param defaultTimeout
	 *            the timeout to read a complete frame, in milliseconds
	 */
	public ModbusReceiver(final Channel channel, final long defaultTimeout) {
		this(channel, defaultTimeout, null);
	}

	/**
	 * The main loop for receiving frames.
	 */
	@Override
	public void run() {
		logger.info("Modbus slave receiver started");

		// main loop
		while (!shutdown) {

			try {

				// read a frame with unlimited time-out
				final Frame frame = read(Long.MAX_VALUE);
				if (frame == null) {
					continue;
				}

				// create a request from a modbus request
				final ModbusRequest request = new ModbusRequest(
						frame.getContents());
				ModbusUnit unit;
				synchronized (units) {
					unit = units.get(frame.getUnit());
				}
				ModbusResponse response;
				if (unit == null) {
					// Exception code 6 is sent when no unit is registered under the frame's unit
					// id.
					response = new ModbusResponse(request, 6);
				} else {
					try {
						response = unit.handleRequest(request);						
					} catch (final Exception e) {
						logger.error(
								"unit: " + unit
										+ " generated exception while"
										+ " handling " + request, e);
						// A unit that throws is answered with exception code 4 rather than ending
						// the loop.
						response = new ModbusResponse(request, 4);
					}
				}
				
				// create a frame and write it
				final Frame reply = new Frame(frame.getTransaction(),
						frame.getProtocol(), frame.getUnit(),
						response.toBytes());
				write(reply);
			} catch (Exception exc) {
				// After destroy, errors from the closed channel are expected and are not logged.
				if (!shutdown) {
					logger.error("exception while reading frame", exc);
				}
			}

		}

	}

	/**
	 * Register a unit with the receiver.
	 * 
	 * @param id
	 *            unit id
	 * @param unit
	 *            the unit to register
	 */
	public void add(final int id, final ModbusUnit unit) {
		synchronized (units) {
			units.put(id, unit);
		}
	}

	/**
	 * Remove a unit from this receiver.
	 * 
	 * @param unit
	 *            the unit to remove
	 */
	public void remove(final ModbusUnit unit) {
		synchronized (units) {
			final Iterator<Map.Entry<Integer, ModbusUnit>> it = units.entrySet()
					.iterator();
			while (it.hasNext()) {
				final Map.Entry<Integer, ModbusUnit> entry = it.next();
				// The unit is removed under every id it is registered under.
				if (entry.getValue().equals(unit)) {
					it.remove();
				}
			}
		}
	}

	/**
	 * 
	 * Close the channel, free resources, and exit the main loop.
	 * 
	 * @throws IOException
	 *             in case of I/O errors
	 */
	@Override
	@PreDestroy
	public void destroy() throws IOException {
		shutdown = true;
		// The interrupt and channel close end the blocking read so the loop can see the flag.
		runner.interrupt();
		super.destroy();
	}

	/**
	 * Wait until receiver has shut down.
	 * 
	 * @throws InterruptedException
	 *             if any thread has interrupted the current thread
	 */
	public void join() throws InterruptedException {
		runner.join();
	}

}
