/*
 * Tells how a task ended: finished, or failed with a message and a numeric code.
 */
package com.lantatra.dlc.task;

public interface ITaskCallback {
    void onFinished();

    void onError(String errorMessage, int errorCode);
}
