package org.syvivel.io.tcp;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.syvivel.io.Channel;

/**
 * A channel over a TCP connection: the master side of Modbus TCP, and the
 * connection that a ServerSocketChannel has accepted.
 * 
 */
public class SocketChannel implements Channel {

	// the connected socket
	private final Socket socket;

	/**
	 * Constructor. Connects to the host and port specified.
	 * 
	 * @param host
	 *            the host to connect to
	 * @param port
	 *            the TCP port to connect to
	 * @throws IOException
	 *             if the connection can not be made
	 */
	public SocketChannel(final String host, final int port) throws IOException {
		this(new Socket(host, port));
	}

	/**
	 * Constructor.
	 * 
	 * @param socket
	 *            a connected socket
	 */
	SocketChannel(final Socket socket) {
		this.socket = socket;
	}

	/**
	 * Convert a channel time-out into a socket time-out.
	 * 
	 * @param timeout
	 *            the time-out in ms
	 * @return the socket time-out, 0 (no limit) for one past the int range
	 */
	static int soTimeout(final long timeout) {
		// For example, 500 gives 500 and 2147483648 gives 0. A channel time-out of 0 also reaches
		// the socket as 0, so it too waits without limit.
		return timeout > Integer.MAX_VALUE ? 0 : (int) timeout;
	}

	/**
	 * Read data from the connection.
	 */
	@Override
	public int read(final byte[] data, final int offset, final long timeout) {
		try {
			// This is set on every read because each call may pass its own time-out.
			socket.setSoTimeout(soTimeout(timeout));
			// This reads up to the end of the array and may return fewer bytes than a whole frame;
			// an offset equal to the length reads 0 bytes.
			return socket.getInputStream().read(data, offset,
					data.length - offset);
		} catch (final SocketTimeoutException e) {
			// the time passed with no data
			return 0;
		} catch (final IOException e) {
			// an error, a closed socket included
			return -1;
		}
	}

	/**
	 * Write data to the connection.
	 */
	@Override
	public void write(final byte[] data, final int length) throws IOException {
		// Writing always starts at index 0 of the array.
		socket.getOutputStream().write(data, 0, length);
	}

	/**
	 * Close the connection.
	 */
	@Override
	public void close() throws IOException {
		socket.close();
	}
}
