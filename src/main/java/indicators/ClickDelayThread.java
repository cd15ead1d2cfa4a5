/*
 * Delays a mouse click by 200 ms on its own thread. It then posts a ClickDispatchTask to the Swing
 * event thread, which passes the stored event to the owner's handleClickEvent.
 */
package indicators;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class ClickDelayThread extends Thread {
    final MouseEvent e;
    final MouseHandler owner;

    ClickDelayThread(MouseHandler owner, MouseEvent e) {
        super();
        this.owner = owner;
        this.e = e;
    }

    @Override
    public void run() {
        try {
            sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        SwingUtilities.invokeLater(new ClickDispatchTask(this));
    }
}
