/*
 * Sets up log4j's default console configuration, then logs one startup message through the class
 * logger.
 */
package benchmarking;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class Benchwlog4j {
	
	static Logger logger = Logger.getLogger(Benchwlog4j.class);

	public static void main(String[] args) {
		BasicConfigurator.configure();
		logger.info("JFS Benchmarking application");
	}
}
