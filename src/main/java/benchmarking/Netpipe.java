/*
 * Measures round-trip latency and bandwidth over one TCP connection between two copies of this
 * program: one started with the word send connects and times, while the other listens on a fixed
 * port and echoes. main parses the options into static fields, opens the socket and hands control
 * to DOPingpong, which builds every stream over that socket and walks a growing series of message
 * sizes. For each size, init allocates the buffers, and send and recv move one message through the
 * stream the OP code selects. These methods share static buffers and streams, so init must run for
 * a length before send or recv use the same OP. The sender writes a line per tested size through
 * printResults.
 */
package benchmarking;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import jfs.net.FastSocketImpl;
import jfs.net.SocketInputStream;
import jfs.net.SocketOutputStream;

public class Netpipe
{

  private static final Logger logger = Logger.getLogger(Netpipe.class
          .getName());

  private static final boolean DEBUG = false;
  private static final boolean DEBUG2 = false;

  /**
   * The receiver listens on this port and the sender keeps retrying a connection to it.
   */
  private static final int PORTNUM = 5708;
  private static final int SELECT_TIMEOUT = 10000;

  /**
   * True only on the peer started with send; that peer picks repeat counts, times the loop and
   * writes results.
   */
  private static boolean sending = false;
  private static boolean nonblocking = false;
  private static boolean useselect = false;
  private static int NUM_MESSAGES, MESSAGE_SIZE;
  private static Socket sock;

  // Set the default options

  private static PrintWriter writer;
  /**
   * Selects the stream and element type for init, send and recv; main resets values outside 0 to
   * 45 to 0.
   */
  private static int OP = 0;
  /**
   * Largest offset in bytes added to or taken from each base size; 0 tests each size once.
   */
  private static int DEFPERT = 3;
  private static double RUNTM = 0.25; /* Runtime for each msg_size  in seconds */
  private static int TRIALS = 7; /* Minimum number of repeats */
  private static int NREPEAT = 0; /* User set number of repeats */
  /**
   * First message size, set by -l; above 1 it also seeds the step at half its value.
   */
  private static int start = 1;
  /**
   * Upper bound on the base message size, set by -u; DOPingpong also sizes its first byte buffers
   * with it.
   */
  private static int MAX_MSG_SIZE = 10000000;

  private static OutputStream os;
  private static InputStream is;
  private static DataOutputStream dos;
  private static DataInputStream dis;
  private static BufferedOutputStream bos;
  private static BufferedInputStream bis;
  private static ObjectOutputStream oos;
  private static ObjectInputStream ois;
  private static ObjectOutputStream obos;
  private static ObjectInputStream obis;
  /**
   * barr is the outgoing payload and barr2 the receive target; init reallocates both to the
   * current length.
   */
  private static byte barr[];
  private static byte barr2[];
  /**
   * Buffer size for bos and bis, and the chunk size send uses for OP 2 and 3.
   */
  private static int BUFFERING_SIZE = 8192;
  private static int iarr[];
  private static int iarr2[];
  private static double darr[];
  private static double darr2[];
  private static float farr[];
  private static float farr2[];
  /**
   * Direct buffer for OP 40 to 42; bbasInt and bbasDouble are views over its memory, so data put
   * through a view is sent from bb.
   */
  private static ByteBuffer bb;
  private static IntBuffer bbasInt;
  private static DoubleBuffer bbasDouble;

