/*
 * Sends bytes over a FastSocketImpl's descriptor, from byte, int, double and float arrays and from
 * direct buffers. Every write goes through writeBasic, which checks offset and length in bytes
 * against the whole array or buffer, returns at once for length zero, and holds the descriptor
 * with acquireFD and releaseFD around the native send, so a close meanwhile only shuts the socket
 * down until the send returns.
 */
package jfs.net;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class SocketOutputStream extends FileOutputStream {

	private FastSocketImpl impl = null;
	private Socket socket = null;
	private boolean closing = false;

	SocketOutputStream(FastSocketImpl impl) throws IOException {
		super(impl.getFileDescriptor());
		this.impl = impl;
		// Null unless the static FastSocketImpl.getOutputStream(Socket) linked the socket before
		// the impl made and kept this stream.
		socket = impl.getSocket();
	}

	@Override
	public final FileChannel getChannel() {
		return null;
	}

	// Each sends all len bytes from byte offset off of a primitive array, or of a direct buffer
	private native void socketWrite0(FileDescriptor fd, Object b, int off, int len) throws IOException;
	private native void socketWrite0BB(FileDescriptor fd, ByteBuffer bb, int bbOff, int len) throws IOException;

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte b[], int off, int len) throws IOException {
		writeBasic(b, off, len, b.length);
	}

	// Writes the whole array's bytes
	public void write(int b[]) throws IOException {
		// Offsets and lengths are in bytes: an int[4] gives len 16 and a limit of 16.
		writeBasic(b, 0, b.length * 4, b.length * 4L);
	}
	public void write(double b[]) throws IOException {
		writeBasic(b, 0, b.length * 8, b.length * 8L);
	}
	public void write(float b[]) throws IOException {
		writeBasic(b, 0, b.length * 4, b.length * 4L);
	}

	// Writes len bytes of a direct buffer from bbOff
	public void write(ByteBuffer bb, int bbOff, int len) throws IOException {
		// The limit is the capacity, not the buffer's position or limit: off 8 and len 40 pass for
		// a 64-byte buffer.
		writeBasic(bb, bbOff, len, bb.capacity());
	}

	private void writeBasic(Object b, int off, int len, long byteLength) throws IOException {
		// The sum is taken as long so that an off near Integer.MAX_VALUE plus len cannot wrap
		// negative and pass.
		if (len < 0 || off < 0 || (long) off + len > byteLength) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (len == 0) {
			return;
		}
		FileDescriptor fd = impl.acquireFD();
		try {
			if (b instanceof ByteBuffer) {
				socketWrite0BB(fd, (ByteBuffer) b, off, len);
			} else {
				socketWrite0(fd, b, off, len);
			}
		} finally {
			impl.releaseFD();
		}
	}

	/**
	 * Closes the SocketOutputStream
	 */
	@Override
	public void close() throws IOException {
		if (closing) {
			return;
		}
		closing = true;
		if (socket != null) {
			if (!socket.isClosed())
				socket.close();
		} else {
			impl.close();
		}
		closing = false;
	}
}
