/*
 * Moves a popup beside its anchor component just before it shows, either below it or to its right,
 * using the anchor's screen position.
 */
package indicators;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PopupPositioner implements PopupMenuListener {

	public static final int BELOW = 0;
	public static final int RIGHT = 1;

	private Component anchor;
	private int position;

	public PopupPositioner(Component anchor, int position) {
		this.anchor = anchor;
		this.position = position;
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		JPopupMenu popup = (JPopupMenu) e.getSource();
		Point anchorAbsLoc = anchor.getLocationOnScreen();

		// Any other position value leaves the popup where Swing placed it.
		switch (position) {
		case BELOW:
			popup.setLocation(anchorAbsLoc.x, anchorAbsLoc.y + anchor.getHeight());
			break;
		case RIGHT:
			// RIGHT puts the popup one pixel past the anchor's right edge and one pixel higher: an
			// anchor at (100, 50) with width 80 gives (181, 49).
			popup.setLocation(anchorAbsLoc.x + anchor.getWidth() + 1, anchorAbsLoc.y - 1);
			break;
		}
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}

	public void popupMenuCanceled(PopupMenuEvent e) {
	}

}
