/*
 * A prioritized unit of work with a type name and data, which execute reports on through an
 * ITaskCallback.
 */
package com.lantatra.dlc.task;

public interface ITask {
    void execute(ITaskCallback callback);

    int getPriority();

    void setPriority(int priority);

    String getType();

    Object getData();
}
