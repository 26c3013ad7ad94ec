package org.syvivel.modbus.test.osgi;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Test;
import org.syvivel.modbus.impl.ModbusReceiver;

/**
 * Test of the test bundle started and stopped as the framework does it.
 * 
 */
public class ActivatorTest {

	/**
	 * Tell whether a receiver thread still runs.
	 * 
	 * @return true if a thread runs the receiver's main loop
	 */
	private static boolean receiverRunning() {
		// A thread counts as running the receiver if any frame of its stack is in ModbusReceiver.
		for (final StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (final StackTraceElement element : stack) {
				if (element.getClassName().equals(ModbusReceiver.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The master writes and reads through the slave; stop ends both and frees
	 * the port.
	 * 
	 * @throws Exception
	 *             on failure
	 */
	@Test(timeout = 10000)
	public void startTalksAndStopEnds() throws Exception {
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured, since the statuses are read from what is printed; autoflush
		// makes them visible at once.
		System.setOut(new PrintStream(printed, true));
		final Activator activator = new Activator();
		try {
			activator.start(null);
			// This loop ends only once "Read status: 0" is printed; the test time-out bounds it.
			while (!printed.toString().contains("Read status: 0")) {
				Thread.sleep(100);
			}
			activator.stop(null);
		} finally {
			// Standard output is restored in finally so a failure does not leave it captured.
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Write status: 0"));
		// stop may return before the receiver thread has ended, so this polls.
		while (receiverRunning()) {
			Thread.sleep(100);
		}
		// Binding 6111 throws if the port is still held, so this shows stop freed it.
		new ServerSocket(6111).close();
	}
}
