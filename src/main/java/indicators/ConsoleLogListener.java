/*
 * Prints each line with its level in brackets in front, e.g. level 2 and "done" give "[2] done".
 */
package indicators;

import com.ixrilio.bean.listeners.LogListener;

/**
 * The chart's own LogListener, used when the host gives none: errors go to the standard error
 * stream and messages to the standard output.
 */
public class ConsoleLogListener implements LogListener {

    public ConsoleLogListener() {
    }

    public void logErrorEvent(int level, String message) {
        System.err.println("[" + level + "] " + message);
    }

    public void logMessageEvent(int level, String message) {
        System.out.println("[" + level + "] " + message);
    }
}
