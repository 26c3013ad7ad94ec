package org.syvivel.modbus.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.syvivel.io.Channel;
import org.syvivel.io.tcp.ServerSocketChannel;
import org.syvivel.io.tcp.SocketChannel;
import org.syvivel.modbus.ModbusResponse;
import org.syvivel.modbus.ModbusUnit;
import org.syvivel.modbus.ReadHoldingRegistersRequest;
import org.syvivel.modbus.ReadHoldingRegistersResponse;
import org.syvivel.modbus.WriteMultipleRegistersRequest;
import org.syvivel.modbus.WriteMultipleRegistersResponse;

/**
 * Tests of the master and the slave talking Modbus TCP over loopback.
 * 
 */
public class ModbusTcpTest {

	// the free port the slave listens on
	private int port;
	// the slave side
	private ServerSocketChannel slave;
	// the receiver on the slave side, if any
	private ModbusReceiver receiver;
	// the master channels opened
	private final List<Channel> masters = new ArrayList<>();

	/**
	 * Bind the slave on a free port.
	 * 
	 * @throws IOException
	 *             in case of I/O errors
	 */
	@Before
	public void setUp() throws IOException {
		// A free port is found by binding port 0 and closing it, and the slave binds that port
		// after.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		slave = new ServerSocketChannel(port);
	}

	/**
	 * Close all channels.
	 * 
	 * @throws IOException
	 *             in case of I/O errors
	 */
	@After
	public void tearDown() throws IOException {
		if (receiver != null) {
			receiver.destroy();
		}
		slave.close();
		for (final Channel master : masters) {
			master.close();
		}
	}

	/**
	 * Connect a master channel to the slave.
	 * 
	 * @return the channel
	 * @throws IOException
	 *             in case of I/O errors
	 */
	private Channel connect() throws IOException {
		final Channel master = new SocketChannel("localhost", port);
		masters.add(master);
		return master;
	}

	/**
	 * Connect a master with two attempts to the slave.
	 * 
	 * @param responseTimeout
	 *            the time to wait for a response, in ms
	 * @return the master
	 * @throws IOException
	 *             in case of I/O errors
	 */
	private ModbusSenderImpl sender(final long responseTimeout) throws IOException {
		// The last argument is the number of attempts.
		return new ModbusSenderImpl(connect(), 500, responseTimeout, 2);
	}

	/**
	 * Start a receiver whose unit 1 answers a read with the start address.
	 */
	private void startReceiver() {
		receiver = new ModbusReceiver(slave, 500);
		// Unit 1 answers with the start address as its only register value, so the reply shows
		// which request was served.
		receiver.add(1, request -> new ReadHoldingRegistersResponse(
				new int[] { new ReadHoldingRegistersRequest(request).getStartAddress() }));
	}

	/**
	 * The master gets the answer of the unit it sent to.
	 * 
	 * @throws Exception
	 *             on failure
	 */
	@Test
	public void masterGetsUnitAnswer() throws Exception {
		startReceiver();
		final ModbusResponse response = sender(2000).send(1, new ReadHoldingRegistersRequest(42, 1));
		assertArrayEquals(new int[] { 42 }, new ReadHoldingRegistersResponse(response).getValues());
	}

