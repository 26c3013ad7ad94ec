package org.syvivel.modbus;

import java.io.IOException;

/**
 * An interface an object that will send modbus requests to slaves and convert
 * received responses into modbus responses.
 * 
 */
public interface ModbusSender {
	
	/**
	 * Send a request to a unit ID and handle the response.
	 * 
	 * @param unitId
	 *            the unit ID of the responding slave
	 * @param request
	 *            the request
	 * @return the handled response
	 * @throws IOException
	 *             in case of general I/O errors
	 */
	ModbusResponse send(int unitId, ModbusRequest request) throws IOException;
}
