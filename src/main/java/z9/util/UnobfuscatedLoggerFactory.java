package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Names loggers by the given package and class names, which stay readable whatever the class is called. */
public final class UnobfuscatedLoggerFactory {
    private UnobfuscatedLoggerFactory() {}

    public static Logger getLogger(Class<?> clazz, String packageName, String className) {
        return LogManager.getLogger(packageName + "." + className);
    }
}
