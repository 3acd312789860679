package jfs.net;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;

/**
 * TCP socket implementation whose socket work is done by the natives of libfastsockets.so. The
 * natives set the int fd of the FileDescriptor they are handed. Nothing here loads the library,
 * so the class itself loads without it.
 */
public class FastSocketImpl extends SocketImpl {

	private static final int CONNECTION_NOT_RESET = 0;
	private static final int CONNECTION_RESET_PENDING = 1;
	private static final int CONNECTION_RESET = 2;
	private static final int SHUT_RDWR = 2;

	private int timeout = 0;
	private Socket socket = null;
	private SocketInputStream in = null;
	private SocketOutputStream out = null;

	private final Object fdLock = new Object();
	/* Reads and writes in progress; the descriptor is closed once none is left */
	private int fdUseCount = 0;
	private boolean closePending = false;

	private final Object resetLock = new Object();
	private int resetState = CONNECTION_NOT_RESET;

	private native void socketCreate(FileDescriptor fd) throws IOException;
	private native int socketConnect(FileDescriptor fd, byte addr[], int port, int timeout) throws IOException;
	private native int socketBind(FileDescriptor fd, byte addr[], int port) throws IOException;
	private native void socketListen(FileDescriptor fd, int backlog) throws IOException;
	private native int socketAccept(FileDescriptor fd, FileDescriptor newfd, byte peerAddr[]) throws IOException;
	private native int socketAvailable(FileDescriptor fd) throws IOException;
	private native void socketClose(FileDescriptor fd);
	private native void socketShutdown(FileDescriptor fd, int how);
	private native void socketSendUrgentData(FileDescriptor fd, int data) throws IOException;
	private native void socketSetOption(FileDescriptor fd, int opt, int value) throws SocketException;
	private native int socketGetOption(FileDescriptor fd, int opt) throws SocketException;

	/**
	 * The library's own input stream of s when its impl is a FastSocketImpl, which also links the
	 * impl to s; otherwise, or when java.net is not opened to this code, s's own stream.
	 */
	public static InputStream getInputStream(Socket s) throws IOException {
		FastSocketImpl impl = implOf(s);
		return impl != null ? impl.getInputStream() : s.getInputStream();
	}

	/**
	 * The library's own output stream of s, chosen as in getInputStream(Socket).
	 */
	public static OutputStream getOutputStream(Socket s) throws IOException {
		FastSocketImpl impl = implOf(s);
		return impl != null ? impl.getOutputStream() : s.getOutputStream();
	}

