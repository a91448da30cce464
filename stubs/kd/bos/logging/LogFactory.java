package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the platform's log factory: writes through java.util.logging. */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String msg) {
                logger.info(msg);
            }

            public void info(String format, Object... args) {
                for (Object arg : args) {
                    format = format.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                logger.info(format);
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }
        };
    }
}
