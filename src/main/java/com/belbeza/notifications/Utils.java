/*
 * Holds a fluent builder for notification PendingIntents. Callers chain setters for the context,
 * intent, request id, flags and broadcast mode. build() then turns these into an activity or
 * broadcast PendingIntent.
 */
package com.belbeza.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Utils {

    /**
     * Builds the PendingIntents of the notifications; they are immutable, as Android 12 and later
     * ask.
     */
    public static class PendingIntentBuilder {
        private boolean broadcast;
        private Context context;
        private Intent intent;
        /**
         * The request code; PendingIntents that differ only by this code are kept apart by
         * Android, so distinct ids keep one notification's intent from replacing another's.
         */
        private int id;
        /**
         * Extra flags from the caller; zero when never set.
         */
        private int flags;

        public static PendingIntentBuilder builder() {
            return new PendingIntentBuilder();
        }

        public PendingIntentBuilder setBroadcast() {
            broadcast = true;
            return this;
        }

        public PendingIntentBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public PendingIntentBuilder setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        public PendingIntentBuilder setId(int id) {
            this.id = id;
            return this;
        }

        public PendingIntentBuilder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public PendingIntent build() {
            // The OR keeps any caller flags, such as FLAG_UPDATE_CURRENT, alongside the forced
            // immutability.
            int allFlags = flags | PendingIntent.FLAG_IMMUTABLE;
            // Without setBroadcast the intent starts an activity; the context and intent stay null
            // unless set, so both setters must run before build().
            return broadcast
                    ? PendingIntent.getBroadcast(context, id, intent, allFlags)
                    : PendingIntent.getActivity(context, id, intent, allFlags);
        }
    }
}
