package indicators;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

/**
 * Handles closing of the parameter dialog window
 */
class WindowCloseHandler2 extends WindowAdapter {
    /**
     * Parent
     */
    final BaseDialog2 owner;

    /**
     * Creates new WindowCloseHandler2
     *
     * @param owner - parent
     */
    WindowCloseHandler2(BaseDialog2 owner) {
        super();
        this.owner = owner;
    }

    /**
     * Make hidden and automatically restore last-pushed parameters
     */
    @Override
    public void windowClosing(WindowEvent evt) {
        Enumeration items = owner.items.elements();

        while (items.hasMoreElements()) {
            ((ParamDescriptor) items.nextElement()).discardPending();
        }

        owner.setVisible(false);
        owner.refreshComponents();
    }
}
