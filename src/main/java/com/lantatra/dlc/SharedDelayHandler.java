package com.lantatra.dlc;

import java.util.HashMap;
import java.util.Map;

/**
 * Backoff shared by every DLC, one per kind of download: the first try after a reset runs at
 * once, then each next try waits twice as long as the one before, up to MAX_DELAY.
 */
public class SharedDelayHandler {

    public static final String MANIFEST = "manifest";
    public static final String FILES = "files";

    static final int BASE_DELAY = 250;
    static final int MAX_DELAY = 16000;

    private static final Map<String, Integer> tries = new HashMap<>();

    public static synchronized int getNextDelay(String type) {
        Integer done = tries.get(type);
        int count = done == null ? 0 : done;
        tries.put(type, count + 1);
        return count == 0 ? 0 : (int) Math.min((long) BASE_DELAY << Math.min(count - 1, 16), MAX_DELAY);
    }

    public static synchronized void resetDelay(String type) {
        tries.remove(type);
    }
}
