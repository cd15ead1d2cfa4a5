/*
 * Label that shows a colour as its background, framed by a 1-pixel line in the foreground colour.
 * As an ItemListener, it takes the Color carried by each item event as its new background. With
 * drawInnerRect set, it first clears the clip and fills a centred, raised rectangle in the
 * foreground colour, half the inner width and height.
 */
package indicators;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class ColorSwatch2 extends JLabel implements ItemListener {
	private final boolean drawInnerRect;

	public ColorSwatch2(Color initialColor, boolean drawInnerRect) {
		// A single space gives the label text, so its preferred size is based on the font.
		super(" ");
		this.drawInnerRect = drawInnerRect;
		// Opaque, so the background colour is actually painted.
		setOpaque(true);
		setBackground(initialColor);
		setForeground(UIManager.getColor(decrypt("")));
	}

	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
		// The border is rebuilt on every foreground change so it always matches the current
		// foreground colour.
		setBorder(BorderFactory.createLineBorder(getForeground(), 1));
	}

	@Override
	public void paintComponent(Graphics g) {
		if (drawInnerRect) {
			Rectangle clip = g.getClipBounds();
			g.clearRect(clip.x, clip.y, clip.width, clip.height);
			Insets borderInsets = getInsets();
			// Sizes come from the clip bounds: a 40-wide clip with 1-pixel borders gives halfWidth
			// 19, and the rectangle starts at 1+19-9 = 11 and spans 19.
			int halfWidth = (clip.width - borderInsets.left - borderInsets.right) / 2;
			int halfHeight = (clip.height - borderInsets.top - borderInsets.bottom) / 2;
			g.setColor(getForeground());
			g.fill3DRect(borderInsets.left + halfWidth - halfWidth / 2, borderInsets.top + halfHeight - halfHeight / 2, halfWidth, halfHeight, true);
		}

		super.paintComponent(g);
	}

	public void itemStateChanged(ItemEvent e) {
		setBackground((Color)e.getItem());
	}

	private static String decrypt(String text) {
		char[] chars = text.toCharArray();
		int length = chars.length;

		for(int i = 0; i < length; ++i) {
			int index = i;
			char c = chars[i];
			int key;
			switch(i % 5) {
				case 0:
					key = 71;
					break;
				case 1:
					key = 13;
					break;
				case 2:
					key = 104;
					break;
				case 3:
					key = 99;
					break;
				default:
					key = 48;
			}

			chars[index] = (char)(c ^ key);
		}

		return new String(chars);
	}
}
