package app.cache;

/**
 * Receives the cache's log messages.
 */
public interface Logger {
    void log(LogLevel logLevel, Class<?> clazz, String msg, Throwable e);
}
