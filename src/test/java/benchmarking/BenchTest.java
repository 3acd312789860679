/*
 * Runs the two benchmarking mains in this JVM and checks the one line each logs: through
 * java.util.logging for Bench and through log4j's console output for Benchwlog4j.
 */
package benchmarking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.log4j.BasicConfigurator;
import org.junit.Test;

public class BenchTest {

	@Test
	public void benchLogsTheLineAtInfo() {
		List<LogRecord> records = new ArrayList<>();
		Logger logger = Logger.getLogger(Bench.class.getName());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		};
		// The handler is removed in finally so that records of later tests are not collected here.
		logger.addHandler(handler);
		try {
			Bench.main(new String[0]);
		} finally {
			logger.removeHandler(handler);
		}
		assertEquals(1, records.size());
		assertEquals(Level.INFO, records.get(0).getLevel());
		assertEquals("JFS Benchmarking application", records.get(0).getMessage());
	}

	@Test
	public void benchwlog4jPrintsTheLineThroughTheConsoleAppender() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Benchwlog4j.main(new String[0]);
		} finally {
			System.setOut(stdout);
			// Standard output and log4j's configuration are both restored, so that a later test
			// neither writes into this buffer nor inherits appenders set up during the run.
			BasicConfigurator.resetConfiguration();
		}
		assertTrue(printed.toString(), printed.toString().contains("INFO benchmarking.Benchwlog4j  - JFS Benchmarking application"));
	}
}
