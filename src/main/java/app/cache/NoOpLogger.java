/*
 * A Logger that discards every message. It is shared as one lazily created instance through a
 * synchronized getInstance.
 */
package app.cache;

public class NoOpLogger implements Logger {
    public static NoOpLogger instance;

    public static synchronized NoOpLogger getInstance() {
        if (instance == null) {
            instance = new NoOpLogger();
        }

        return instance;
    }

    @Override
    public void log(LogLevel logLevel, Class<?> clazz, String msg, Throwable e) {
    }
}
