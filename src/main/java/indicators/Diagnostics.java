package indicators;

/**
 * Holds the chart's log window and opens it (command 82).
 */
final class Diagnostics {
   private static LogWindow window = null;

   private Diagnostics() {
   }

   static synchronized void run() {
      if (window == null) {
         window = new LogWindow();
      }
      window.setVisible(true);
   }
}
