/*
 * Checks FastSocketImpl's streams end to end over a loopback pair made fresh for each test; the
 * streams come from FastSocketImpl's static getters, which link each socket to its impl. The tests
 * cover typed round trips with reads split mid-value, bounds, end of stream, a peer reset, a close
 * from another thread and SO_TIMEOUT.
 */
package jfs.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import jfs.runtime.RunApp;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library's streams over a loopback connection, with its factories installed as RunApp
 * installs them for a program.
 */
public class SocketStreamsTest {

	private ServerSocket server;
	private Socket client;
	private Socket accepted;

	private interface Read {
		int read(int off, int len) throws IOException;
	}

	@BeforeClass
	public static void installFactories() throws Exception {
		// Runs once per class, before any socket here is made, so that the sockets below get
		// FastSocketImpl.
		RunApp.main(new String[] { "benchmarking.Bench" });
	}

	@Before
	public void connect() throws IOException {
		// Port 0 lets the system pick a free port.
		server = new ServerSocket(0);
		client = new Socket("localhost", server.getLocalPort());
		accepted = server.accept();
	}

	@After
	public void close() throws IOException {
		client.close();
		accepted.close();
		server.close();
	}

	private static SocketInputStream in(Socket s) throws IOException {
		// The cast holds only when getInputStream(Socket) found a FastSocketImpl; with Socket's
		// own stream it throws.
		return (SocketInputStream) FastSocketImpl.getInputStream(s);
	}

	private static SocketOutputStream out(Socket s) throws IOException {
		return (SocketOutputStream) FastSocketImpl.getOutputStream(s);
	}

	/* Reads len bytes at most 5 a call, so that values are split at byte offsets */
	private static void readInPieces(int len, Read r) throws IOException {
		for (int off = 0; off < len;) {
			int n = r.read(off, Math.min(5, len - off));
			// A read of 0 or -1 fails here rather than looping forever; with len 16 the requests
			// are 5, 5, 5 and 1 bytes when each is filled.
			assertTrue(n > 0);
			off += n;
		}
	}

	@Test
	public void typedWritesComeBackThroughTypedReads() throws Exception {
		SocketOutputStream out = out(client);
		SocketInputStream in = in(accepted);
		int ints[] = { 1, -2, Integer.MAX_VALUE, 40000 };
		double doubles[] = { 0.001, -1e300, Math.PI };
		float floats[] = { 0.5f, -3.25f, Float.MAX_VALUE };
		ByteBuffer bb = ByteBuffer.allocateDirect(64);
		for (int i = 0; i < 64; i++) {
			bb.put(i, (byte) (i * 3));
		}
		byte bytes[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
		out.write(ints);
		out.write(doubles);
		out.write(floats);
		out.write(bb, 8, 40);
		out.write(bytes, 3, 10);
		out.write(99);

		int ints2[] = new int[4];
		double doubles2[] = new double[3];
		float floats2[] = new float[3];
		ByteBuffer bb2 = ByteBuffer.allocateDirect(64);
		byte copy[] = new byte[40];
		byte bytes2[] = new byte[10];
		// Lengths are in bytes: 4 ints are 16, 3 doubles 24 and 3 floats 12, and pieces of 5 split
		// the second int across two reads.
		readInPieces(16, (off, len) -> in.read(ints2, off, len));
		readInPieces(24, (off, len) -> in.read(doubles2, off, len));
		readInPieces(12, (off, len) -> in.read(floats2, off, len));
		readInPieces(40, (off, len) -> in.read(bb2, 8 + off, copy, off, len));
		assertArrayEquals(ints, ints2);
		assertArrayEquals(doubles, doubles2, 0);
		assertArrayEquals(floats, floats2, 0);
		for (int i = 0; i < 40; i++) {
			assertEquals(bb.get(8 + i), bb2.get(8 + i));
			assertEquals(bb.get(8 + i), copy[i]);
		}
		// What is left is bytes 4 to 13 from off 3 plus the single 99, 11 bytes in all, which may
		// not all have arrived yet.
		for (int i = 0; i < 50 && in.available() < 11; i++) {
			Thread.sleep(20);
		}
		assertEquals(11, in.available());
		// Skipping 4 drops 4, 5, 6 and 7, so the next 6 bytes are 8 to 13.
		assertEquals(4, in.skip(4));
		readInPieces(6, (off, len) -> in.read(bytes2, off, len));
		assertArrayEquals(new byte[] { 8, 9, 10, 11, 12, 13 }, Arrays.copyOf(bytes2, 6));
		assertEquals(99, in.read());

		in.close();
		assertTrue(accepted.isClosed());
	}

	@Test
	public void boundsPastTheArrayThrowAndLengthZeroReadsNothing() throws IOException {
		SocketInputStream in = in(accepted);
		// An int[2] holds 8 bytes, so off 4 and len 5 end at 9; the byte[4] and 4-byte buffer
		// cases each end at 5.
		assertEquals(0, in.read(new int[2], 0, 0));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> in.read(new int[2], 4, 5));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> in.read(new byte[4], 2, 3));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> in.read(ByteBuffer.allocateDirect(4), 1, 4));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> out(client).write(new byte[4], 2, 3));
	}

	@Test
	public void endOfStreamGivesMinusOne() throws IOException {
		client.close();
		assertEquals(-1, in(accepted).read(new double[1]));
		assertEquals(-1, in(accepted).read());
	}

	@Test
	public void resetPeerGivesConnectionResetAndBreaksWrites() throws IOException {
		// A JDK channel, which the factories leave alone, as the peer that resets
		try (SocketChannel peer = SocketChannel.open(new InetSocketAddress("localhost", server.getLocalPort()));
				Socket s = server.accept()) {
			// A zero linger makes close reset the connection instead of ending it normally.
			peer.setOption(StandardSocketOptions.SO_LINGER, 0);
			peer.close();
			SocketException e = assertThrows(SocketException.class, () -> in(s).read(new byte[8]));
			assertEquals("Connection reset", e.getMessage());
			// After the reset, a 4096-byte write still throws.
			assertThrows(SocketException.class, () -> out(s).write(new int[1024]));
		}
	}

	@Test(timeout = 10000)
	public void closeFromAnotherThreadEndsABlockedRead() throws Exception {
		SocketInputStream in = in(accepted);
		Thread closer = new Thread(() -> {
			try {
				// The delay lets the read block first; FastSocketImpl.close then only shuts the
				// socket down while the read holds the descriptor, so the read returns with an
				// exception.
				Thread.sleep(300);
				accepted.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		closer.start();
		SocketException e = assertThrows(SocketException.class, () -> in.read(new int[4]));
		assertEquals("Socket closed", e.getMessage());
		closer.join();
	}

	@Test
	public void soTimeoutEndsAReadWithoutData() throws IOException {
		// SO_TIMEOUT is only stored in the impl; nothing is sent, so the read must time out after
		// 200 ms.
		accepted.setSoTimeout(200);
		assertThrows(SocketTimeoutException.class, () -> in(accepted).read(new byte[1]));
	}
}
