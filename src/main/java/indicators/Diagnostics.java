/*
 * Creates the log window lazily on first open and forwards log lines to it once it exists.
 */
package indicators;

/**
 * Holds the chart's log window, opens it (command 82) and hands it the chart's log lines.
 */
final class Diagnostics {
   private static volatile LogWindow window = null;

   private Diagnostics() {
   }

   static synchronized void run() {
      if (window == null) {
         window = new LogWindow();
      }
      window.setVisible(true);
   }

   /**
    * Reads the volatile field once without locking; lines logged before run first opens the window
    * are dropped.
    */
   static void log(int level, String message) {
      LogWindow w = window;
      if (w != null) {
         w.log(level, message);
      }
   }
}
