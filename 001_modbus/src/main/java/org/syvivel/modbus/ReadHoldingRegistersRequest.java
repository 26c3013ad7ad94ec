package org.syvivel.modbus;

/**
 * Modbus read register request.
 * 
 */
public class ReadHoldingRegistersRequest extends ModbusRequest {

	/**
	 * Function code.
	 */
	public static final int FUNCTION = 3;

	/**
	 * Create a request from a generic request.
	 * 
	 * @param request
	 *            a generic request
	 * @throws IllegalArgumentException
	 *             if this is not a read register request
	 */
	public ReadHoldingRegistersRequest(final ModbusRequest request)
			throws IllegalArgumentException {
		// The request is copied through its bytes, so this object does not share its body with the
		// generic request.
		super(request.toBytes());
		if (getFunction() != FUNCTION) {
			throw new IllegalArgumentException("request is not "
					+ "a read registers request");
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param startAddress
	 *            the first address to read
	 * @param numRegisters
	 *            the number of registers to read
	 * 
	 */
	public ReadHoldingRegistersRequest(final int startAddress,
			final int numRegisters) {
		// The body is a big-endian start address followed by a count, four bytes in total.
		super(FUNCTION, null);
		// start with the start address
		final byte[] contents = encode(new int[] { startAddress,
				numRegisters });
		setContents(contents);
	}

	/**
	 * Utility.
	 * 
	 * @return contents as an integer array
	 */
	private int[] contents() {
		final byte[] contents = getContents();
		// This decodes every word in the body; an empty body makes the getters below throw.
		return decode(contents, 0, contents.length);
	}

	/**
	 * Get the start address.
	 * 
	 * @return the start address
	 */
	public int getStartAddress() {
		return contents()[0];
	}

	/**
	 * Get the number of registers to read.
	 * 
	 * @return the number of registers
	 */
	public int getNumberOfRegisters() {
		// Index 1 is present only when the body holds at least four bytes.
		return contents()[1];
	}

}
