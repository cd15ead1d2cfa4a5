package indicators;

/**
 * The chart's diagnostic log. It is called from painting code and data threads, so it only
 * writes a line to the console and never blocks on anything else. Level 1 is a trace, 0 a
 * warning and -1 a report of the data.
 */
public final class AppActions {

    private AppActions() {
    }

    public static void log(int level, String message) {
        (level == 0 ? System.err : System.out).println("[" + level + "] " + message);
    }
}
