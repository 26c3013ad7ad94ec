package org.syvivel.modbus;

/**
 * Modbus write registers request.
 * 
 */
public class WriteMultipleRegistersRequest extends ModbusRequest {

	/**
	 * Function code.
	 */
	public static final int FUNCTION = 16;

	/**
	 * Constructor.
	 * 
	 * @param address
	 *            the start address
	 * @param values
	 *            the values written
	 * @param size
	 *            number of registers to write
	 * 
	 */
	public WriteMultipleRegistersRequest(final int address, final int[] values,
			final int size) {
		super(FUNCTION, null);
		// The body is address, count, byte count, then the register bytes.
		final byte[] quantity = encode(new int[] { address, size });
		final int bytes = size * 2;
		final byte[] val = encode(values);
		final byte[] contents = new byte[quantity.length + bytes + 1];
		System.arraycopy(quantity, 0, contents, 0, quantity.length);
		contents[quantity.length] = (byte) bytes;
		// Only size * 2 bytes are copied, so values needs at least size entries; extra entries are
		// ignored.
		System.arraycopy(val, 0, contents, quantity.length + 1, bytes);
		setContents(contents);
	}

	/**
	 * Constructor.
	 * 
	 * @param address
	 *            the start address
	 * @param values
	 *            the values written
	 * 
	 */
	public WriteMultipleRegistersRequest(final int address, final int[] values) {
		this(address, values, values.length);
	}

	/**
	 * Constructor.
	 * 
	 * @param address
	 *            the start address
	 * @param values
	 *            the values written as a byte array
	 * 
	 */
	public WriteMultipleRegistersRequest(final int address, final byte[] values) {
		super(FUNCTION, null);
		// The register count is half the byte count, so an odd trailing byte is still written but
		// not counted.
		final byte[] quantity = encode(new int[] { address, values.length / 2 });
		final byte[] contents = new byte[quantity.length + values.length + 1];
		System.arraycopy(quantity, 0, contents, 0, quantity.length);
		// The byte count is cast to a byte and is only correct up to 255 bytes.
		contents[quantity.length] = (byte) (values.length);
		System.arraycopy(values, 0, contents, quantity.length + 1,
				values.length);
		setContents(contents);
	}

	/**
	 * Create a request from a generic request.
	 * 
	 * @param request
	 *            the generic request
	 * @throws IllegalArgumentException
	 *             if this is not a write register request
	 */
	public WriteMultipleRegistersRequest(final ModbusRequest request)
			throws IllegalArgumentException {
		// The request is copied through its bytes, then its function code is checked.
		this(request.toBytes());
	}

	/**
	 * Constructor.
	 * 
	 * @param contents
	 *            the contents of the request
	 * @throws IllegalArgumentException
	 *             if this is not a write register request
	 */
	private WriteMultipleRegistersRequest(final byte[] contents)
			throws IllegalArgumentException {
		super(contents);
		if (getFunction() != FUNCTION) {
			throw new IllegalArgumentException(getFunction()
					+ " is not a write request");
		}
	}

	/**
	 * Get the start address.
	 * 
	 * @return the start address
	 */
	public int getStartAddress() {
		return decode(getContents(), 0, 2)[0];
	}

	/**
	 * Get the number of registers to write.
	 * 
	 * @return the number of registers
	 */
	public int getNumberOfRegisters() {
		return decode(getContents(), 2, 2)[0];
	}

	/**
	 * Get the values to write.
	 * 
	 * @return the values
	 */
	public int[] getValues() {
		// Offset 5 skips address, count and the unsigned byte count.
		return decode(getContents(), 5, getContents()[4] & 0xff);
	}

	/**
	 * Get the contents.
	 * 
	 * @return contents in PLC format
	 */
	public byte[] getPlcRegisterContent() {
		// The length comes from the register count field and not from the byte count field.
		final byte[] registerContent = new byte[getNumberOfRegisters() * 2];
		System.arraycopy(getContents(), 5, registerContent, 0,
				registerContent.length);
		return registerContent;
	}
}
