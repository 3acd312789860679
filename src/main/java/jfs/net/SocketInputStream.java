/*
 * Reads socket data through native calls into byte arrays, typed primitive arrays and ByteBuffers,
 * on top of a FileInputStream that wraps the socket's file descriptor. Each read acquires
 * descriptors from the owning FastSocketImpl and releases them in a finally block. Byte, int and
 * double reads to a local host use the second descriptor, and any of those reads above a size
 * threshold use the "1" native variants. When no data arrives, the outcome is sorted into socket
 * closed, connection reset or end of stream, and a reset seen mid-read first gets one retry on the
 * regular descriptor.
 */
package jfs.net;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Logger;

import sun.net.ConnectionResetException;

public class SocketInputStream extends FileInputStream {
    
	static { 
		// Native setup runs once when the class loads, before any instance can reach the native
		// read methods.
		init(); 
	}
	
    private static final Logger logger = Logger.getLogger(SocketInputStream.class.getName());
            
    /**
     * End of stream is sticky: once set, every read variant returns -1 at once without touching
     * the socket, until setEOF clears it.
     */
    private boolean eof;
	private FastSocketImpl impl = null;
	private byte temp[];
	private Socket socket = null;
	/**
	 * 0x2000 is 8192 bytes; only a local read longer than this takes the socketRead1 path.
	 */
	private int SHMEM_THRESHOLD = 0x2000;
	/**
	 * Set for the duration of close so that a nested close call made meanwhile returns
	 * immediately.
	 */
	private boolean closing = false;

	SocketInputStream(FastSocketImpl impl) throws IOException {
		// The inherited FileInputStream is built over the socket's descriptor, while the reads
		// below go through impl's acquired descriptors instead.
		super(impl.getFileDescriptor());
		this.impl = impl;
		socket = impl.getSocket();
	}
	
	@Override
	public final FileChannel getChannel() {
		// Callers get null here, not a FileChannel over the socket descriptor.
		return null;
	}
	
    /**
     * Each native takes a descriptor, the destination, offset, length and impl's timeout, and
     * returns a count; the "1" variants serve large local reads and ConnectionResetException
     * signals a reset.
     */
    private native int socketRead0(FileDescriptor fd,byte b[], int off,int len, int timeout) throws IOException;
    private native int socketRead1(FileDescriptor fd,byte b[], int off,int len, int timeout) throws IOException;
    
    private native int socketRead0I(FileDescriptor fd,int b[], int off,int len, int timeout) throws IOException;
    private native int socketRead1I(FileDescriptor fd,int b[], int off,int len, int timeout) throws IOException;
    private native int socketRead0L(FileDescriptor fd,long b[], int off,int len, int timeout) throws IOException;
    private native int socketRead0F(FileDescriptor fd,float b[], int off,int len, int timeout) throws IOException;
    private native int socketRead0D(FileDescriptor fd,double b[], int off,int len, int timeout) throws IOException;
    private native int socketRead1D(FileDescriptor fd,double b[], int off,int len, int timeout) throws IOException;
    private native int socketRead0S(FileDescriptor fd,short b[], int off,int len, int timeout) throws IOException;
    private native int socketRead0C(FileDescriptor fd,char b[], int off,int len, int timeout) throws IOException;
    private native int socketRead0B(FileDescriptor fd,boolean b[], int off,int len, int timeout) throws IOException;
    
    /**
     * Fills a ByteBuffer at bbOff, with a byte array passed alongside that may be null.
     */
    private native int socketRead0BB(FileDescriptor fd,ByteBuffer bb, int bbOff, byte b[], int off,int len, int timeout) throws IOException;


	@Override
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

