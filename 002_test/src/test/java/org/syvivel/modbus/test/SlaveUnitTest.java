package org.syvivel.modbus.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.syvivel.modbus.ModbusRequest;
import org.syvivel.modbus.ModbusResponse;
import org.syvivel.modbus.ReadHoldingRegistersRequest;
import org.syvivel.modbus.ReadHoldingRegistersResponse;
import org.syvivel.modbus.WriteMultipleRegistersRequest;

/**
 * Tests of the test slave unit, with generic requests as the receiver hands
 * them on.
 * 
 */
public class SlaveUnitTest {

	/**
	 * Reads give zeros, writes are echoed, other functions refused.
	 */
	@Test
	public void answersHoldingRegistersOnly() {
		final SlaveUnit unit = new SlaveUnit();
		final ModbusResponse read = unit.handleRequest(
				new ModbusRequest(new ReadHoldingRegistersRequest(4, 3).toBytes()));
		assertArrayEquals(new int[3], new ReadHoldingRegistersResponse(read).getValues());
		final ModbusResponse write = unit.handleRequest(
				new ModbusRequest(new WriteMultipleRegistersRequest(4, new int[] { 1, 2 }).toBytes()));
		// The write is answered with its address 4 and count 2.
		assertArrayEquals(new byte[] { 16, 0, 4, 0, 2 }, write.toBytes());
		// Function 6 is not served: the answer keeps function 6, without the error bit, and
		// carries code 1.
		final ModbusResponse other = unit.handleRequest(new ModbusRequest(6, new byte[4]));
		assertEquals(6, other.getFunction());
		assertEquals(1, other.getError());
	}
}
