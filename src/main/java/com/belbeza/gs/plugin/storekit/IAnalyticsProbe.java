package com.belbeza.gs.plugin.storekit;

import java.util.concurrent.Callable;

/**
 * Named, timed contexts that report as "Probe" events; see AnalyticsProbe.
 */
public interface IAnalyticsProbe {
    void enterContext(String name, Runnable runnable);

    boolean enterContext(String name, Callable<Boolean> callable);

    void enterContext(String name, Runnable runnable, AnalyticsProbe.ExceptionHandler exceptionHandler);

    void disable();

    void set(String key, Object value);
}
