/*
 * Runs Netpipe's receiver and sender as separate JVMs over localhost, either plainly or through
 * jfs.runtime.RunApp, and checks both logs and the result file each pair writes. runPair starts
 * the receiver, waits for its ready line, then starts the sender; afterwards it reads the file's
 * header and its per-size lines, whose sizes must equal expectedSizes() exactly.
 */
package benchmarking;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Netpipe's two sides as two processes on localhost, one pair after another (the port is fixed).
 */
public class NetpipeTest {

	private static final int MAX_SIZE = 300;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static ProcessBuilder netpipe(boolean library, String... args) {
		// Uses the same java binary and class path as the test; opening java.net lets
		// FastSocketImpl reach Socket's impl field, and with the library, RunApp runs with
		// JFS_HOME passed on and Netpipe's class name as its argument.
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"--add-exports", "java.base/sun.net=ALL-UNNAMED", "--add-opens", "java.base/java.net=ALL-UNNAMED"));
		if (library) {
			cmd.addAll(List.of("-DJFS_HOME=" + System.getProperty("JFS_HOME"), "jfs.runtime.RunApp"));
		}
		cmd.add("benchmarking.Netpipe");
		cmd.addAll(Arrays.asList(args));
		// Merging standard error means the logs checked for "Exception" include stack traces.
		return new ProcessBuilder(cmd).redirectErrorStream(true);
	}

	/* From 1, two sizes per power of two; where the step is wider than 4, each also 3 less and more */
	private static List<Integer> expectedSizes() {
		List<Integer> sizes = new ArrayList<>(List.of(1, 2, 3, 4, 6, 8, 12));
		for (int p = 16; p <= MAX_SIZE; p *= 2) {
			for (int m : new int[] { p, p + p / 2 }) {
				// With MAX_SIZE 300, m = 256 adds 253, 256 and 259, the last above MAX_SIZE, while
				// m = 384 is dropped whole; p = 16 gives 13, 16, 19 and then 21, 24, 27.
				if (m <= MAX_SIZE) {
					sizes.addAll(List.of(m - 3, m, m + 3));
				}
			}
		}
		return sizes;
	}

	private void runPair(boolean library, int op) throws Exception {
		String output = new File(tmp.getRoot(), "np").getPath();
		File recvLog = tmp.newFile(), sendLog = tmp.newFile();
		Process recv = netpipe(library, "-op", "" + op, "-o", output, "-R", "5", "-u", "" + MAX_SIZE, "recv", "localhost")
				.redirectOutput(recvLog).start();
		Process send = null;
		try {
			// Polls up to 400 times 50 ms, 20 s in all, for the receiver's ready line; the sender
			// starts even if the line never shows.
			for (int i = 0; i < 400 && !Files.readString(recvLog.toPath()).contains("Waiting for connection"); i++) {
				Thread.sleep(50);
			}
			send = netpipe(library, "-op", "" + op, "-o", output, "-R", "5", "-u", "" + MAX_SIZE, "send", "localhost")
					.redirectOutput(sendLog).start();
			assertTrue("OP " + op + " did not end", send.waitFor(60, SECONDS) && recv.waitFor(10, SECONDS));
		} finally {
			// Both processes are killed in finally, so a hung side cannot keep the fixed port for
			// the next pair.
			recv.destroyForcibly();
			if (send != null) {
				send.destroyForcibly();
			}
		}
		for (File log : new File[] { recvLog, sendLog }) {
			String text = Files.readString(log.toPath());
			assertTrue(text, text.contains("After sending loop!") && !text.contains("Exception"));
		}
		List<String> lines = Files.readAllLines(Paths.get(output + "_op" + op));
		assertTrue(lines.get(0).startsWith("# NETPIPE -op " + op));
		List<Integer> sizes = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			String f[] = line.trim().split("\\s+");
			sizes.add(Integer.parseInt(f[0]));
			// The rate of the fastest roundtrip; the mean and slowest can round to 0.00 at small sizes
			assertTrue(line, Double.parseDouble(f[1]) > 0);
		}
		assertEquals("OP " + op, expectedSizes(), sizes);
	}

	@Test
	public void objectPairOverPlainSockets() throws Exception {
		runPair(false, 5);
	}

	@Test
	public void libraryPairsThroughRunApp() throws Exception {
		for (int op : new int[] { 9, 14, 19, 40, 41, 42 }) {
			runPair(true, op);
		}
	}

	@Test
	public void oneArgumentPrintsUsageAndExits255() throws Exception {
		// Overrides the merged error stream so that stderr alone is read, fully and before
		// waiting, and the usage text is checked apart from stdout.
		Process p = netpipe(false, "recv").redirectErrorStream(false).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		String err = new String(p.getErrorStream().readAllBytes());
		assertEquals(255, p.waitFor());
		assertTrue(err, err.startsWith("Usage: java NETPIPE"));
	}
}
