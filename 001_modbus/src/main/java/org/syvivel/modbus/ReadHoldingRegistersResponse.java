package org.syvivel.modbus;

/**
 * Modbus read registers response.
 * 
 */
public class ReadHoldingRegistersResponse extends ModbusResponse {

	/**
	 * Constructor.
	 * 
	 * @param values
	 *            the values
	 */
	public ReadHoldingRegistersResponse(final int[] values) {
		super(ReadHoldingRegistersRequest.FUNCTION, null);
		final byte[] data = encode(values);
		final byte[] contents = new byte[data.length + 1];
		// The byte count is cast to a byte, so more than 127 registers (over 255 bytes) give a
		// wrong count.
		contents[0] = (byte) data.length;
		System.arraycopy(data, 0, contents, 1, data.length);
		setContents(contents);
	}

	/**
	 * Constructor.
	 * 
	 * @param values
	 *            the values
	 */
	public ReadHoldingRegistersResponse(final byte[] values) {
		super(ReadHoldingRegistersRequest.FUNCTION, null);
		final byte[] contents = new byte[values.length + 1];
		// The byte array is used as register data as it stands; an odd length is stored with its
		// exact count.
		contents[0] = (byte) values.length;
		System.arraycopy(values, 0, contents, 1, values.length);
		setContents(contents);
	}

	/**
	 * Create a response from a generic response.
	 * 
	 * @param response
	 *            the generic response
	 */
	public ReadHoldingRegistersResponse(final ModbusResponse response) {
		super(response.toBytes());
		// The code checked is the one with the error bit masked, so an exception response for this
		// function is also accepted.
		if (response.getFunction() != ReadHoldingRegistersRequest.FUNCTION) {
			throw new IllegalArgumentException("function is not "
					+ "a holding registers read");
		}
	}

	/**
	 * Get the values read.
	 * 
	 * @return the read values
	 */
	public int[] getValues() {
		// Byte 0 is the unsigned byte count; the values start at offset 1.
		return decode(getContents(), 1, getContents()[0] & 0xff);
	}

}
