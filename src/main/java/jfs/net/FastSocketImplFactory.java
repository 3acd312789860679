package jfs.net;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * Creates the library's socket implementation, for Socket and ServerSocket alike.
 */
public class FastSocketImplFactory implements SocketImplFactory {

	@Override
	public SocketImpl createSocketImpl() {
		return new FastSocketImpl();
	}
}
