package org.syvivel.modbus;

/**
 * Interface that represents a modbus unit. A modbus unit can handle a modbus
 * request.
 * 
 */
public interface ModbusUnit {

	/**
	 * Handle a request by returning the correct response. The function number
	 * in the response shall match the function number in the request.
	 * 
	 * @param request
	 *            the request to process
	 * @return a response
	 */
	ModbusResponse handleRequest(ModbusRequest request);
}
