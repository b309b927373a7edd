// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    void debug(String msg);

    void info(String msg);

    /** The {} in msg take args in turn; a Throwable last arg is logged with its trace. */
    void info(String msg, Object... args);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String msg, Object... args);
}
