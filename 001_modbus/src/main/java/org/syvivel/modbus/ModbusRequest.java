package org.syvivel.modbus;

/**
 * Generic Modbus request.
 * 
 */
public class ModbusRequest extends ModbusPacket {

	/**
	 * Constructor.
	 * 
	 * @param function
	 *            The function code
	 * @param contents
	 *            the contents of the request
	 */

	public ModbusRequest(final int function, final byte[] contents) {
		// The array is kept as it is and not copied.
		super(function, contents);
	}

	/**
	 * Constructor.
	 * 
	 * @param payload
	 *            a byte array representing the pdu
	 */
	public ModbusRequest(final byte[] payload) {
		// The first byte of the payload becomes the function code.
		super(payload);
	}

}
