package org.syvivel.modbus.test;

import org.syvivel.io.Channel;
import org.syvivel.modbus.ModbusResponse;
import org.syvivel.modbus.ModbusSender;
import org.syvivel.modbus.ReadHoldingRegistersRequest;
import org.syvivel.modbus.ReadHoldingRegistersResponse;
import org.syvivel.modbus.WriteMultipleRegistersRequest;
import org.syvivel.modbus.impl.ModbusSenderImpl;

/**
 * Test master for sending loads of requests.
 * 
 */
public class ModbusMaster {
	private ModbusSender master;
	private Thread thread;
	private int slaveUnit;

	/**
	 * Create a new master object (bound to the Channel ch) that sends requests
	 * to the slave unit slaveUnit.
	 * 
	 * @param ch
	 *            A channel to send to slave over.
	 */
	public ModbusMaster(final Channel ch, int slaveUnit) {
		this.slaveUnit = slaveUnit;

		/*
		 * Create master communication object.
		 */
		master = new ModbusSenderImpl(ch, 400, 3000, 2);

		/*
		 * Launch a master thread.
		 */
		thread = new Thread(new Runnable() {
			public void run() {
				doIt();
			}
		});
		thread.start();
	}

	/**
	 * Alternates writes and reads of growing size: cnt is odd for each write and even for each
	 * read. For example, cnt 0 writes 1 register at address 1, then reads 2 registers at address
	 * 2; after reading 122 registers at 122 the count wraps to 0.
	 */
	void doIt() {
		int cnt = 0;
		while (!Thread.interrupted()) {
			// start over before the count passes the limit of 123 registers a write may carry
			cnt %= 122;

			if (cnt++ % 2 == 0) {
				int[] data = new int[cnt];

				/*
				 * Fill data with ascending values before using it.
				 */
				for (int i = 0; i < data.length; i++) {
					data[i] = i;
				}
				// cnt serves as both the start address and the register count.
				WriteMultipleRegistersRequest request = new WriteMultipleRegistersRequest(cnt, data);
				try {
					ModbusResponse resp = master.send(slaveUnit, request);
					if (resp != null)
						System.out.println("Write status: " + resp.getError());
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			} else {
				ReadHoldingRegistersRequest req = new ReadHoldingRegistersRequest(cnt, cnt);
				try {
					ModbusResponse resp = master.send(slaveUnit, req);
					if (resp != null) {
						System.out.println("Read status: " + resp.getError());
						ReadHoldingRegistersResponse rresp = new ReadHoldingRegistersResponse(resp);
						int[] values = rresp.getValues();
						for (int i = 0; i < values.length; i++) {
							System.out.println(values[i] + " ");
						}
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// sleep clears the interrupt flag when it throws, so setting it again lets the
				// loop condition see it and stop.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Destroy this master.
	 */
	public void close() {
		// Only signals the thread, which stops at its next loop check or sleep; close does not
		// wait for it to end.
		thread.interrupt();
	}

}
