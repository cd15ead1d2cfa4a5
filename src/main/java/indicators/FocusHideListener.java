/*
 * Closes the owner's popup when the button loses keyboard focus; gaining focus does nothing.
 */
package indicators;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FocusHideListener implements FocusListener
{
    final RatingButton owner;

    FocusHideListener(RatingButton ratingButton)
    {
        owner = ratingButton;
    }

    public void focusGained(FocusEvent e)
    {
    }

    public void focusLost(FocusEvent e)
    {
        if (owner.popupVisible)
        {
            owner.hidePopup();
        }
    }
}

/* end FocusHideListener */
