/*
 * Raises the class logger to FINE and logs one startup message through java.util.logging.
 */
package benchmarking;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Bench {
	
	private static final Logger logger = Logger.getLogger(Bench.class
			.getName());

	public static void main(String[] args) {
		logger.setLevel(Level.FINE);
	logger.info("JFS Benchmarking application");
	}
}
