package com.google.analytics.tracking.android;

/**
 * Stand-in for the Google Analytics v3 logger: it only keeps the level that is set.
 */
public class Logger {
    public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

    private LogLevel logLevel = LogLevel.WARNING;

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
