/*
 * libfastsockets.so: the natives of jfs.net.FastSocketImpl, SocketInputStream and
 * SocketOutputStream. IPv4 TCP sockets, whose descriptor is the int fd of a java.io.FileDescriptor.
 *
 * This library keeps one socket per connection: acquireFD2()/releaseFD2() hand out the
 * connection's own descriptor, and the socketRead1 natives read it as the socketRead0 ones do.
 * There is no separate shared-memory channel.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/ioctl.h>
#include <sys/socket.h>

/* Bytes moved through the native buffer per read, and per step of a write */
#define BUF_SIZE 65536

/* java.net.SocketOptions */
#define JFS_TCP_NODELAY 0x0001
#define JFS_SO_REUSEADDR 0x0004
#define JFS_SO_SNDBUF 0x1001
#define JFS_SO_RCVBUF 0x1002

static jfieldID fdID;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) {
        return JNI_ERR;
    }
    jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
    if (c == NULL || (fdID = (*env)->GetFieldID(env, c, "fd", "I")) == NULL) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_8;
}

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

/* Throws the exception that errno stands for; ECONNRESET as sun.net.ConnectionResetException */
static void throwErrno(JNIEnv *env, const char *cls) {
    if (errno == ECONNRESET) {
        throwNew(env, "sun/net/ConnectionResetException", "Connection reset");
    } else if (errno == EBADF) {
        throwNew(env, "java/net/SocketException", "Socket closed");
    } else {
        throwNew(env, cls, strerror(errno));
    }
}

/* The descriptor, or -1 with SocketException("Socket closed") thrown */
static int getFd(JNIEnv *env, jobject fdObj) {
    int fd = fdObj == NULL ? -1 : (*env)->GetIntField(env, fdObj, fdID);
    if (fd < 0) {
        throwNew(env, "java/net/SocketException", "Socket closed");
    }
    return fd;
}

/* Waits up to timeout ms (0: without limit) for fd to be ready; 0 when it timed out */
static int waitFor(JNIEnv *env, int fd, short events, int timeout, const char *timeoutMsg) {
    struct pollfd pfd = { fd, events, 0 };
    int r;
    if (timeout <= 0) {
        return 1;
    }
    do {
        r = poll(&pfd, 1, timeout);
    } while (r < 0 && errno == EINTR);
    if (r == 0) {
        throwNew(env, "java/net/SocketTimeoutException", timeoutMsg);
    } else if (r < 0) {
        throwErrno(env, "java/net/SocketException");
    }
    return r > 0;
}

/* Receives at most len bytes into buf: the count, -1 at end of stream, or -2 with an exception */
static jint recvSome(JNIEnv *env, jobject fdObj, void *buf, jint len, jint timeout) {
    ssize_t n;
    int fd = getFd(env, fdObj);
    if (fd < 0 || !waitFor(env, fd, POLLIN, timeout, "Read timed out")) {
        return -2;
    }
    do {
        n = recv(fd, buf, len, 0);
    } while (n < 0 && errno == EINTR);
    if (n < 0) {
        throwErrno(env, "java/net/SocketException");
        return -2;
    }
    return n == 0 ? -1 : (jint) n;
}

/*
 * Reads into a primitive array at byte offset off. The bytes are received into a native buffer
 * first, so that nothing blocks while the array is held critical.
 */
static jint readArray(JNIEnv *env, jobject fdObj, jarray b, jint off, jint len, jint timeout) {
    char buf[BUF_SIZE];
    jint n = recvSome(env, fdObj, buf, len < BUF_SIZE ? len : BUF_SIZE, timeout);
    if (n > 0) {
        char *p = (*env)->GetPrimitiveArrayCritical(env, b, NULL);
        if (p == NULL) {
            return -1;
        }
        memcpy(p + off, buf, n);
        (*env)->ReleasePrimitiveArrayCritical(env, b, p, 0);
    }
    return n;
}