  /**
   * Runs the measurement on both peers in step: per size, the sender passes a repeat count over
   * oos and waits for the receiver's 0 before timing that many round trips, while the receiver
   * echoes each message. Both peers must run the same OP and size sequence, which they get from
   * the same options, or their streams fall out of step.
   */
  private static void DOPingpong() throws java.io.IOException,
  java.lang.ClassNotFoundException, java.lang.Exception
  {
    // Caps the number of tested sizes, counted by i including perturbed ones.
    final int SIZE_OF_TEST = 80000;

    long minTime = 0, maxTime = 0, minTimeNT = 0; 

    // Raw streams come from FastSocketImpl; send and recv cast them to the jfs stream types for OP
    // 9, 14, 19 and 40 to 42.
    os = FastSocketImpl.getOutputStream(sock);
    is = FastSocketImpl.getInputStream(sock);
    dos = new DataOutputStream(os);
    dis = new DataInputStream(is);
    bos = new BufferedOutputStream(os, BUFFERING_SIZE);
    bis = new BufferedInputStream(is, BUFFERING_SIZE);
    // os is unbuffered, so the header oos writes reaches the peer at once; creating oos before ois
    // on both peers lets each ois constructor find the other's header.
    oos = new ObjectOutputStream(os);
    ois = new ObjectInputStream(is);
    // ois and obis may only deserialize int, double and float arrays, the only objects recv reads.
    acceptPrimitiveArraysOnly(ois);
    // This header sits in bos until flushed; without the flushes both peers would block in the obis
    // constructor. The sender flushes before building obis, the receiver only after: bis reads
    // ahead, and would also swallow the sender's first handshake for ois if that were on the wire.
    obos = new ObjectOutputStream(bos);
    if (sending)
      obos.flush(); // otherwise deadlock!!!
    obis = new ObjectInputStream(bis);
    if (!sending)
      obos.flush();
    acceptPrimitiveArraysOnly(obis);
    // First buffers at the maximum size; init replaces them with exact-length arrays before each
    // size.
    barr = new byte[MAX_MSG_SIZE];
    barr2 = new byte[MAX_MSG_SIZE];
    Arrays.fill(barr, (byte) 0xff);
    Arrays.fill(barr2, (byte) 0xff);

    int i;
    int msize;
    int cnt = 0;
    int lastmsize = 0;
    int pert, stepsize = 1, nstep;

    double latestrate = 0;
    double maxRate = 1.0;
    int repeats;
    int count;

    // Loop over growing message sizes until the number of tests, the
    // measured rate or the maximum message size ends the run. Each size
    // is also tested with perturbations of up to DEFPERT bytes.

    if (start > 1)
      {
        // Starting above 1 begins with a step of half the start: start 64 gives sizes 64, 96, 128,
        // 192, 256.
        stepsize = start / 2;
        nstep = 1;
      }
    else
      {
        // With start 1 the base sizes run 1, 2, 3, 4, 6, 8, 12, 16, 24, 32.
        stepsize = 1;
        nstep = 0;
      }
    
    // Stops after SIZE_OF_TEST - 3 tests, once a minimum round trip reaches 1 second, or past
    // MAX_MSG_SIZE; latestrate only changes on the sender.
    for ( i = 0, msize = start; i < SIZE_OF_TEST - 3 && latestrate < maxRate &&
            msize <= MAX_MSG_SIZE; msize += stepsize ) {

      // From nstep 3 the step doubles at every odd nstep, so sizes alternate between growing by
      // half and by a third.
      stepsize = nstep > 2 ? nstep % 2 == 1 ? stepsize + stepsize : stepsize :
        stepsize;
      // When the step exceeds DEFPERT + 1 each base size is tested at msize - DEFPERT, msize and
      // msize + DEFPERT; otherwise the DEFPERT + 1 increment leaves only msize. With DEFPERT 3 and
      // msize 16, step 8, the lengths are 13, 16 and 19.
      for ( pert = (DEFPERT > 0 && stepsize > (DEFPERT + 1) ? -DEFPERT : 0);
            pert <= DEFPERT;
            pert += (DEFPERT > 0 && stepsize > (DEFPERT + 1) ? DEFPERT :
              (DEFPERT + 1))) {
        // A -R value wins; the first size gets RUNTM / 0.00001, about 25000 at 0.25 s; later sizes
        // divide RUNTM by the last minimum round trip scaled by a size ratio. TRIALS is the floor
        // for both computed counts.
        if (NREPEAT > 0)
          repeats = NREPEAT;
        else if (msize == start) {
          repeats = Math.max((int) (RUNTM / 0.00001), TRIALS);
        } else
          repeats = (int) Math.max(RUNTM /
                  (lastmsize / (lastmsize - stepsize + 1.0)
                          * latestrate), TRIALS);
        // The actual length of this pass; the next pass feeds it into the repeat formula above.
        lastmsize = msize + pert;

        // Both peers reallocate buffers for this length before any transfer.
        init(OP, lastmsize);

        if (sending) {

          // The sender exits unless the receiver answers 0, so both peers run the same number of
          // round trips.
          oos.writeInt(repeats);
          oos.flush();
          if (ois.readInt() != 0) System.exit(1);
        } else {

          count = 0;
          // The receiver's own computed count is replaced by the sender's.
          repeats = ois.readInt();
          oos.writeInt(count);
          oos.flush();
        }

// Code for pingpong of the same test repeated several times on a packet

        if (repeats < 1) repeats = 1;
        if (sending) {
          // Extreme starting values let the first sample set both minimum and maximum.
          minTime = Long.MAX_VALUE;
          minTimeNT = Long.MAX_VALUE;
          maxTime = Long.MIN_VALUE;
          long avgTime = 0;
          long startTime = 0;

          // Times are whole microseconds, nanoTime divided by 1000.
          startTime = (System.nanoTime() / 1000);
          for ( count = 0; count < repeats; count++ ) {

            long t1 = (System.nanoTime() / 1000);
            send(OP, lastmsize);
            recv(OP, lastmsize);
            long t2 = (System.nanoTime() / 1000);
            long elapsedTime = t2 - t1;

            minTime = Math.min(minTime, elapsedTime);
            minTimeNT = Math.min (minTimeNT, elapsedTime);
            maxTime = Math.max(maxTime, elapsedTime);
          }

          long endTime = System.nanoTime() / 1000;
          // Total wall time over repeats, so the average also carries loop overhead; integer
          // division truncates.
          avgTime = (endTime - startTime) / repeats;

          // The minimum roundtrip time in seconds drives the number of
          // repeats for the next message size
          latestrate = minTime / 1000000.0;
          // A round trip measured as 0 microseconds would make the next repeat formula divide by
          // zero; the floor keeps it finite.
          if (latestrate < .000001) latestrate = .0000001;
          printResults("Pingpong test", cnt++, repeats, lastmsize, minTimeNT, avgTime, maxTime);
        } else {
          // Sync with sending and then return the message
          // Shouldn't have to worry about timing
          for ( count = 0; count < repeats; count++ ) {

            // Receive then echo, the mirror of the sender's order, so each interval the sender
            // times covers one full round trip.
            recv(OP, lastmsize);
            send(OP, lastmsize);

          }
        }
        // Every perturbed length counts toward SIZE_OF_TEST.
        i++;
      }

      // Advances once per base size, driving the step doubling above.
      nstep++;

    }
    System.out.println("\n After sending loop!");

    
    return;
  }

