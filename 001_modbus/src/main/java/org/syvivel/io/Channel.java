package org.syvivel.io;

import java.io.IOException;

/**
 * A byte channel that Modbus frames are read from and written to.
 * 
 */
public interface Channel {

	/**
	 * Read data from the channel, waiting at most the timeout specified for it
	 * to come in. A close from another thread ends a read in progress.
	 * 
	 * @param data
	 *            the array to read into, from offset up to its end
	 * @param offset
	 *            the offset in the array of the first byte read
	 * @param timeout
	 *            the time-out in ms; one past the int range means no limit
	 * @return the number of bytes read, 0 when the time passed with no data,
	 *         negative at end of stream or on an I/O error
	 */
	int read(byte[] data, int offset, long timeout);

	/**
	 * Write data to the channel.
	 * 
	 * @param data
	 *            the data to write
	 * @param length
	 *            the number of bytes of data to write
	 * @throws IOException
	 *             in case of I/O errors
	 */
	void write(byte[] data, int length) throws IOException;

	/**
	 * Close the channel, free resources.
	 * 
	 * @throws IOException
	 *             in case of I/O errors
	 */
	void close() throws IOException;
}