#define READ_NATIVE(name, type) \
    JNIEXPORT jint JNICALL Java_jfs_net_SocketInputStream_##name(JNIEnv *env, jobject this, \
            jobject fdObj, type b, jint off, jint len, jint timeout) { \
        return readArray(env, fdObj, b, off, len, timeout); \
    }

READ_NATIVE(socketRead0, jbyteArray)
READ_NATIVE(socketRead1, jbyteArray)
READ_NATIVE(socketRead0I, jintArray)
READ_NATIVE(socketRead1I, jintArray)
READ_NATIVE(socketRead0L, jlongArray)
READ_NATIVE(socketRead0F, jfloatArray)
READ_NATIVE(socketRead0D, jdoubleArray)
READ_NATIVE(socketRead1D, jdoubleArray)
READ_NATIVE(socketRead0S, jshortArray)
READ_NATIVE(socketRead0C, jcharArray)
READ_NATIVE(socketRead0B, jbooleanArray)

/* Reads into a direct buffer at bbOff, and the same bytes into b at off when b is not null */
JNIEXPORT jint JNICALL Java_jfs_net_SocketInputStream_socketRead0BB(JNIEnv *env, jobject this,
        jobject fdObj, jobject bb, jint bbOff, jbyteArray b, jint off, jint len, jint timeout) {
    char *addr = (*env)->GetDirectBufferAddress(env, bb);
    jint n;
    if (addr == NULL) {
        throwNew(env, "java/lang/IllegalArgumentException", "Not a direct buffer");
        return -1;
    }
    n = recvSome(env, fdObj, addr + bbOff, len, timeout);
    if (n > 0 && b != NULL) {
        (*env)->SetByteArrayRegion(env, b, off, n, (jbyte *) (addr + bbOff));
    }
    return n;
}

/* Nothing left to do: JNI_OnLoad, which runs before any native, has cached the field ID */
JNIEXPORT void JNICALL Java_jfs_net_SocketInputStream_init(JNIEnv *env, jclass cls) {
}

/* Sends all len bytes of buf */
static void sendAll(JNIEnv *env, int fd, const char *buf, jint len) {
    while (len > 0) {
        ssize_t n = send(fd, buf, len, MSG_NOSIGNAL);
        if (n < 0) {
            if (errno == EINTR) {
                continue;
            }
            throwErrno(env, "java/net/SocketException");
            return;
        }
        buf += n;
        len -= n;
    }
}

/* Sends len bytes of a primitive array from byte offset off, through a native buffer */
JNIEXPORT void JNICALL Java_jfs_net_SocketOutputStream_socketWrite0(JNIEnv *env, jobject this,
        jobject fdObj, jarray b, jint off, jint len) {
    char buf[BUF_SIZE];
    int fd = getFd(env, fdObj);
    while (fd >= 0 && len > 0 && !(*env)->ExceptionCheck(env)) {
        jint chunk = len < BUF_SIZE ? len : BUF_SIZE;
        char *p = (*env)->GetPrimitiveArrayCritical(env, b, NULL);
        if (p == NULL) {
            return;
        }
        memcpy(buf, p + off, chunk);
        (*env)->ReleasePrimitiveArrayCritical(env, b, p, JNI_ABORT);
        sendAll(env, fd, buf, chunk);
        off += chunk;
        len -= chunk;
    }
}

JNIEXPORT void JNICALL Java_jfs_net_SocketOutputStream_socketWrite0BB(JNIEnv *env, jobject this,
        jobject fdObj, jobject bb, jint bbOff, jint len) {
    char *addr = (*env)->GetDirectBufferAddress(env, bb);
    int fd = getFd(env, fdObj);
    if (fd < 0) {
        return;
    }
    if (addr == NULL) {
        throwNew(env, "java/lang/IllegalArgumentException", "Not a direct buffer");
        return;
    }
    sendAll(env, fd, addr + bbOff, len);
}

