/*
 * Runs a loopback Modbus test in an OSGi bundle: start serves slave unit 1 through a receiver on a
 * server socket at port 6111, then aims a test master at that port. stop interrupts the master's
 * thread before tearing down the receiver and both channels.
 */
package org.syvivel.modbus.test.osgi;

import org.syvivel.io.Channel;
import org.syvivel.io.tcp.ServerSocketChannel;
import org.syvivel.io.tcp.SocketChannel;
import org.syvivel.modbus.impl.ModbusReceiver;
import org.syvivel.modbus.test.ModbusMaster;
import org.syvivel.modbus.test.SlaveUnit;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * A test activator to start test slave and ModbusMaster.
 * 
 */
public class Activator implements BundleActivator {
	private Channel slaves;
	private Channel master;
	private ModbusMaster m;
	private ModbusReceiver receiver;

	/**
	 * Create a new slave unit.
	 */
	public void start(BundleContext ctx) throws Exception {
		slaves = new ServerSocketChannel(6111);
		// The receiver and master share this number, so the master's requests reach the SlaveUnit.
		final int SLAVEUNITNO = 1;
		receiver = new ModbusReceiver(slaves, 500);
		receiver.add(SLAVEUNITNO, new SlaveUnit());
		master = new SocketChannel("localhost", 6111);
		m = new ModbusMaster(master, SLAVEUNITNO);
	}

	/**
	 * Kill the slave.
	 */
	public void stop(BundleContext ctx) throws Exception {
		m.close();
		receiver.destroy();
		slaves.close();
		master.close();
	}
}
