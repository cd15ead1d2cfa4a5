/*
 * Keeps a DropdownToggle's selected state in step with its popup. A cancel always deselects it. A
 * hide deselects it only while popupEnabled is true, which DropdownMouseListener clears during its
 * own hide.
 */
package indicators;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class OwnerPopupCloseListener implements PopupMenuListener {

    final DropdownToggle owner;

    OwnerPopupCloseListener(DropdownToggle owner) {
        this.owner = owner;
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent arg0) {
        owner.setSelected(false);
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
        if (owner.popupEnabled)
            owner.setSelected(false);
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
    }


}