static void toSockaddr(JNIEnv *env, jbyteArray addr, jint port, struct sockaddr_in *sa) {
    memset(sa, 0, sizeof *sa);
    sa->sin_family = AF_INET;
    sa->sin_port = htons((unsigned short) port);
    (*env)->GetByteArrayRegion(env, addr, 0, 4, (jbyte *) &sa->sin_addr);
}

/* The local port of fd, or -1 with an exception */
static jint localPort(JNIEnv *env, int fd) {
    struct sockaddr_in sa;
    socklen_t len = sizeof sa;
    if (getsockname(fd, (struct sockaddr *) &sa, &len) < 0) {
        throwErrno(env, "java/net/SocketException");
        return -1;
    }
    return ntohs(sa.sin_port);
}

JNIEXPORT void JNICALL Java_jfs_net_FastSocketImpl_socketCreate(JNIEnv *env, jobject this,
        jobject fdObj) {
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) {
        throwErrno(env, "java/net/SocketException");
        return;
    }
    (*env)->SetIntField(env, fdObj, fdID, fd);
}

/* Connects, within timeout ms when it is above 0, and gives the local port */
JNIEXPORT jint JNICALL Java_jfs_net_FastSocketImpl_socketConnect(JNIEnv *env, jobject this,
        jobject fdObj, jbyteArray addr, jint port, jint timeout) {
    struct sockaddr_in sa;
    int fd = getFd(env, fdObj), flags = 0, r;
    if (fd < 0) {
        return -1;
    }
    toSockaddr(env, addr, port, &sa);
    if (timeout > 0) {
        flags = fcntl(fd, F_GETFL);
        fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    }
    do {
        r = connect(fd, (struct sockaddr *) &sa, sizeof sa);
    } while (r < 0 && errno == EINTR);
    if (r < 0 && errno == EINPROGRESS) {
        int err = 0;
        socklen_t len = sizeof err;
        if (!waitFor(env, fd, POLLOUT, timeout, "connect timed out")) {
            return -1;
        }
        getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
        errno = err;
        r = err == 0 ? 0 : -1;
    }
    if (timeout > 0) {
        int err = errno;
        fcntl(fd, F_SETFL, flags);
        errno = err;
    }
    if (r < 0) {
        throwErrno(env, errno == ECONNREFUSED || errno == ETIMEDOUT
                ? "java/net/ConnectException" : "java/net/SocketException");
        return -1;
    }
    return localPort(env, fd);
}

/* Binds and gives the local port, the one the kernel chose for port 0 */
JNIEXPORT jint JNICALL Java_jfs_net_FastSocketImpl_socketBind(JNIEnv *env, jobject this,
        jobject fdObj, jbyteArray addr, jint port) {
    struct sockaddr_in sa;
    int fd = getFd(env, fdObj);
    if (fd < 0) {
        return -1;
    }
    toSockaddr(env, addr, port, &sa);
    if (bind(fd, (struct sockaddr *) &sa, sizeof sa) < 0) {
        throwErrno(env, "java/net/BindException");
        return -1;
    }
    return localPort(env, fd);
}

JNIEXPORT void JNICALL Java_jfs_net_FastSocketImpl_socketListen(JNIEnv *env, jobject this,
        jobject fdObj, jint backlog) {
    int fd = getFd(env, fdObj);
    if (fd >= 0 && listen(fd, backlog) < 0) {
        throwErrno(env, "java/net/SocketException");
    }
}

