/*
 * A popup menu holding a single ColorGrid that lets a ColorButton2 pick a color. showFor records
 * the button and shows the menu at the given spot. When the mouse is released over the grid, the
 * color under the pointer goes to that button through setSelectedColor, and the menu hides itself.
 */
package indicators;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;

public class ColorPopup extends JPopupMenu implements MouseListener {

    private ColorGrid palette = new ColorGrid();
    /**
     * The button that opened the popup. showFor must set it before any release on the grid,
     * because mouseReleased calls it without a check.
     */
    private ColorButton2 invoker;

    public ColorPopup() {
        super();
        
        // Add notification listener
        palette.addMouseListener(this);
        
        // Add the color grid
        add(palette, xorString(""));
                
        // Compact the contents
        pack();
    }

    public void mouseClicked(MouseEvent evt) {
        // Nothing
    }

    public void mouseEntered(MouseEvent evt) {
        // Nothing
    }

    public void mouseExited(MouseEvent evt) {
        // Nothing
    }

    public void mousePressed(MouseEvent evt) {
        // Nothing
    }

    public void mouseReleased(MouseEvent evt) {

        // Fire notification
        invoker.setSelectedColor(palette.colorAt(evt.getX(), evt.getY()));
        // Cleared so each selection is tied to one showFor call.
        invoker = null;

        // Hide the menu
        setVisible(false);

    }

    public void showFor(ColorButton2 parent, int x, int y) {
        invoker = parent;
        super.show(parent, x, y);
    }
    
    /**
     * Returns the text with each char XOR-ed with one of five fixed keys, picked by the char's
     * position modulo 5.
     */
    private static String xorString(String text) {
		char[] chars = text.toCharArray();
		final int mod = chars.length;

		for (int i=0; i<mod; i++) {
			char newChar = chars[i];

			switch (i % 5) {
				case 0:
					newChar ^= 86;
					break;
				
				case 1:
					newChar ^= 54;
					break;
				
				case 2:
					newChar ^= 17;
					break;
				
				case 3:
					newChar ^= 72;
					break;
				
				default:
					newChar ^= 23;
					break;
			}

			chars[i] = newChar;
		}

		return new String(chars);
	}

}
