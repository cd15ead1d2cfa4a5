/*
 * Key listener that, when ESC is pressed on a visible MainWindow, clears the window's running flag
 * and hides the window.
 */
package indicators;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * This listener hides the dialog when ESC is pressed.
 */
class EscapeKeyListener3 extends KeyAdapter {
    final MainWindow window;

    EscapeKeyListener3(MainWindow window) {
        this.window = window;
    }

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            if (window.isVisible()) {
                // The running flag is cleared before the window is hidden.
                window.setRunning(false);
                window.setVisible(false);
            }
        }
    }
}
