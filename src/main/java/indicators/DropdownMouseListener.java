/*
 * Toggles a DropdownToggle's popup on mouse press: an open popup is hidden, otherwise it is shown
 * below the owner.
 */
package indicators;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DropdownMouseListener extends MouseAdapter {

    final DropdownToggle owner;

    DropdownMouseListener(DropdownToggle owner) {
        this.owner = owner;
    }

    public void mousePressed(MouseEvent e) {
        if (owner.popupMenu.isShowing()) {
            // popupEnabled is false during this hide, so OwnerPopupCloseListener does not deselect
            // the owner for this close.
            owner.popupEnabled = false;
            owner.popupMenu.setVisible(false);
            owner.popupEnabled = true;
        } else {
            Point p = owner.getLocationOnScreen();
            owner.popupMenu.show(owner, p.x, p.y + owner.getHeight());
        }
    }

}
