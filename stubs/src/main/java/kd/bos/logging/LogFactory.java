// Stand-in for the host platform: loggers over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        public void debug(String msg) {
            logger.fine(msg);
        }

        public void info(String msg) {
            logger.info(msg);
        }

        public void info(String msg, Object... args) {
            log(Level.INFO, msg, args);
        }

        public void warn(String msg) {
            logger.warning(msg);
        }

        public void error(String msg) {
            logger.severe(msg);
        }

        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        public void error(String msg, Object... args) {
            log(Level.SEVERE, msg, args);
        }

        private void log(Level level, String msg, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            while (args != null && i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
                sb.append(msg, from, at).append(args[i++]);
                from = at + 2;
            }
            sb.append(msg.substring(from));
            Object last = args == null || args.length == 0 ? null : args[args.length - 1];
            logger.log(level, sb.toString(), last instanceof Throwable ? (Throwable) last : null);
        }
    }
}
