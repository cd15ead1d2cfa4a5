/*
 * Two-dimensional picker over a 100x100 area, framed by a 4-pixel margin and a 1-pixel black line.
 * Hue runs left to right and saturation from full at the top to none at the bottom, with
 * brightness fixed at 0.85. hueX holds the column and position the row, and the pixel under them
 * is the colour sent to listeners. setColor places the crosshair from a colour's hue and
 * saturation, while mouse input places it directly.
 */
package indicators;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class SaturationBrightnessPanel extends ColorSlider {
	private int hueX = 0;

	public SaturationBrightnessPanel(Color initialColor) {
		super(initialColor);
		// Puts the row back at the top after the superclass constructor.
		position = 0;
	}

	@Override
	protected Border createBorder() {
		return BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4), BorderFactory.createLineBorder(Color.BLACK, 1));
	}

	@Override
	protected Dimension computeSize() {
		return new Dimension(100, 100);
	}

	@Override
	protected BufferedImage createImage() {
		// Insets are 5 on each side here, so 110 minus 10 gives the 100 content pixels.
		int width = size.width - insets.left - insets.right;
		int height = size.height - insets.top - insets.bottom;
		BufferedImage result = new BufferedImage(width, height, 1);
		Graphics g = result.getGraphics();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Hue x/width never reaches 1, so the right column stops just short of wrapping
				// back to red; saturation divides by height-1 so the bottom row is exactly 0.
				g.setColor(Color.getHSBColor((float) x / width, 1 - (float) y / (height - 1), 0.85F));
				g.drawLine(x, y, x, y);
			}
		}

		return result;
	}

	public void setColor(Color c) {
		int w = size.width - insets.left - insets.right;
		// Subtracting one keeps the row inside the image: saturation 0 maps to row 99 and
		// saturation 1 to row 0.
		int h = size.height - insets.top - insets.bottom - 1;
		float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		// Hue 0.5 with w 100 gives column 50; hue is always below 1, so the column stays at 99 or
		// less.
		hueX = (int) (hsb[0] * w);
		position = h - (int) (hsb[1] * h);
		repaint();
	}

	public Object[] getSelectedObjects() {
		return new Color[]{new Color(image.getRGB(hueX, position))};
	}

	@Override
	protected void handleMouse(MouseEvent e) {
		if (MouseEvent.MOUSE_DRAGGED == e.getID() || MouseEvent.MOUSE_PRESSED == e.getID()) {
			int x = e.getX() - insets.left;
			int y = e.getY() - insets.top;
			boolean xInside = false;
			// Each axis is updated on its own when it is in range, but listeners are notified only
			// when the pointer is inside on both axes.
			if (x >= 0 && x < image.getWidth()) {
				hueX = x;
				xInside = true;
			}

			boolean yInside = false;
			if (y >= 0 && y < image.getHeight()) {
				position = y;
				yInside = true;
			}

			if (xInside && yInside) {
				repaint();
				fireItemStateChanged();
			}
		}
	}

	@Override
	protected void paintTrack(Graphics g) {
		drawCrosshair(g);
	}

	private void drawCrosshair(Graphics g) {
		g.setColor(Color.BLACK);
		int px = hueX + insets.left;
		int py = position + insets.top;
		// Four arms, each 4 pixels long, stop 2 pixels from the centre so the picked pixel stays
		// visible.
		g.drawLine(px - 5, py, px - 2, py);
		g.drawLine(px + 5, py, px + 2, py);
		g.drawLine(px, py - 5, px, py - 2);
		g.drawLine(px, py + 5, px, py + 2);
	}

	public void itemStateChanged(ItemEvent e) {
		setColor((Color) e.getItem());
		// Unlike the arrow sliders, it fires again after moving the crosshair, passing its own
		// pick on to its listeners.
		fireItemStateChanged();
	}
}