	/**
	 * A reply for another function is dropped and the request sent again.
	 * 
	 * @throws Exception
	 *             on failure
	 */
	@Test
	public void masterSendsAgainAfterWrongReply() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		receiver = new ModbusReceiver(slave, 500);
		// The first call answers a write with a read response, which the master drops before
		// sending again; the second call answers properly, so calls ends at 2.
		receiver.add(1, request -> calls.getAndIncrement() == 0
				? new ReadHoldingRegistersResponse(new int[1])
				: new WriteMultipleRegistersResponse(new WriteMultipleRegistersRequest(request)));
		final ModbusResponse response = sender(2000).send(1,
				new WriteMultipleRegistersRequest(3, new int[] { 1 }));
		assertEquals(WriteMultipleRegistersRequest.FUNCTION, response.getFunction());
		assertEquals(2, calls.get());
	}

	/**
	 * A slave that never answers gets every attempt, and the master null.
	 * 
	 * @throws Exception
	 *             on failure
	 */
	@Test
	public void masterGivesNullWithoutReply() throws Exception {
		// With a 200 ms response time and no receiver, both attempts go unanswered.
		assertNull(sender(200).send(1, new ReadHoldingRegistersRequest(0, 1)));
		// two frames of 12 bytes came in
		final byte[] sent = new byte[25];
		// 24 is 2 × 12, a 7-byte header plus 5 PDU bytes per frame; the buffer has one byte to
		// spare.
		assertEquals(24, new FrameHandler(slave, 500).read(sent, 500));
	}

	/**
	 * The receiver answers with the transaction, protocol and unit of the
	 * frame.
	 * 
	 * @throws Exception
	 *             on failure
	 */
	@Test
	public void receiverAnswersFrame() throws Exception {
		startReceiver();
		final Channel master = connect();
		// Header: transaction 0x1234, protocol 0 9, length 6 (unit plus 5 PDU bytes), unit 1; then
		// function 3, address 5, count 1.
		master.write(new byte[] { 0x12, 0x34, 0, 9, 0, 6, 1, 3, 0, 5, 0, 1 }, 12);
		final byte[] reply = new byte[11];
		assertEquals(11, new FrameHandler(master, 500).read(reply, 2000));
		// The length 5 counts unit, function, byte count and 2 data bytes; the value 5 is the
		// start address.
		assertArrayEquals(new byte[] { 0x12, 0x34, 0, 9, 0, 5, 1, 3, 2, 0, 5 }, reply);
	}

	/**
	 * An unknown unit gives exception 6, a unit that throws exception 4.
	 * 
	 * @throws Exception
	 *             on failure
	 */
	@Test
	public void receiverAnswersErrors() throws Exception {
		receiver = new ModbusReceiver(slave, 500);
		receiver.add(1, request -> {
			throw new IllegalStateException("unit fails");
		});
		final ModbusSenderImpl master = sender(2000);
		// Unit 1 throws; unit 2 was never added.
		assertEquals(4, master.send(1, new ReadHoldingRegistersRequest(0, 1)).getError());
		assertEquals(6, master.send(2, new ReadHoldingRegistersRequest(0, 1)).getError());
	}

	/**
	 * Unit ids past 127 are served too.
	 * 
	 * @throws Exception
	 *             on failure
	 */
	@Test
	public void unit255Served() throws Exception {
		receiver = new ModbusReceiver(slave, 500);
		// 255 is -1 as a signed byte, so serving it shows the unit id is taken unsigned.
		receiver.add(255, request -> new ReadHoldingRegistersResponse(new int[1]));
		assertEquals(0, sender(2000).send(255, new ReadHoldingRegistersRequest(0, 1)).getError());
	}

	/**
	 * 100 registers are written to one unit and read back from another.
	 * 
	 * @throws Exception
	 *             on failure
	 */
	@Test
	public void hundredRegistersWrittenAndRead() throws Exception {
		final int[] values = new int[100];
		// The values run up to 99 × 601 = 59499, still 16 bits but past 32767, so unsigned
		// registers must survive the trip; 100 registers make 200 data bytes.
		Arrays.setAll(values, i -> i * 601);
		final AtomicReference<int[]> written = new AtomicReference<>();
		receiver = new ModbusReceiver(slave, 500);
		receiver.add(1, request -> {
			final WriteMultipleRegistersRequest write = new WriteMultipleRegistersRequest(request);
			written.set(write.getValues());
			return new WriteMultipleRegistersResponse(write);
		});
		// Unit 2 returns what unit 1 stored; the reference carries it across the receiver thread.
		receiver.add(2, request -> new ReadHoldingRegistersResponse(written.get()));
		final ModbusSenderImpl master = sender(2000);
		assertEquals(0, master.send(1, new WriteMultipleRegistersRequest(0, values)).getError());
		assertArrayEquals(values, new ReadHoldingRegistersResponse(
				master.send(2, new ReadHoldingRegistersRequest(0, 100))).getValues());
	}

	/**
	 * A unit removed is gone under every id it was added under.
	 * 
	 * @throws Exception
	 *             on failure
	 */
	@Test
	public void removedUnitGoneUnderEveryId() throws Exception {
		final ModbusUnit unit = request -> new ReadHoldingRegistersResponse(new int[1]);
		receiver = new ModbusReceiver(slave, 500);
		receiver.add(1, unit);
		receiver.add(2, unit);
		// Removing by unit takes out both ids 1 and 2.
		receiver.remove(unit);
		final ModbusSenderImpl master = sender(2000);
		assertEquals(6, master.send(1, new ReadHoldingRegistersRequest(0, 1)).getError());
		assertEquals(6, master.send(2, new ReadHoldingRegistersRequest(0, 1)).getError());
	}

	/**
	 * After destroy the receiver ends.
	 * 
	 * @throws Exception
	 *             on failure
	 */
	@Test(timeout = 5000)
	public void destroyEndsReceiver() throws Exception {
		startReceiver();
		receiver.destroy();
		// join returns only once the receiver thread has ended; the test time-out catches a hang.
		receiver.join();
	}

	/**
	 * The slave serves the next master after one has left.
	 * 
	 * @throws Exception
	 *             on failure
	 */
	@Test
	public void slaveServesNextMaster() throws Exception {
		startReceiver();
		final Channel first = connect();
		// A single attempt is used on this master.
		assertEquals(0, new ModbusSenderImpl(first, 500, 2000, 1)
				.send(1, new ReadHoldingRegistersRequest(1, 1)).getError());
		// Closing makes the slave's read see end of stream, drop this master and accept the next
		// one.
		first.close();
		assertEquals(0, sender(2000).send(1, new ReadHoldingRegistersRequest(2, 1)).getError());
	}
}
