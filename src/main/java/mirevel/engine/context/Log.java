/*
 * Static facade over one commons-logging logger; info formats its message with String.format only
 * when arguments are passed.
 */
package mirevel.engine.context;

import org.apache.commons.logging.LogFactory;

public class Log {
	private static final org.apache.commons.logging.Log log = LogFactory.getLog(Log.class);

	public static boolean isInfoEnabled() {
		return log.isInfoEnabled();
	}

	public static void info(String message, Object... args) {
		// With no arguments the message is logged as given, so a literal percent sign needs no
		// escaping.
		log.info(args.length == 0 ? message : String.format(message, args));
	}
}
