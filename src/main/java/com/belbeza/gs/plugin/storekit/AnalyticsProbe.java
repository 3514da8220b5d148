/*
 * Times and records named blocks of work as analytics events. Each enterContext call pushes a
 * key-value context onto a per-thread stack and runs the supplied code with every Throwable
 * caught. In its finally step it sends a "Probe" plugin event carrying the context, unless the
 * context was disabled, and then pops the stack. While the block runs, set and disable act on the
 * innermost context of the calling thread, so nested calls each report on their own. Timestamps
 * are wall-clock seconds derived from the monotonic elapsed-realtime clock.
 */
package com.belbeza.gs.plugin.storekit;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.json.JSONSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class AnalyticsProbe implements IAnalyticsProbe {
    private static final String PROBE_EVENT = "Probe";
    private static final String PROBE_PARAM_NAME = "name";
    private static final String PROBE_PARAM_TIMESTAMP = "ts";
    private static final String PROBE_PARAM_TIMESTAMP_END = "tsEnd";
    private static final String PROBE_PARAM_OUTCOME = "outcome";
    private static final String PROBE_PARAM_EXCEPTION = "exception";
    private static final String PROBE_PARAM_HANDLER = "handlerException";
    private static final String PROBE_PARAM_RESULT = "result";
    private static final String PROBE_PARAM_THREAD = "thread";
    private static final String PROBE_PARAM_RAW_MAP = "rawMap";
    private static final String PROBE_PARAM_JSON_EXCEPTION = "jsonException";

    private static final String OUTCOME_OK = "ok";

    private static final Gson gson = new Gson();

    /**
     * Per-thread stack of open contexts; the initial value gives each thread its own empty list,
     * so contexts from different threads never mix.
     */
    private final static ThreadLocal<List<ProbeContext>> threadLocal = new ThreadLocal<List<ProbeContext>>() {
        @Override
        protected List<ProbeContext> initialValue() {
            return new ArrayList<>();
        }
    };

    // Offset that maps elapsed realtime nanoseconds onto wall clock nanoseconds.
    private static final long refTime = System.currentTimeMillis() * 1000000 - SystemClock.elapsedRealtimeNanos();

    private final IPluginContext pluginContext;

    AnalyticsProbe(IPluginContext context) {
        this.pluginContext = context;
    }

    public void enterContext(String name, Runnable runnable) {
        // The Runnable overloads wrap the task in a callable that returns true, so their result is
        // true unless the task throws.
        enterContext(name, () -> {runnable.run(); return true;} , (e) -> {});
    }

    public boolean enterContext(String name, Callable<Boolean> callable){
        return enterContext(name, callable, (e) -> {});
    }

    public void enterContext(String name, Runnable runnable, ExceptionHandler exceptionHandler) {
        enterContext(name, () -> {runnable.run(); return true;} , exceptionHandler);
    }

    /**
     * Returns the callable's value, or false when it throws. The throwable is recorded under
     * "exception" and passed to the handler, and a throwable from the handler itself is recorded
     * under "handlerException" instead of propagating, so no Throwable escapes this method.
     */
    private boolean enterContext(String name, Callable<Boolean> callable, ExceptionHandler exceptionHandler) {

        List<ProbeContext> list = threadLocal.get();
        ProbeContext context = new ProbeContext();
        if (list != null) {
            list.add(context);
        }

        context.put(PROBE_PARAM_NAME, name);
        context.put(PROBE_PARAM_THREAD, Thread.currentThread().getId());
        context.put(PROBE_PARAM_OUTCOME, OUTCOME_OK);
        context.put(PROBE_PARAM_TIMESTAMP, currentTime());

        boolean result = false;

        try
        {
            result = callable.call();
        }
        catch (Throwable ex) {
            context.put(PROBE_PARAM_OUTCOME, "exception");
            context.put(PROBE_PARAM_EXCEPTION, ex);

            try {
                exceptionHandler.handle(ex);
            } catch (Throwable exHandler) {
                context.put(PROBE_PARAM_HANDLER, exHandler);
            }
        } finally {
            // A context disabled through disable() during the call sends no event, and the end
            // timestamp is added only when the event is sent.
            if (context.isEnabled()) {
                context.put(PROBE_PARAM_TIMESTAMP_END, currentTime());
                this.pluginContext.event(new PluginEvent(PROBE_EVENT, context));
            }
            // Removes the last entry, which is this call's context as long as nested calls on the
            // thread have already popped their own.
            if (list != null && list.isEmpty() == false) {
                list.remove(list.size() - 1);
            }
            context.put(PROBE_PARAM_RESULT, result);
        }

        return result;
    }

    /**
     * Outside any enterContext on this thread, disable and set do nothing.
     */
    public void disable() {
        ProbeContext currentContext = getProbeContext();
        if (currentContext != null) {
            currentContext.disable();
        }
    }

    public void set(String key, Object value) {
        ProbeContext currentContext = getProbeContext();
        if (currentContext != null) {
            currentContext.put(key, value);
        }
    }

    private ProbeContext getProbeContext() {
        List<ProbeContext> list = threadLocal.get();
        if (list != null && list.isEmpty() == false) {
            return list.get(list.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Seconds since the epoch as a double, using the offset fixed at class load. For example, a
     * wall clock of 1,000 ms with 0.5 s elapsed gives refTime 0.5e9 ns; a later reading of 0.7 s
     * elapsed yields (0.7e9 + 0.5e9) * 1e-9 = 1.2 s.
     */
    public static double currentTime() {
        return (SystemClock.elapsedRealtimeNanos() + refTime) * 1e-9;
    }

    private static class ProbeContext extends JSONSerializable {
        private final HashMap<String, Object> map = new HashMap<>();
        private boolean enabled = true;

        @Override
        public String toJson() {
            // If Gson cannot serialize a value in the map, this falls back to a JSON object
            // holding the error text and the map's toString output, so a string is still returned.
            try {
                return gson.toJson(map);
            } catch (Throwable e) {
                final HashMap<String, String> exceptionMap = new HashMap<>();
                exceptionMap.put(PROBE_PARAM_JSON_EXCEPTION, e.toString());
                exceptionMap.put(PROBE_PARAM_RAW_MAP, map.toString());
                return gson.toJson(exceptionMap);
            }
        }

        void put(String key, Object value) {
            map.put(key, value);
        }

        boolean isEnabled() {
            return enabled;
        }

        void disable() {
            enabled = false;
        }
    }

    public interface ExceptionHandler
    {
        void handle(Throwable throwable);
    }
}
