/*
 * Prints each diagnostic line with its level in brackets, for example "[1] text", to standard
 * error for level 0 and to standard output for any other level, then passes level and text on to
 * Diagnostics.log.
 */
package indicators;

/**
 * The chart's diagnostic log. It is called from painting code and data threads: it writes a
 * line to the console and hands it on to the log window (command 82), which keeps or drops it
 * by its level boxes. Level 0 is filed under its info box, 1 under its warning box, and -1, a
 * report of the data, hands on the lines the window held back, once.
 */
public final class AppActions {

    private AppActions() {
    }

    public static void log(int level, String message) {
        (level == 0 ? System.err : System.out).println("[" + level + "] " + message);
        Diagnostics.log(level, message);
    }
}
