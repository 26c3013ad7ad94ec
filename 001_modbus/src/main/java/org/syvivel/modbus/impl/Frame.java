package org.syvivel.modbus.impl;

import org.syvivel.modbus.ModbusPacket;

/**
 * This class represents a modbus frame, and can convert from and to byte
 * arrays. This is an internal class which is not exposed outside the package.
 * 
 */
class Frame {

	/**
	 * The length of the header in bytes.
	 */
	public static final int HEADERLENGTH = 6;
	// transaction
	private int transaction;
	// protocol
	private int protocol;
	// length of the rest
	private int length;
	// unit id
	private byte unit;
	// contents (of the rest)
	private byte[] contents;

	/**
	 * Constructor.
	 * 
	 * @param header
	 *            the header of this frame
	 */
	Frame(final byte[] header) {
		// the header has transaction id, the protocol and length
		final int[] head = ModbusPacket.decode(header, 0, HEADERLENGTH);
		// The header holds three big-endian 16-bit words: transaction, protocol, and the number of
		// bytes that follow, unit byte included.
		this.transaction = head[0];
		this.protocol = head[1];
		this.length = head[2];

	}

	/**
	 * Constructor.
	 * 
	 * @param transaction
	 *            the transaction id
	 * @param protocol
	 *            the protocol id
	 * @param unit
	 *            the unit id
	 * @param contents
	 *            the contents
	 */
	Frame(final int transaction, final int protocol, final int unit,
			final byte[] contents) {
		this.transaction = transaction;
		this.protocol = protocol;
		// This also sets length to the content length plus one for the unit byte.
		setContents(unit, contents);
	}

	/**
	 * Convert this frame into a byte stream.
	 * 
	 * @return the byte stream
	 */
	byte[] toBytes() {
		// The header is 6 bytes, then the unit byte, then the PDU, e.g. a 5-byte PDU gives 12
		// bytes and length 6.
		final byte[] begin = ModbusPacket.encode(new int[] { transaction,
				protocol, length });
		final byte[] data = new byte[begin.length + 1 + contents.length];
		// copy header
		System.arraycopy(begin, 0, data, 0, begin.length);
		// copy unit
		data[begin.length] = unit;
		// copy contents
		System.arraycopy(contents, 0, data, begin.length + 1, contents.length);
		return data;
	}

	/**
	 * Update the contents with a new unit id and new contents.
	 * 
	 * @param unit
	 *            the unit id
	 * @param contents
	 *            the contents
	 */
	void setContents(final int unit, final byte[] contents) {
		this.unit = (byte) unit;
		this.contents = contents;
		// The length counts the unit byte, so it is always one more than the content length.
		this.length = contents.length + 1;
	}

	/**
	 * Update the contents in this object from the array specified. The first
	 * byte is the unit id, the remainder the content.
	 * 
	 * @param contents
	 *            the new contents
	 */
	void setContents(final byte[] contents) {
		final int unit = contents[0];
		final byte[] newcontents = new byte[contents.length - 1];
		System.arraycopy(contents, 1, newcontents, 0, newcontents.length);
		setContents(unit, newcontents);
	}

	/**
	 * Get the length of the message.
	 * 
	 * @return the length of the rest of the frame
	 */
	int getLength() {
		return this.length;
	}

	/**
	 * Get the contents of the frame.
	 * 
	 * @return the contents
	 */
	byte[] getContents() {
		return this.contents;
	}

	/**
	 * Get the unit id.
	 * 
	 * @return the unit id
	 */
	public int getUnit() {
		// convert to unsigned representation
		return this.unit & 0xff;
	}

	/**
	 * Get the transaction id.
	 * 
	 * @return the transaction id
	 */
	int getTransaction() {
		return transaction;
	}

	/**
	 * Get the protocol id.
	 * 
	 * @return the protocol id
	 */
	int getProtocol() {
		return protocol;
	}

}
