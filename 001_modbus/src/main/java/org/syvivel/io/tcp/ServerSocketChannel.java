package org.syvivel.io.tcp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.syvivel.io.Channel;

/**
 * A channel on a listening TCP port: the slave side of Modbus TCP. It serves
 * one master at a time, and the next one after that master has left.
 * 
 */
public class ServerSocketChannel implements Channel {

	// the listening socket
	private final ServerSocket server;
	// the connection to the current master, null when there is none
	private volatile SocketChannel connection;

	/**
	 * Constructor. Binds the port without waiting for a connection.
	 * 
	 * @param port
	 *            the TCP port to listen on
	 * @throws IOException
	 *             if the port can not be bound
	 */
	public ServerSocketChannel(final int port) throws IOException {
		// The port is bound here, before any read, so a master can connect before the first read
		// and wait in the backlog until it is accepted.
		server = new ServerSocket(port);
	}

	/**
	 * Read data from the current master, accepting a master first when there
	 * is none.
	 */
	@Override
	public int read(final byte[] data, final int offset, final long timeout) {
		if (connection == null) {
			try {
				// The time-out is set on each accept because every read may pass a different one;
				// one past the int range maps to 0, which for a socket means no limit.
				server.setSoTimeout(SocketChannel.soTimeout(timeout));
				connection = new SocketChannel(server.accept());
			} catch (final SocketTimeoutException e) {
				// no master connected in time
				return 0;
			} catch (final IOException e) {
				// an error, a closed socket included
				return -1;
			}
		}
		// A local copy is used so the close below acts on the same connection that was just read.
		final SocketChannel current = connection;
		final int length = current.read(data, offset, timeout);
		// Negative means end of stream or an I/O error; either way this master is treated as gone.
		if (length < 0) {
			// the master has left: drop its connection, a later read accepts
			// the next one
			connection = null;
			try {
				current.close();
			} catch (final IOException e) {
				// the connection is dropped either way
			}
		}
		return length;
	}

	/**
	 * Write data to the current master.
	 */
	@Override
	public void write(final byte[] data, final int length) throws IOException {
		final SocketChannel current = connection;
		if (current == null) {
			throw new IOException("no master connected");
		}
		current.write(data, length);
	}

	/**
	 * Close the listening socket and the connection to the current master.
	 */
	@Override
	public void close() throws IOException {
		// The listening socket is closed first; that ends a read blocked in accept on another
		// thread.
		server.close();
		final SocketChannel current = connection;
		if (current != null) {
			current.close();
		}
	}
}