  private static void acceptPrimitiveArraysOnly(ObjectInputStream in) {
    // Allows only the three array classes and rejects any other class; checks that carry no class,
    // such as depth or reference counts, are left UNDECIDED.
    in.setObjectInputFilter(info -> {
      Class<?> c = info.serialClass();
      if (c == null)
        return ObjectInputFilter.Status.UNDECIDED;
      return (c == int[].class || c == double[].class || c == float[].class)
              ? ObjectInputFilter.Status.ALLOWED
              : ObjectInputFilter.Status.REJECTED;
    });
  }

  /**
   * Allocation is cumulative by threshold: OP 5 and up also gets int arrays, 10 and up doubles, 15
   * and up floats, and 40 and up the direct buffer. Sizes round up: n 13 gives 4 ints and 2
   * doubles, 16 bytes each.
   */
  static void init(int test_type, int n) {
    // Every OP gets byte arrays of exactly n, so byte-stream tests move n bytes.
    if (test_type >= 0) {
      barr = new byte[n];
      barr2 = new byte[n];
      Arrays.fill(barr, (byte) 0xff);
      Arrays.fill(barr2, (byte) 0xff);
    }
    if (test_type >= 5) {
      iarr = new int[n / 4 + 1];
      iarr2 = new int[n / 4 + 1];
      Arrays.fill(iarr, 255);
      Arrays.fill(iarr2, 255);
    }
    if (test_type >= 10) {
      darr = new double[n / 8 + 1];
      darr2 = new double[n / 8 + 1];
      Arrays.fill(darr, 0.001);
      Arrays.fill(darr2, 0.001);
    }
    if (test_type >= 15) {
      farr = new float[n / 4 + 1];
      farr2 = new float[n / 4 + 1];
      Arrays.fill(farr, 0.001f);
      Arrays.fill(farr2, 0.001f);
    }
    if (test_type >= 40) {
      // For n 13 this holds 21 bytes, enough for the 4 ints or 2 doubles, 16 bytes, that the views
      // carry.
      bb = ByteBuffer.allocateDirect(n + 8); // 8 is kludge because did
      // rounding above with division by
      // 4 and 8
      bbasInt = bb.asIntBuffer();
      bbasDouble = bb.asDoubleBuffer();
    }
  }

