package bap.core.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BAP平台替身: 平台日志入口
 */
public class LoggerBox {

	public static final ExceptionLogger EXCEPTION_LOGGER = new ExceptionLogger();

	public static final Logger DEBUG_LOGGER = LoggerFactory.getLogger("DEBUG_LOGGER");

	public static class ExceptionLogger {

		private final Logger logger = LoggerFactory.getLogger("EXCEPTION_LOGGER");

		public void record(String msg) {
			logger.error(msg);
		}

		public void record(String msg, Throwable e) {
			logger.error(msg, e);
		}
	}
}
