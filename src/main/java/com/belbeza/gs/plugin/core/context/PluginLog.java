/*
 * One entry for IPluginContext.log: a severity from DEBUG to ERROR, the message, and a Throwable
 * that the two-argument constructor leaves null.
 */
package com.belbeza.gs.plugin.core.context;

public class PluginLog {
    public enum LogSeverity {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    public final LogSeverity severity;
    public final String message;
    public final Throwable exception;

    public PluginLog(LogSeverity severity, String message) {
        this(severity, message, null);
    }

    public PluginLog(LogSeverity severity, String message, Throwable exception) {
        this.severity = severity;
        this.message = message;
        this.exception = exception;
    }
}