	private static FastSocketImpl implOf(Socket s) {
		try {
			Field f = Socket.class.getDeclaredField("impl");
			f.setAccessible(true);
			Object impl = f.get(s);
			if (impl instanceof FastSocketImpl) {
				((FastSocketImpl) impl).socket = s;
				return (FastSocketImpl) impl;
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			// java.net not opened to this code: Socket's own streams serve
		}
		return null;
	}

	/**
	 * True for a loopback address or one of this host's own.
	 */
	static boolean isLocalHost(InetAddress addr) {
		try {
			return addr.isLoopbackAddress() || NetworkInterface.getByInetAddress(addr) != null;
		} catch (SocketException e) {
			return false;
		}
	}

	private static byte[] ipv4(InetAddress addr) throws SocketException {
		byte b[] = addr.isAnyLocalAddress() ? new byte[4] : addr.getAddress();
		if (b.length != 4) {
			throw new SocketException("Only IPv4 addresses are supported");
		}
		return b;
	}

	@Override
	protected void create(boolean stream) throws IOException {
		fd = new FileDescriptor();
		socketCreate(fd);
	}

	@Override
	protected void connect(String host, int port) throws IOException {
		connect(new InetSocketAddress(host, port), 0);
	}

	@Override
	protected void connect(InetAddress address, int port) throws IOException {
		connect(new InetSocketAddress(address, port), 0);
	}

	@Override
	protected void connect(SocketAddress address, int timeout) throws IOException {
		InetSocketAddress isa = (InetSocketAddress) address;
		if (isa.isUnresolved()) {
			throw new UnknownHostException(isa.getHostName());
		}
		localport = socketConnect(fd, ipv4(isa.getAddress()), isa.getPort(), timeout);
		this.address = isa.getAddress();
		this.port = isa.getPort();
	}

	@Override
	protected void bind(InetAddress host, int port) throws IOException {
		// As the JDK's own server sockets, so that a rerun can listen on the same port at once
		socketSetOption(fd, SO_REUSEADDR, 1);
		localport = socketBind(fd, ipv4(host), port);
		address = host;
	}

	@Override
	protected void listen(int backlog) throws IOException {
		socketListen(fd, backlog);
	}

	@Override
	protected void accept(SocketImpl s) throws IOException {
		FastSocketImpl si = (FastSocketImpl) s;
		byte peer[] = new byte[4];
		si.port = socketAccept(fd, si.fd, peer);
		si.address = InetAddress.getByAddress(peer);
		si.localport = localport;
	}

	@Override
	protected synchronized InputStream getInputStream() throws IOException {
		if (in == null) {
			in = new SocketInputStream(this);
		}
		return in;
	}

	@Override
	protected synchronized OutputStream getOutputStream() throws IOException {
		if (out == null) {
			out = new SocketOutputStream(this);
		}
		return out;
	}

	@Override
	protected int available() throws IOException {
		return socketAvailable(fd);
	}

	/**
	 * With a read in progress, the socket is only shut down so that the read returns; the last
	 * releaseFD() closes it.
	 */
	@Override
	protected void close() throws IOException {
		synchronized (fdLock) {
			if (fd == null || closePending) {
				return;
			}
			closePending = true;
			if (fdUseCount == 0) {
				socketClose(fd);
			} else {
				socketShutdown(fd, SHUT_RDWR);
			}
		}
	}

	@Override
	protected boolean supportsUrgentData() {
		return true;
	}

	@Override
	protected void sendUrgentData(int data) throws IOException {
		socketSendUrgentData(fd, data);
	}

	@Override
	public void setOption(int optID, Object value) throws SocketException {
		if (optID == SO_TIMEOUT) {
			timeout = (Integer) value;
		} else if (value instanceof Boolean) {
			socketSetOption(fd, optID, (Boolean) value ? 1 : 0);
		} else {
			socketSetOption(fd, optID, (Integer) value);
		}
	}

	@Override
	public Object getOption(int optID) throws SocketException {
		if (optID == SO_TIMEOUT) {
			return timeout;
		}
		int value = socketGetOption(fd, optID);
		return optID == TCP_NODELAY ? (Object) (value != 0) : (Object) value;
	}

	@Override
	protected FileDescriptor getFileDescriptor() {
		return fd;
	}

	@Override
	protected InetAddress getInetAddress() {
		return address;
	}

	/**
	 * The socket once getInputStream(Socket) or getOutputStream(Socket) has linked it, else null.
	 */
	Socket getSocket() {
		return socket;
	}

	int getTimeout() {
		return timeout;
	}

	FileDescriptor acquireFD() {
		synchronized (fdLock) {
			fdUseCount++;
			return fd;
		}
	}

	void releaseFD() {
		synchronized (fdLock) {
			fdUseCount--;
			if (fdUseCount == 0 && closePending) {
				socketClose(fd);
			}
		}
	}

	/* The same descriptor under the same use count (see fastsockets.c) */
	FileDescriptor acquireFD2() {
		return acquireFD();
	}

	void releaseFD2() {
		releaseFD();
	}

	boolean isClosedOrPending() {
		synchronized (fdLock) {
			return closePending || fd == null;
		}
	}

	boolean isConnectionReset() {
		synchronized (resetLock) {
			return resetState == CONNECTION_RESET;
		}
	}

	boolean isConnectionResetPending() {
		synchronized (resetLock) {
			return resetState == CONNECTION_RESET_PENDING;
		}
	}

	void setConnectionReset() {
		synchronized (resetLock) {
			resetState = CONNECTION_RESET;
		}
	}

	void setConnectionResetPending() {
		synchronized (resetLock) {
			if (resetState == CONNECTION_NOT_RESET) {
				resetState = CONNECTION_RESET_PENDING;
			}
		}
	}
}
