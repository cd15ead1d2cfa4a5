/*
 * Toggles the owning button's popup on each mouse press: a press while it is open closes it and
 * fires the button's action event, and a press while it is closed opens it.
 */
package indicators;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ButtonMouseListener extends MouseAdapter
{
    final RatingButton owner;

    ButtonMouseListener(RatingButton owner)
    {
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        // Reads the owner's shared popupVisible flag, so the branch follows whatever showPopup or
        // hidePopup last set.
        if (owner.popupVisible)
        {
            owner.hidePopup();
            owner.fireActionEvent();
        }
        else
        {
            owner.showPopup();
        }
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }
}

/* end ButtonMouseListener */
