/*
 * Draws a small up or down chevron inside a menu item. A click while enabled turns the page of the
 * Pager it was given: UP calls previousPage, and any other direction calls nextPage. Press and
 * release never reach Swing's own handling. Only enter and exit are passed on, for rollover
 * highlighting.
 */
package indicators;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.UIManager;

class ArrowMenuItem extends JMenuItem {

	private byte direction;
	private Pager pager;

	private static final Color enabledColor = UIManager.getColor(decode(""));
	private static final Color disabledColor = UIManager.getColor(decode(""));

	public static final byte UP = 0;
	public static final byte DOWN = 1;

	public ArrowMenuItem(byte direction, Pager pager) {
		this.direction = direction;
		this.pager = pager;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Color temp = g.getColor();

		// The colour follows isEnabled, so the arrow greys out when IndicatorMenu disables it at
		// the first or last page.
		g.setColor(isEnabled() ? enabledColor : disabledColor);
		// These offsets centre the 5x5 pixel chevron: for a 24x20 item, dx = 10 and dy = 8, so the
		// shape covers x 10..14 and y 8..12.
		int dx = getWidth() / 2 - 2;
		int dy = getHeight() / 2 - 2;
		g.translate(dx, dy);

		// Compares against 0, the value of UP. Each column is three pixels tall, and the middle
		// column sits highest for the up arrow and lowest for the down arrow.
		if (direction == 0) {
			g.drawLine(0, 2, 0, 4);
			g.drawLine(1, 1, 1, 3);
			g.drawLine(2, 0, 2, 2);
			g.drawLine(3, 1, 3, 3);
			g.drawLine(4, 2, 4, 4);
		} else {
			g.drawLine(0, 0, 0, 2);
			g.drawLine(1, 1, 1, 3);
			g.drawLine(2, 2, 2, 4);
			g.drawLine(3, 1, 3, 3);
			g.drawLine(4, 0, 4, 2);
		}

		// Undoing the translation and colour leaves the Graphics as later painting expects it.
		g.translate(-dx, -dy);
		g.setColor(temp);
	}

	protected void processMouseEvent(MouseEvent e) {
		// A disabled arrow ignores every mouse event, including rollover.
		if (((Component) e.getSource()).isEnabled()) {
			switch (e.getID()) {
			case MouseEvent.MOUSE_CLICKED:
				if (UP == direction) {
					pager.previousPage();
				} else {
					pager.nextPage();
				}
				break;
			case MouseEvent.MOUSE_ENTERED:
			case MouseEvent.MOUSE_EXITED:
				super.processMouseEvent(e);
				break;
			}
		}
	}

	// Reverses the XOR masking applied to embedded strings.
	private static String decode(String str) {
		char[] charArray = str.toCharArray();
		// Each character is XORed with a key that repeats every five positions, so the length is
		// kept and a second pass restores the input.
		for (int i = 0, n = charArray.length; i < n; i++) {
			int c;
			switch (i % 5) {
				case 0:
					c = 77;
					break;
				case 1:
					c = 38;
					break;
				case 2:
					c = 82;
					break;
				case 3:
					c = 18;
					break;
				default:
					c = 9;
					break;
			}
			charArray[i] = (char) (charArray[i] ^ c);
		}

		return new String(charArray);
	}

}