	@Override
	public int read(byte b[], int off, int len) throws IOException {
        if (eof) {
            return -1;
        }
		if (impl.isConnectionReset()) {
			throw new SocketException("Connection reset");
		}
        // The long cast keeps off + len from wrapping: off = Integer.MAX_VALUE and len = 1 would
        // overflow int and slip past the check. A zero len returns 0 even when off is out of
        // range.
        if (len <= 0 || off < 0 || (long) off + len > b.length) {
        	if (len == 0) {
        		return 0;
        	}
            throw new ArrayIndexOutOfBoundsException();
        }
        int n = 0;
        boolean connReset = false;
    	// fd serves remote peers and the reset retry; fd2 serves local peers.
    	FileDescriptor fd = impl.acquireFD();
        FileDescriptor fd2 = impl.acquireFD2();
        try {
            // For example, len 10000 to a local peer goes to socketRead1 on fd2, while len 8192 is
            // not above the threshold and goes to socketRead0 on fd2.
            boolean localHost = FastSocketImpl.isLocalHost(impl.getInetAddress());
            // Large local reads go through the shared-memory path
            if (len > SHMEM_THRESHOLD && localHost) {
                n = socketRead1(fd2,b, off, len, impl.getTimeout());
            } else if (localHost) {
    			n = socketRead0(fd2,b, off, len, impl.getTimeout());
    		} else {
    			n = socketRead0(fd,b, off, len, impl.getTimeout());
            }
            // A count of zero or less falls through to the classification below instead of being
            // returned.
            if (n > 0) {
                return n;
            }
        } catch (ConnectionResetException rstExc) {
            connReset = true;
        } finally {
    		// Both descriptors are released whether the read returned, reset or threw.
    		impl.releaseFD();
            impl.releaseFD2();
        }

        /*
         * After a reset, mark it pending and retry once on the
         * regular descriptor to drain any remaining data.
         */
        if (connReset) {
			// The reset is only recorded as pending, so data still buffered can be handed back
			// before the error is raised.
			impl.setConnectionResetPending();
			// The result is discarded and the earlier fd is reused; this acquire pairs with the
			// release in the finally block.
			impl.acquireFD();
			try {
				n = socketRead0(fd,b, off, len, impl.getTimeout());
				if (n > 0) {
					return n;
				}
			} catch (ConnectionResetException rstExc) {
			} finally {
				impl.releaseFD();
			}
		}

        /*
		 * If the stream has been closed from another thread, indicate
		 * to the caller.
		 */
		if (impl.isClosedOrPending()) {
			// Closing is checked before the reset state, so a socket closed from another thread
			// reports "Socket closed" even if a reset is pending.
			throw new SocketException("Socket closed");
		}
		/*
		 * A pending reset becomes a real reset once no more data
		 * could be read.
		 */
		if (impl.isConnectionResetPending()) {
			impl.setConnectionReset();
		}
        if (impl.isConnectionReset()) {
			throw new SocketException("Connection reset");
		}
        // Reached only when nothing was read, the socket is open and no reset is recorded.
        eof = true;
        return -1;
        
    }
	
	@Override
    public int read() throws IOException {
        if (eof) {
            return -1;
        }
        // A fresh one-byte buffer is allocated on each call.
        temp = new byte[1];
        int n = read(temp, 0, 1);
        if (n <= 0) {
            return -1;
        }
        // Masking returns the byte as unsigned: a stored byte of -1 comes back as 255, so -1 stays
        // reserved for end of stream.
        return temp[0] & 0xff;
    }
	
	// Reads into primitive arrays
	public int read (int b[], int off, int len) throws IOException {
		// Here off and len are byte counts, not element counts, because readBasic checks them
		// against the array's size in bytes.
		return readBasic(b, off, len);
	}
	public int read (long b[], int off, int len) throws IOException {
		return readBasic(b, off, len);
	}
	public int read (float b[], int off, int len) throws IOException {
		return readBasic(b, off, len);
	}
	public int read (double b[], int off, int len) throws IOException {
		return readBasic(b, off, len);
	}
	public int read (short b[], int off, int len) throws IOException {
		return readBasic(b, off, len);
	}
	public int read (char b[], int off, int len) throws IOException {
		return readBasic(b, off, len);
	}
	public int read (boolean b[], int off, int len) throws IOException {
		return readBasic(b, off, len);
	}
	public int read (int b[]) throws IOException {
		// The single-argument forms convert the array length to bytes, e.g. an int[10] is read as
		// 40 bytes from offset 0.
		return readBasic(b, 0, b.length * 4);
	}
	public int read (long b[]) throws IOException {
		return readBasic(b, 0, b.length * 8);
	}
	public int read (float b[]) throws IOException {
		return readBasic(b, 0, b.length * 4);
	}
	public int read (double b[]) throws IOException {
		return readBasic(b, 0, b.length * 8);
	}
	public int read (short b[]) throws IOException {
		return readBasic(b, 0, b.length * 2);
	}
	public int read (char b[]) throws IOException {
		return readBasic(b, 0, b.length * 2);
	}
	public int read (boolean b[]) throws IOException {
		// Each boolean is counted as one byte.
		return readBasic(b, 0, b.length);
	}
		
	// Reads into a ByteBuffer, optionally through a byte array
    public int read (ByteBuffer bb, int bbOff, byte b[], int off, int len) throws IOException {
    	return readBB(bb, bbOff, b, off, len);
    }
    
    public int read (ByteBuffer bb, int bbOff, int len) throws IOException {
    	// With no byte array, readBB bounds the read only by the buffer's capacity.
    	return readBB(bb, bbOff, null, 0, len);
    }
    
