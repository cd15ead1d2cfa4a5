/*
 * Swing frame base whose content pane lays children out with StackingBorderLayout.
 */
package indicators;

import javax.swing.JFrame;

/**
 * Base of the application's own windows.
 */
public class BaseWindow extends JFrame {

   public BaseWindow() {
      super();
      getContentPane().setLayout(new StackingBorderLayout());
   }
}
