package XdepsXsparksqlX230X8771.org.slf4j.impl;

import XdepsXsparksqlX230X8771.org.slf4j.ILoggerFactory;
import XdepsXsparksqlX230X8771.org.slf4j.spi.LoggerFactoryBinder;

/**
 * The binding the shaded slf4j 1.7 looks up: every logger it hands out is the one MyLogger, which
 * writes to the context logger of the last opened connection.
 */
public final class StaticLoggerBinder implements LoggerFactoryBinder {

    // The slf4j API version this binding is written for.
    public static String REQUESTED_API_VERSION = "1.6.99"; //$NON-NLS-1$

    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();
    private static final MyLogger LOGGER = new MyLogger();

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return name -> LOGGER;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        return MyLogger.class.getName();
    }
}