    public int read (ByteBuffer bb) throws IOException {
    	// Fills from offset 0 up to the full capacity, without consulting the buffer's position or
    	// limit.
    	return readBB(bb, 0, null, 0, bb.capacity());
    }
	
    public int readBasic (Object b, int off, int len) throws IOException {
    	int n = 0;
    	if (eof) {
            return -1;
        }
		if (impl.isConnectionReset()) {
			throw new SocketException("Connection reset");
		}
		// Array.getLength rejects a non-array argument; an array of a type not listed keeps
		// byteLength 0, so any positive len is then rejected.
		int elementCount = Array.getLength(b);
		long byteLength = 0;
		if (b instanceof int[]) {
			byteLength = (long) elementCount * 4;
		} else if (b instanceof long[]) {
			byteLength = (long) elementCount * 8;
		} else if (b instanceof float[]) {
			byteLength = (long) elementCount * 4;
		} else if (b instanceof double[]) {
			byteLength = (long) elementCount * 8;
		} else if (b instanceof short[]) {
			byteLength = (long) elementCount * 2;
		} else if (b instanceof char[]) {
			byteLength = (long) elementCount * 2;
		} else if (b instanceof boolean[]) {
			byteLength = elementCount;
		}
        // For example, a short[4] holds 8 bytes: off 6 with len 2 passes, while off 6 with len 3
        // throws.
        if (len <= 0 || off < 0 || (long) off + len > byteLength) {
        	if (len == 0) {
        		return 0;
        	}
            throw new ArrayIndexOutOfBoundsException();
        }
        boolean connReset = false;
    	FileDescriptor fd = impl.acquireFD();
        FileDescriptor fd2 = impl.acquireFD2();
        try {
            boolean localHost = FastSocketImpl.isLocalHost(impl.getInetAddress());
            // Only int and double arrays branch on a local peer and the threshold; the other
            // element types always read through fd.
            if (b instanceof int[]) {
                if (len > SHMEM_THRESHOLD && localHost) {
                    n = socketRead1I(fd2,(int [])b, off, len, impl.getTimeout());
                } else if (localHost) {
        			n = socketRead0I(fd2,(int [])b, off, len, impl.getTimeout());
        		} else {
                	n = socketRead0I(fd,(int [])b, off, len, impl.getTimeout());
                }
            } else if (b instanceof long[]) {
            	n = socketRead0L(fd,(long [])b, off, len, impl.getTimeout());
            } else if (b instanceof float[]) {
            	n = socketRead0F(fd,(float [])b, off, len, impl.getTimeout());
            } else if (b instanceof double[]) {
                if (len > SHMEM_THRESHOLD && localHost) {
                    n = socketRead1D(fd2,(double [])b, off, len, impl.getTimeout());
                } else if (localHost) {
        			n = socketRead0D(fd2,(double [])b, off, len, impl.getTimeout());
        		} else {
        			n = socketRead0D(fd,(double [])b, off, len, impl.getTimeout());
                }
            } else if (b instanceof short[]) {
            	n = socketRead0S(fd,(short [])b, off, len, impl.getTimeout());
            } else if (b instanceof char[]) {
            	n = socketRead0C(fd,(char [])b, off, len, impl.getTimeout());
            } else if (b instanceof boolean[]) {
            	n = socketRead0B(fd,(boolean [])b, off, len, impl.getTimeout());
            }
            if (n > 0) {
            	return n;
            }
        } catch (ConnectionResetException rstExc) {
            connReset = true;
        } finally {
    		// Released in the reverse order from read(byte[], int, int), both inside the finally
    		// block.
    		impl.releaseFD2();
    		impl.releaseFD();
        }

        /*
         * After a reset, mark it pending and retry once on the
         * regular descriptor to drain any remaining data.
         */
        if (connReset) {
			impl.setConnectionResetPending();
			// The retry reads every element type through fd, including int and double reads that
			// first used fd2.
			impl.acquireFD();
			try {
	            if (b instanceof int[]) {
	            	n = socketRead0I(fd,(int [])b, off, len, impl.getTimeout());
	            } else if (b instanceof long[]) {
	            	n = socketRead0L(fd,(long [])b, off, len, impl.getTimeout());
	            } else if (b instanceof float[]) {
	            	n = socketRead0F(fd,(float [])b, off, len, impl.getTimeout());
	            } else if (b instanceof double[]) {
	    			n = socketRead0D(fd,(double [])b, off, len, impl.getTimeout());
	            } else if (b instanceof short[]) {
	            	n = socketRead0S(fd,(short [])b, off, len, impl.getTimeout());
	            } else if (b instanceof char[]) {
	            	n = socketRead0C(fd,(char [])b, off, len, impl.getTimeout());
	            } else if (b instanceof boolean[]) {
	            	n = socketRead0B(fd,(boolean [])b, off, len, impl.getTimeout());
	            }
				if (n > 0) {
					return n;
				}
			} catch (ConnectionResetException rstExc) {
			} finally {
				impl.releaseFD();
			}
		}

        /*
		 * If the stream has been closed from another thread, indicate
		 * to the caller.
		 */
		if (impl.isClosedOrPending()) {
			throw new SocketException("Socket closed");
		}
		/*
		 * A pending reset becomes a real reset once no more data
		 * could be read.
		 */
		if (impl.isConnectionResetPending()) {
			impl.setConnectionReset();
		}
        if (impl.isConnectionReset()) {
			throw new SocketException("Connection reset");
		}
        eof = true;
        return -1;
    }
    