/* Accepts into newFdObj, fills peerAddr with the peer's address and gives the peer's port */
JNIEXPORT jint JNICALL Java_jfs_net_FastSocketImpl_socketAccept(JNIEnv *env, jobject this,
        jobject fdObj, jobject newFdObj, jbyteArray peerAddr) {
    struct sockaddr_in sa;
    socklen_t len = sizeof sa;
    int fd = getFd(env, fdObj), newfd;
    if (fd < 0) {
        return -1;
    }
    do {
        newfd = accept(fd, (struct sockaddr *) &sa, &len);
    } while (newfd < 0 && errno == EINTR);
    if (newfd < 0) {
        throwErrno(env, "java/net/SocketException");
        return -1;
    }
    (*env)->SetIntField(env, newFdObj, fdID, newfd);
    (*env)->SetByteArrayRegion(env, peerAddr, 0, 4, (jbyte *) &sa.sin_addr);
    return ntohs(sa.sin_port);
}

JNIEXPORT jint JNICALL Java_jfs_net_FastSocketImpl_socketAvailable(JNIEnv *env, jobject this,
        jobject fdObj) {
    int fd = getFd(env, fdObj), n = 0;
    if (fd >= 0 && ioctl(fd, FIONREAD, &n) < 0) {
        throwErrno(env, "java/net/SocketException");
    }
    return n;
}

JNIEXPORT void JNICALL Java_jfs_net_FastSocketImpl_socketClose(JNIEnv *env, jobject this,
        jobject fdObj) {
    int fd = (*env)->GetIntField(env, fdObj, fdID);
    if (fd >= 0) {
        (*env)->SetIntField(env, fdObj, fdID, -1);
        close(fd);
    }
}

/* Wakes a read blocked on fd; errors are of no use to a closing socket */
JNIEXPORT void JNICALL Java_jfs_net_FastSocketImpl_socketShutdown(JNIEnv *env, jobject this,
        jobject fdObj, jint how) {
    int fd = (*env)->GetIntField(env, fdObj, fdID);
    if (fd >= 0) {
        shutdown(fd, how);
    }
}

JNIEXPORT void JNICALL Java_jfs_net_FastSocketImpl_socketSendUrgentData(JNIEnv *env,
        jobject this, jobject fdObj, jint data) {
    char c = (char) data;
    int fd = getFd(env, fdObj);
    if (fd >= 0 && send(fd, &c, 1, MSG_OOB | MSG_NOSIGNAL) < 0) {
        throwErrno(env, "java/net/SocketException");
    }
}

/* The level and name of a java.net.SocketOptions option, 0 with an exception for others */
static int toSockopt(JNIEnv *env, jint opt, int *level, int *name) {
    *level = SOL_SOCKET;
    switch (opt) {
    case JFS_TCP_NODELAY:
        *level = IPPROTO_TCP;
        *name = TCP_NODELAY;
        return 1;
    case JFS_SO_REUSEADDR:
        *name = SO_REUSEADDR;
        return 1;
    case JFS_SO_SNDBUF:
        *name = SO_SNDBUF;
        return 1;
    case JFS_SO_RCVBUF:
        *name = SO_RCVBUF;
        return 1;
    }
    throwNew(env, "java/net/SocketException", "Unsupported socket option");
    return 0;
}

JNIEXPORT void JNICALL Java_jfs_net_FastSocketImpl_socketSetOption(JNIEnv *env, jobject this,
        jobject fdObj, jint opt, jint value) {
    int level, name, v = value;
    int fd = getFd(env, fdObj);
    if (fd >= 0 && toSockopt(env, opt, &level, &name)
            && setsockopt(fd, level, name, &v, sizeof v) < 0) {
        throwErrno(env, "java/net/SocketException");
    }
}

JNIEXPORT jint JNICALL Java_jfs_net_FastSocketImpl_socketGetOption(JNIEnv *env, jobject this,
        jobject fdObj, jint opt) {
    int level, name, v = 0;
    socklen_t len = sizeof v;
    int fd = getFd(env, fdObj);
    if (fd >= 0 && toSockopt(env, opt, &level, &name)
            && getsockopt(fd, level, name, &v, &len) < 0) {
        throwErrno(env, "java/net/SocketException");
    }
    return v;
}
