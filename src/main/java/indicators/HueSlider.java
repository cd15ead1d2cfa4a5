/*
 * Vertical strip whose rows run from full brightness at the top to black at the bottom, keeping
 * the hue and saturation of the current colour. The arrow row picks the reported colour. setColor
 * rebuilds the strip and moves the arrow to the row closest to the given colour. Item events from
 * another component rebuild the strip and pass the new pick on.
 */
package indicators;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;

public class HueSlider extends ArrowSlider {
	public HueSlider(Color initialColor) {
		super(initialColor);
		// Starts at half the total height, including insets: 110/2 = 55 of the 100 content rows.
		this.position = this.size.height / 2;
	}

	@Override
	protected BufferedImage createImage() {
		// Counts content rows only: 100, given ArrowSlider's 5-pixel top and bottom margins.
		int height = this.size.height - this.insets.top - this.insets.bottom;
		// Type 1 is TYPE_INT_RGB, so the strip has no alpha.
		BufferedImage result = new BufferedImage(10, height, 1);
		Graphics g = result.getGraphics();
		float[] hsb = new float[3];
		Color.RGBtoHSB(this.color.getRed(), this.color.getGreen(), this.color.getBlue(), hsb);

		for(int y = 0; y < height; ++y) {
			// Dividing by height-1 lets the last row reach brightness 0: row 99 of 100 gives
			// fraction 1.
			float fraction = (float)y / (float)(height - 1);
			g.setColor(Color.getHSBColor(hsb[0], hsb[1], 1.0F - fraction));
			g.drawLine(0, y, 10, y);
		}

		return result;
	}

	public void setColor(Color newColor) {
		// During the slider's own drag, colour and position stay as the pointer set them.
		if(!this.adjusting) {
			this.color = newColor;
			this.updateImage();
			int bestDistance = Integer.MAX_VALUE;
			int target = newColor.getRGB() & 16777215;
			int bestRow = 0;

			// pick the row whose colour is closest to the requested one
			for(int row = 0; row < this.image.getHeight(); ++row) {
				int pixel = this.image.getRGB(1, row) & 16777215;
				// Distance is the sum of the absolute differences in blue, green and red; because
				// the comparison is strict, the first row with the smallest sum wins ties.
				int distance = Math.abs((target & 255) - (pixel & 255)) + Math.abs(((target & 0xff00) >> 8) - ((pixel & 0xff00) >> 8)) + Math.abs(((target & 16711680) >> 16) - ((pixel & 16711680) >> 16));
				if(distance < bestDistance) {
					bestDistance = distance;
					bestRow = row;
				}
			}

			this.position = bestRow;
			this.repaint();
		}
	}

	public Object[] getSelectedObjects() {
		// Column 1 is sampled because every column of a row holds the same colour; new Color(int)
		// makes the result opaque.
		return new Color[]{new Color(this.image.getRGB(1, this.position))};
	}

	public void itemStateChanged(ItemEvent e) {
		this.color = (Color)e.getItem();
		this.updateImage();
		this.repaint();
		this.fireItemStateChanged();
	}
}