    public int readBB (ByteBuffer bb, int bbOff, byte b[], int off, int len) throws IOException {
    	if (eof) {
            return -1;
        }
		if (impl.isConnectionReset()) {
			throw new SocketException("Connection reset");
		}
		// With no byte array the array bound is effectively removed, leaving bbOff + len against
		// capacity as the limit.
		int byteLength = Integer.MAX_VALUE;
		if (b != null) {
			byteLength = b.length;
		}
        // For example, a buffer of capacity 4096 with bbOff 4000 and len 200 needs 4200 bytes and
        // throws, even when b is null.
        if (len <= 0 || off < 0 || bbOff < 0 || (long) off + len > byteLength || (long) bbOff + len > bb.capacity()) {
        	if (len == 0) {
        		return 0;
        	}
            throw new ArrayIndexOutOfBoundsException();
        }
        int n = 0;
        boolean connReset = false;
    	FileDescriptor fd = impl.acquireFD();
        try {
			// This path uses only the regular descriptor, whatever the host.
			n = socketRead0BB(fd,bb, bbOff, b, off, len, impl.getTimeout());
            if (n > 0) {
                return n;
            }
        } catch (ConnectionResetException rstExc) {
            connReset = true;
        } finally {
    		impl.releaseFD();
        }

        /*
         * After a reset, mark it pending and retry once to drain
         * any remaining data.
         */
        if (connReset) {
			impl.setConnectionResetPending();
			impl.acquireFD();
			try {
				n = socketRead0BB(fd,bb, bbOff, b, off, len, impl.getTimeout());
				if (n > 0) {
					return n;
				}
			} catch (ConnectionResetException rstExc) {
			} finally {
				impl.releaseFD();
			}
		}

        /*
		 * If the stream has been closed from another thread, indicate
		 * to the caller.
		 */
		if (impl.isClosedOrPending()) {
			throw new SocketException("Socket closed");
		}
		/*
		 * A pending reset becomes a real reset once no more data
		 * could be read.
		 */
		if (impl.isConnectionResetPending()) {
			impl.setConnectionReset();
		}
        if (impl.isConnectionReset()) {
			throw new SocketException("Connection reset");
		}
        eof = true;
        return -1;
    }
    
	@Override
    public long skip(long numbytes) throws IOException {
        if (numbytes <= 0) {
            return 0;
        }
        long n = numbytes;
        // Skipping reads into a scratch buffer of at most 1024 bytes, sized down for smaller
        // requests.
        int buflen = (int) Math.min(1024, n);
        byte data[] = new byte[buflen];
        while (n > 0) {
            // Each read returns a positive count or -1 (or throws), never 0, so the loop always
            // makes progress or ends.
            int r = read(data, 0, (int) Math.min(buflen, n));
            if (r < 0 ) {
                break;
            }
            n -= r;
        }
        // Returns the bytes actually consumed: skip(2500) reads 1024, 1024, then 452 and returns
        // 2500, while end of stream after 1500 bytes returns 1500.
        return numbytes - n;
    }
	
	@Override
    public int available() throws IOException {
    	// Delegates entirely to impl without checking eof or reset state here.
    	return impl.available();
    }
	
	/**
     * Closes the SocketInputStream 
     */
	@Override
	public void close() throws IOException {
		if (closing) {			
			return;
		}
		closing = true;
		// When the stream has an owning Socket, that Socket is closed, and only if it is still
		// open; otherwise impl is closed directly.
		if (socket != null) {
			if (!socket.isClosed())
				socket.close();
		} else {
			impl.close();
		}
		// Cleared afterwards, so a later close call runs the logic again.
		closing = false;
	}

    /**
     * Package-private hook for the socket implementation to set or clear the sticky end-of-stream
     * state.
     */
    void setEOF(boolean eof) {
        this.eof = eof;
    }

    /**
     * The empty body means finalization does nothing for this stream.
     */
    @Override
	protected void finalize() {
	}
    
    private static native void init();
}
