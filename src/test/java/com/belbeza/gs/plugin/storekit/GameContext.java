/*
 * Implements IPluginContext for tests by keeping every event, log and callback that the plug-ins
 * send in public lists, in arrival order. It also holds a Robolectric activity built and set up at
 * construction. Tests read the lists directly or call last to find the newest event with a given
 * name.
 */
package com.belbeza.gs.plugin.storekit;

import android.app.Activity;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginCallback;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The game's side for the tests: records what the plug-ins send back. */
public class GameContext implements IPluginContext {
    /**
     * Each GameContext builds its own activity, so activities started through it show up only on
     * this instance's shadow.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The lists are public and mutable, so tests can inspect them or clear them between steps.
     */
    public final List<PluginEvent> events = new ArrayList<>();
    public final List<PluginLog> logs = new ArrayList<>();
    public final List<PluginCallback> callbacks = new ArrayList<>();

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void event(PluginEvent event) {
        events.add(event);
    }

    @Override
    public void log(PluginLog log) {
        logs.add(log);
    }

    @Override
    public void callback(PluginCallback callback) {
        callbacks.add(callback);
    }

    /** The last event of that name, or null. */
    public PluginEvent last(String name) {
        // Scans from the end: with events OnPurchaseFail, OnPurchaseSuccess, OnPurchaseFail,
        // last("OnPurchaseFail") returns the third.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).name.equals(name)) {
                return events.get(i);
            }
        }
        return null;
    }
}
