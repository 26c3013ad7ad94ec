package org.syvivel.modbus;

/**
 * A base class for the ModbusRequest and ModbusResponse.
 * 
 */
public class ModbusPacket {
	// function code
	private byte function;
	// contents
	private byte[] contents;

	/**
	 * Constructor.
	 * 
	 * @param function
	 *            The function number
	 * @param contents
	 *            the contents
	 */
	protected ModbusPacket(final int function, final byte[] contents) {
		setFunction(function);
		setContents(contents);
	}

	/**
	 * Constructor.
	 * 
	 * @param data
	 *            a data stream representing the pdu
	 */
	protected ModbusPacket(final byte[] data) {
		// first element is the function code
		this(data[0], null);
		// the rest of the object is the pdu
		final byte[] contents = new byte[data.length - 1];
		// The function byte stays out of the body, so a PDU of n bytes gives a body of n - 1
		// bytes; an empty array throws on data[0] before this point.
		System.arraycopy(data, 1, contents, 0, contents.length);
		setContents(contents);
	}

	/**
	 * Get the request function code.
	 * 
	 * @return the request function
	 */
	public int getFunction() {
		// convert to unsigned representation
		return function & 0xff;
	}

	/**
	 * Get the packet contents.
	 * 
	 * @return The pdu contents (body)
	 */
	protected byte[] getContents() {
		return contents;
	}

	/**
	 * Set the function code.
	 * 
	 * @param function
	 *            the request function code
	 */
	private void setFunction(final int function) {
		// keep the 8 lowest bits
		this.function = (byte) (function & 0xFF);
	}

	/**
	 * Set the contents.
	 * 
	 * @param newcontents
	 *            the new contents (body) of the pdu
	 */
	protected void setContents(final byte[] newcontents) {
		// A null body is stored as an empty array, so toBytes and getContents never see null.
		if (newcontents == null) {
			this.contents = new byte[0];
		} else {
			// The array is stored as given, so later changes by the caller show in this packet.
			this.contents = newcontents;
		}
	}

	/**
	 * Get this object as a data stream.
	 * 
	 * @return the data stream
	 */
	public byte[] toBytes() {
		// The output is the function byte followed by the body, e.g. function 3 with a 4-byte body
		// gives 5 bytes.
		final byte[] out = new byte[contents.length + 1];
		out[0] = function;
		System.arraycopy(contents, 0, out, 1, contents.length);
		return out;
	}

	/**
	 * Encode an array of 16-bit words into a data stream.
	 * 
	 * @param data
	 *            the data to encode
	 * @return a word-sized data stream with the 16-bit ints of the specified
	 *         array
	 */
	public static byte[] encode(final int[] data) {
		// Each value becomes two big-endian bytes and only the low 16 bits are kept, e.g. 0x1234
		// gives 0x12, 0x34.
		final byte[] out = new byte[data.length * 2];
		for (int cnt = 0; cnt < data.length; cnt++) {
			final int value = data[cnt];
			out[cnt * 2] = (byte) ((value >> 8) & 0xff);
			out[cnt * 2 + 1] = (byte) (value & 0xff);
		}
		return out;
	}

	/**
	 * Decode a 16-bit word data stream into an array of ints.
	 * 
	 * @param data
	 *            The data to decode
	 * @param offset
	 *            offset in the data stream
	 * @param length
	 *            number of data to decode
	 * 
	 * @return a array of 16-bit values containing the decoded int value
	 */
	public static int[] decode(final byte[] data, final int offset,
			final int length) {
		// An odd length drops its last byte, e.g. length 5 yields 2 values; results are unsigned,
		// from 0 to 65535.
		final int[] out = new int[length / 2];
		for (int cnt = 0; cnt < (length / 2); cnt++) {
			out[cnt] = (data[offset + cnt * 2 + 1] & 0xff)
					| ((data[offset + cnt * 2] & 0xff) << 8);
		}
		return out;
	}

}