  /**
   * Writes one message through the stream the OP selects, n bytes or the array init prepared, and
   * flushes where the stream buffers so the peer's recv can finish; OP values without a case send
   * nothing.
   */
  static void send(int test_type, int n) throws IOException {
    int nleft = 0;
    switch (test_type) {
    case 0:
      os.write(barr, 0, n);
      os.flush();
      break;

    case 1:
      dos.write(barr, 0, n);
      dos.flush();
      break;
    case 2:
      // Writes BUFFERING_SIZE chunks with a flush after each: n 20000 goes out as 8192, 8192 and
      // 3616.
      while (nleft < n) {
        int ntrans = Math.min(BUFFERING_SIZE, n - nleft);
        bos.write(barr, nleft, ntrans);
        nleft += ntrans;
        bos.flush();
      }
      break;
    case 3:
      while (nleft < n) {
        int ntrans = Math.min(BUFFERING_SIZE, n - nleft);
        oos.write(barr, nleft, ntrans);
        nleft += ntrans;
        oos.flush();
      }
      break;

    case 4:
      // Writes all of barr, which init sized to n.
      obos.write(barr);
      obos.flush();
      break;
    case 5:
      // writeObject remembers objects already written, so writing the same array again can send
      // only a back-reference; writeUnshared in the next case writes the array as a new object
      // each time.
      oos.writeObject(iarr);
      oos.flush();
      break;
    case 6:
      oos.writeUnshared(iarr);
      oos.flush();
      break;
    case 7:
      obos.writeObject(iarr);
      obos.flush();
      break;
    case 8:
      obos.writeUnshared(iarr);
      obos.flush();
      break;

    // The jfs stream takes the int array directly, with no serialization and no flush call here.
    case 9:
      ((SocketOutputStream) os).write(iarr);
      break;
    case 10:
      oos.writeObject(darr);
      oos.flush();
      break;
    case 11:
      oos.writeUnshared(darr);
      oos.flush();
      break;
    case 12:
      obos.writeObject(darr);
      obos.flush();
      break;
    case 13:
      obos.writeUnshared(darr);
      obos.flush();
      break;

    case 14:
      ((SocketOutputStream) os).write(darr);
      break;
    case 15:
      oos.writeObject(farr);
      oos.flush();
      break;
    case 16:
      oos.writeUnshared(farr);
      oos.flush();
      break;
    case 17:
      obos.writeObject(farr);
      obos.flush();
      break;
    case 18:
      obos.writeUnshared(farr);
      obos.flush();
      break;

    case 19:
      ((SocketOutputStream) os).write(farr);
      break;
    case 40:
      // OP 40 sends n raw bytes from the direct buffer; 41 and 42 first copy the array in through
      // a view and send its length in bytes.
      bb.clear();
      ((SocketOutputStream) os).write(bb, 0, n);
      break;
    case 41:
      bbasInt.clear();
      bbasInt.put(iarr);
      // Resets bb before the write, which takes an explicit offset and length.
      bb.clear();
      ((SocketOutputStream) os).write(bb, 0, iarr.length << 2);
      break;
    case 42:
      bbasDouble.clear();
      bbasDouble.put(darr);
      bb.clear();
      ((SocketOutputStream) os).write(bb, 0, darr.length << 3);
      break;
    default:
      break;
    }
  }

