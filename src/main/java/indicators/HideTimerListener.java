/*
 * Closes the button's popup when its one-shot three-second hide timer expires; hidePopup ignores
 * the call if the popup is already closed.
 */
package indicators;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HideTimerListener implements ActionListener
{
    final RatingButton owner;

    HideTimerListener(RatingButton owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.hidePopup();
    }
}

/* end HideTimerListener */
