package org.syvivel.modbus;

/**
 * Generic Modbus response.
 * 
 */
public class ModbusResponse extends ModbusPacket {

	private static int ERRORBIT = 0x80;

	/**
	 * Constructor. If the error parameter does not equal 0, the response is an
	 * exception response.
	 * 
	 * @param request
	 *            the associated request
	 * @param error
	 *            the error code, 0 for no error
	 */
	public ModbusResponse(final ModbusRequest request, final int error) {
		// An exception response sets the high bit of the function code, e.g. 3 becomes 0x83, and
		// carries one byte holding the code; error 0 keeps the function code and an empty body.
		super(request.getFunction() | (error != 0 ? ERRORBIT : 0), null);
		if (error != 0) {
			// set error code
			final byte contents[] = new byte[1];
			contents[0] = (byte) (error & 0xff);
			setContents(contents);
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param data
	 *            a byte array representing the pdu
	 */
	public ModbusResponse(final byte[] data) {
		super(data);
	}

	/**
	 * Constructor.
	 * 
	 * @param function
	 *            The function code
	 * @param body
	 *            the body of the response
	 */
	protected ModbusResponse(final int function, final byte[] body) {
		super(function, body);
	}

	/**
	 * Get the function code.
	 * 
	 * @return the code
	 */
	@Override
	public int getFunction() {
		// The error bit is masked off, so a normal response and an exception response for one
		// request give the same code.
		return super.getFunction() & ~ERRORBIT;
	}

	/**
	 * Get the exception code.
	 * 
	 * @return the exception code
	 */
	public int getError() {
		if ((super.getFunction() & ERRORBIT) == 0) {
			return 0;
		}
		// The byte is signed, so codes above 127 come back negative.
		return getContents()[0];
	}
}