  /**
   * Reads one message for the OP into the receive buffers, blocking until it is complete; returns
   * a byte count, the number of read calls for OP 0 and 2, or 0 for OP values without a case.
   */
  static int recv(int test_type, int n) throws IOException,
  ClassNotFoundException {
    int nleft = 0;
    int i = 0;
    int ntrans = 0;

    switch (test_type) {
    case 0:
      nleft = 0;
      while (nleft < n) {
        // One read may return fewer bytes than asked, so the loop adds them up until n arrive; i
        // counts the calls.
        ntrans = is.read(barr2, nleft, n - nleft);
        nleft += ntrans;
        i++;
      }
      return i;
    case 1:
      nleft = 0;
      // readFully waits for all n bytes or throws EOFException.
      dis.readFully(barr2, 0, n);
      return n;
    case 2:
      nleft = 0;
      while (nleft < n) {
        ntrans = bis.read(barr2, nleft, n - nleft);
        nleft += ntrans;
        i++;
      }
      return i;
    case 3:
      nleft = 0;
      while (nleft < n) {
        ntrans = ois.read(barr2, nleft, n - nleft);
        nleft += ntrans;
        i++;
      }
      return n;
    case 4:
      nleft = 0;
      while (nleft < n) {
        ntrans = obis.read(barr2, nleft, n - nleft);
        nleft += ntrans;
        i++;
      }
      return n;
    case 5:
      // Replaces iarr2 with the array just read; the filter on ois rejects any other class.
      iarr2 = (int[]) ois.readObject();
      return n;
    case 6:
      iarr2 = (int[]) ois.readUnshared();
      return n;
    case 7:
      iarr2 = (int[]) obis.readObject();
      return n;
    case 8:
      iarr2 = (int[]) obis.readUnshared();
      return n;
    case 9:
      nleft = 0;
      // Expects as many ints as init allocated, in bytes: n 13 gives 4 ints, 16 bytes.
      int len = 4 * iarr2.length;
      while (nleft < len) {
        ntrans = ((SocketInputStream) is).read(iarr2, nleft, len - nleft);
        nleft += ntrans;
        i++;
      }
      return len;
    case 10:
      darr2 = (double[]) ois.readObject();
      return n;
    case 11:
      darr2 = (double[]) ois.readUnshared();
      return n;
    case 12:
      darr2 = (double[]) obis.readObject();
      return n;
    case 13:
      darr2 = (double[]) obis.readUnshared();
      return n;
    case 14:
      nleft = 0;
      len = 8 * darr2.length;
      while (nleft < len) {
        ntrans = ((SocketInputStream) is).read(darr2, nleft, len - nleft);
        nleft += ntrans;
        i++;
      }
      return len;
    case 15:
      farr2 = (float[]) ois.readObject();
      return n;
    case 16:
      farr2 = (float[]) ois.readUnshared();
      return n;
    case 17:
      farr2 = (float[]) obis.readObject();
      return n;
    case 18:
      farr2 = (float[]) obis.readUnshared();
      return n;
    case 19:
      nleft = 0;
      len = 4 * farr2.length;
      while (nleft < len) {
        ntrans = ((SocketInputStream) is).read(farr2, nleft, len - nleft);
        nleft += ntrans;
        i++;
      }
      return len;
    case 40:
      // Fills bb from offset 0 with n bytes.
      bb.clear();
      nleft = 0;
      while (nleft < n) {
        ntrans = ((SocketInputStream) is).read(bb, nleft, n - nleft);
        nleft += ntrans;
        i++;
      }
      return n;
    case 41:
      bb.clear();
      nleft = 0;
      len = iarr2.length << 2;
      while (nleft < len) {
        ntrans = ((SocketInputStream) is).read(bb, nleft, len - nleft);
        nleft += ntrans;
        i++;
      }
      // The bytes land in bb; the view over the same memory is reset to its start and copied out.
      bbasInt.clear();
      bbasInt.get(iarr2);
      return len;
    case 42:
      bb.clear();
      nleft = 0;
      len = darr2.length << 3;
      while (nleft < len) {
        ntrans = ((SocketInputStream) is).read(bb, nleft, len - nleft);
        nleft += ntrans;
        i++;
      }
      bbasDouble.clear();
      bbasDouble.get(darr2);
      return len;
    default:
      return 0;
    }
  }

// ------------------------------------------------------------------------
//
// Purpose:       Tests the latency and bandwidth between two nodes.
//
// ------------------------------------------------------------------------

