package org.syvivel.modbus.test;

import org.syvivel.modbus.ModbusRequest;
import org.syvivel.modbus.ModbusResponse;
import org.syvivel.modbus.ModbusUnit;
import org.syvivel.modbus.ReadHoldingRegistersRequest;
import org.syvivel.modbus.ReadHoldingRegistersResponse;
import org.syvivel.modbus.WriteMultipleRegistersRequest;
import org.syvivel.modbus.WriteMultipleRegistersResponse;

/**
 * A silly unit that handles Holding registers, nothing else.
 * 
 */
public class SlaveUnit implements ModbusUnit {
	/**
	 * Handle the modbus request.
	 * 
	 * @param request
	 *            A catch-all request.
	 * @return A response corresponding to the request, or corresponding to
	 *         ILLEGAL_FUNCTION error.
	 */
	public ModbusResponse handleRequest(ModbusRequest request) {
		// error code 1: illegal function
		ModbusResponse resp = new ModbusResponse(request, 1);

		// Any function other than the two below falls through and returns the illegal-function
		// response built above.
		switch (request.getFunction()) {
		case ReadHoldingRegistersRequest.FUNCTION:
			ReadHoldingRegistersRequest req = new ReadHoldingRegistersRequest(request);
			System.out.println("Number of registers: " + req.getNumberOfRegisters() + ", start at: "
					+ req.getStartAddress());
			// Registers are not stored, so every read answers with zeros in the requested
			// quantity.
			resp = new ReadHoldingRegistersResponse(new int[req.getNumberOfRegisters()]);
			break;

		case WriteMultipleRegistersRequest.FUNCTION:
			WriteMultipleRegistersRequest wreq = new WriteMultipleRegistersRequest(request);
			System.out.println("Number of registers: " + wreq.getNumberOfRegisters() + ", start at: "
					+ wreq.getStartAddress());
			int[] values = wreq.getValues();
			// Prints no more values than the request actually carries, even when its declared
			// register count is larger.
			int count = Math.min(wreq.getNumberOfRegisters(), values.length);
			for (int cnt = 0; cnt < count; cnt++)
				System.out.print(values[cnt] + " ");
			// The response is built from the write request itself.
			resp = new WriteMultipleRegistersResponse(wreq);
			break;
		}
		return resp;
	}

}
