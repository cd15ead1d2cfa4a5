/*
 * Stand-in for the host program's bean API (com.ixrilio.bean.listeners.LogListener): where
 * IttChart reports its errors and log messages.
 */
package com.ixrilio.bean.listeners;

public interface LogListener {

    void logErrorEvent(int level, String message);

    void logMessageEvent(int level, String message);
}