  public static void main(String[] args)
  {
    String remote_host;
    String output = ".np-lo-TEST.out";
    int bufferSize = 0;
    boolean noDelay = true;
    ServerSocket ss = null;
    int i;
    logger.setLevel(Level.SEVERE);

    logger.fine("doing stuff");

    try
    {
      // printUsage ends the process, so a count outside 2 to 103 stops here.
      if (args.length < 2 || args.length > 103)
      {
        printUsage();
      }

      boolean done = false;
      sending = false;
      nonblocking = false;
      useselect = false;

      // Only the first two arguments are checked for -n and -s; the first other argument stops the
      // scan and i steps back to it.
      for (i = 0; !done && i < 2; i++) {
        if (args[i].equals("-n")) {
          nonblocking = true;
        } else if (args[i].equals("-s")) {
          useselect = true;
          nonblocking = true;
        } else {
          done = true;
          i--;
        }
      }
      // The remaining options are each tested once, in this fixed order; one given out of order is
      // not recognized and is read as the mode word.
      if (args[i].equals("-op")) {
        OP = Integer.parseInt(args[++i]);
        // Out-of-range values fall back to 0, raw byte writes.
        if (OP < 0 || OP > 45)
          OP = 0;
        i++;
      }

      if (args[i].equals("-b")) {
        bufferSize = Integer.parseInt(args[++i]);
        i++;
      }

      if (args[i].equals("-l")) {
        start = Integer.parseInt(args[++i]);
        i++;
      }

      if (args[i].equals("-nagle")) {
        noDelay = false;
        i++;
      }

      if (args[i].equals("-o")) {
        output = args[++i];
        i++;
      }      
      if (args[i].equals("-p")) {
        DEFPERT = Integer.parseInt(args[++i]);
        i++;
      }

      if (args[i].equals("-q")) {
        TRIALS = 3;
        RUNTM = 0.10;
        i++;
      }


      if (args[i].equals("-R")) {
        NREPEAT = Integer.parseInt(args[++i]);
        i++;
      }

      if (args[i].equals("-u")) {
        MAX_MSG_SIZE = Integer.parseInt(args[++i]);
        i++;
      }

      // Only the word send makes this peer the sender; any other word leaves it receiving.
      if (args[i].equals("send"))
        sending = true;

      // The argument after the mode word is the host to connect to.
      remote_host = args[++i];

      // if sending connect to the given host

      if (sending) {
        // The -o name with _op and the OP appended, e.g. .np-lo-TEST.out_op3; the header line
        // echoes all arguments.
        writer = new PrintWriter(output + "_op" + OP);
        writer.print("# NETPIPE");
        for (int j = 0; j < args.length; j++) {
          writer.print(" " + args[j]);
        }
        writer.println("");

        System.out.println("Connecting to " + remote_host + ":" + PORTNUM);
        boolean connected = false;
        // Retries every second until the receiver listens, so the peers can start in either order.
        while(connected==false){
          try{
            sock = new Socket(remote_host,PORTNUM);
            connected = true;
          }catch(IOException e){
            System.out.println("exception" + e);
          };
          if(connected==false) {
            try{
              Thread.sleep(1000);
            }catch(InterruptedException e){}
          }
        }
      } else {
        // otherwise wait for the connection
        ss = new ServerSocket(PORTNUM);

        System.out.println("Waiting for connection...");
        sock = ss.accept();
      }

      // Nagle's algorithm is off unless -nagle is given, so small ping-pong messages go out
      // without delay.
      sock.setTcpNoDelay(noDelay);

      // Buffers are set only for a positive -b; the sizes printed below are what the socket
      // reports.
      if (bufferSize > 0) {
        sock.setSendBufferSize(bufferSize);
        sock.setReceiveBufferSize(bufferSize);
      }


      // Calculate and display the clock overhead

      System.nanoTime();
      // Calls the clock many times, discarding results, before the estimate below.
      for (int ix = 0; ix < 20000; ix++) {
    	  
        System.nanoTime();
      }

      System.out.format("\n Send and receive buffers are %d and %d bytes",
              sock.getSendBufferSize(), sock.getReceiveBufferSize());
      System.out.format("\n(A bug in Linux doubles the requested buffer sizes)");
      System.out.format("\nUsing a perturbation value of %d", DEFPERT);
      System.out.format("\n");

      // The left nanoTime runs first, so negating the difference gives the gap between two
      // consecutive calls, in microseconds.
      System.out.format("\nThe clock accuracy is approximately %7.6f microseconds",
              -((System.nanoTime() - System.nanoTime()) / 1000d));
      System.out.format("\n");
      System.out.format("\nNow starting the main loop");
      // ----------- perform test
      DOPingpong();

      // Close the main streams and the server socket

      sock.close();
      // Only the receiver opened a server socket.
      if (sending != true) {
        ss.close();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Turns round-trip microseconds into one-way rates: megabits use 1024 * 1024, and 0.5e-6 *
   * latency halves the round trip into seconds. With msize 1048576 and minLat 20000, megabits is 8
   * and the rate 8 / 0.01 = 800 Mbps, at 10000 microseconds one way.
   */
  private static void printResults(String testName, int cnt, int repeats, int msize, long minLat, long avgLat,
          long maxLat) {
    double megabits = msize * 8.0 / (1024.0 * 1024.0);
    double result = megabits / (0.5e-6 * minLat); // min single way
    double maxResult = megabits / (0.5e-6 * maxLat);
    double avgResult = megabits / (0.5e-6 * avgLat);
    System.out.format(Locale.ENGLISH, "\n%3d:%8d bytes%7d times --> %9.2f Mbps in  %9.2f usec ", cnt, msize,
            repeats, result, (minLat / 2.0));
    // Each file line holds the size, rates from the minimum, average and maximum times, and the
    // one-way minimum latency; flushing keeps finished lines on disk if the run stops.
    writer.format(Locale.ENGLISH, " %8d %9.2f %9.2f %9.2f %9.2f\n", msize, result, avgResult, maxResult, (minLat / 2.0));
    writer.flush();
  }

  /**
   * Writes usage to stderr and option details to stdout, then ends the process with status -1.
   */
  public static void printUsage()
  {
    System.err.println("Usage: java NETPIPE [-op <OP>] [-b <size>] [-l <l>] [-nodelay] [-o <f>] [-p <p>] [-q] [-u <u>] [-R <R>] [-n] [-s] [send | recv] <remote node>");
    System.err.println("Options:");
    System.out.println(" op: Operation to perform: 0(default): OS([B)   1: DOS([B)   2: BOS([B) 3: OOS([B)  4: OBOS([B)    ");
    System.out.println("                           5: OOS([I)  6: OOU([I)  7: OBOS([I)  8: OBOU([I)  9: JFS([I)  ");
    System.out.println("                          10: OOS([D) 11: OOU([D) 12: OBOS([D) 13: OBOU([D) 14: JFS([D)  ");
    System.out.println("                          15: OOS([F) 16: OOU([F) 17: OBOS([F) 18: OBOU([F) 19: JFS([F)  ");
    System.out.println(" b: specify TCP send/receive socket buffer sizes");
    System.out.println(" l: lower bound start value e.g. <-l 1>");
    System.out.println(" nagle: activate Nagle's algorithm");
    System.out.println(" o: specify output filename <-o filename>");
    System.out.println(" p: set the perturbation number <-p 1> (default = 3 Bytes, set to 0 for no perturbations)");
    System.out.println(" q: Do a quick run (min_trials 7-->3, runtime 0.25-->0.10");
    System.out.println(" R: Set a constant value for number of repeats <-R 50>");
    System.out.println(" u: upper bound stop value e.g. <-u 1048576>");
    System.err.println("  -n\t\tUse nonblocking sockets");
    System.err.println("  -s\t\tUse select/poll interface (implies -n)");

    System.err.println("  [message size]\t\tUnless specified is the default 10MBytes");


    System.exit(-1);
  }
}
