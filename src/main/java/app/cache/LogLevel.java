package app.cache;

/**
 * How much a log message matters.
 */
public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
