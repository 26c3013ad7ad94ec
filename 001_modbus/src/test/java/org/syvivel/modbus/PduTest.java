package org.syvivel.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests of the request and response PDUs, rebuilt from the generic PDUs as a
 * unit and a master get them.
 * 
 */
public class PduTest {

	/**
	 * A read holding registers request and response, read back after a trip
	 * through their bytes.
	 */
	@Test
	public void readHoldingRegisters() {
		// The request goes to bytes, into a generic request, and is rebuilt: function 3, address
		// 0x1234 high byte first, count 3.
		final ReadHoldingRegistersRequest request = new ReadHoldingRegistersRequest(
				new ModbusRequest(new ReadHoldingRegistersRequest(0x1234, 3).toBytes()));
		assertArrayEquals(new byte[] { 3, 0x12, 0x34, 0, 3 }, request.toBytes());
		assertEquals(0x1234, request.getStartAddress());
		assertEquals(3, request.getNumberOfRegisters());

		final ReadHoldingRegistersResponse response = new ReadHoldingRegistersResponse(
				new ModbusResponse(new ReadHoldingRegistersResponse(new int[] { 1, 0xffff }).toBytes()));
		// The byte count is 4 for 2 registers; 0xffff goes out as two 0xff bytes and is read back
		// unsigned.
		assertArrayEquals(new byte[] { 3, 4, 0, 1, (byte) 0xff, (byte) 0xff }, response.toBytes());
		assertArrayEquals(new int[] { 1, 0xffff }, response.getValues());
		// Bytes are taken as register data, high byte first: 1, 2 gives 0x0102.
		assertArrayEquals(new int[] { 0x0102 },
				new ReadHoldingRegistersResponse(new byte[] { 1, 2 }).getValues());
	}

	/**
	 * A read holding registers request is not rebuilt from another function.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void readHoldingRegistersRefusesOtherFunction() {
		// The generic request has function 4, not 3.
		new ReadHoldingRegistersRequest(new ModbusRequest(4, new byte[4]));
	}

	/**
	 * A write multiple registers request built three ways, read back after a
	 * trip through its bytes, and its response.
	 */
	@Test
	public void writeMultipleRegisters() {
		final WriteMultipleRegistersRequest request = new WriteMultipleRegistersRequest(
				new ModbusRequest(new WriteMultipleRegistersRequest(7, new int[] { 1, 0x0203 }).toBytes()));
		// The bytes are function 16, address 0 7, count 0 2, byte count 4, then two registers high
		// byte first.
		assertArrayEquals(new byte[] { 16, 0, 7, 0, 2, 4, 0, 1, 2, 3 }, request.toBytes());
		assertEquals(7, request.getStartAddress());
		assertEquals(2, request.getNumberOfRegisters());
		assertArrayEquals(new int[] { 1, 0x0203 }, request.getValues());
		assertArrayEquals(new byte[] { 0, 1, 2, 3 }, request.getPlcRegisterContent());
		// a size cuts the values, and bytes are taken as register data
		assertArrayEquals(request.toBytes(),
				new WriteMultipleRegistersRequest(7, new int[] { 1, 0x0203, 9 }, 2).toBytes());
		assertArrayEquals(request.toBytes(),
				new WriteMultipleRegistersRequest(7, new byte[] { 0, 1, 2, 3 }).toBytes());
		// The response echoes only the address and count, with no register data.
		assertArrayEquals(new byte[] { 16, 0, 7, 0, 2 },
				new WriteMultipleRegistersResponse(request).toBytes());
	}

	/**
	 * A write multiple registers request is not rebuilt from another function.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void writeMultipleRegistersRefusesOtherFunction() {
		new WriteMultipleRegistersRequest(new ModbusRequest(3, new byte[4]));
	}

	/**
	 * An exception response sets the error bit and carries the code; error 0 sets neither.
	 */
	@Test
	public void exceptionResponse() {
		final ModbusResponse response = new ModbusResponse(new ReadHoldingRegistersRequest(0, 1), 2);
		// 0x83 is 0x80 set on function 3, followed by code 2.
		assertArrayEquals(new byte[] { (byte) 0x83, 2 }, response.toBytes());
		final ModbusResponse received = new ModbusResponse(response.toBytes());
		assertEquals(2, received.getError());
		// The function comes back without the error bit.
		assertEquals(3, received.getFunction());
		assertEquals(0, new ReadHoldingRegistersResponse(new int[1]).getError());
		// Error 0 gives the bare function byte and no code byte.
		assertArrayEquals(new byte[] { 3 },
				new ModbusResponse(new ReadHoldingRegistersRequest(0, 1), 0).toBytes());
	}
}
