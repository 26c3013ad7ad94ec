package org.syvivel.modbus;

/**
 * Response to a Modbus write register request.
 * 
 */
public class WriteMultipleRegistersResponse extends ModbusResponse {

	/**
	 * Constructor.
	 * 
	 * @param request
	 *            the associated request
	 */
	public WriteMultipleRegistersResponse(final WriteMultipleRegistersRequest request) {
		// The response echoes only the start address and register count, the first four body
		// bytes.
		super(request.toBytes());
		final byte[] current = getContents();
		final byte[] newcontents = new byte[4];
		System.arraycopy(current, 0, newcontents, 0, 4);
		setContents(newcontents);
	}

}
