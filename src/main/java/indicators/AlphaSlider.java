/*
 * Vertical slider that picks the alpha of a colour. It loads a track image as a resource and
 * scales it into a strip 10 pixels wide and as tall as the content area. The arrow position 0..99
 * maps to alpha 0..255. Colours arrive through setColor or itemStateChanged, and
 * getSelectedObjects reports the current RGB with the alpha taken from the position.
 */
package indicators;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.imageio.ImageIO;

public class AlphaSlider extends ArrowSlider {

	public AlphaSlider(Color initialColor) {
		super(initialColor);
		// setColor runs again after the superclass constructor so that position is derived from
		// the initial alpha; adjusting is still false at this point.
		setColor(initialColor);
	}

	@Override
	protected BufferedImage createImage() {
		try {
			Dimension dimension = this.computeSize();
			BufferedImage loaded = ImageIO.read(this.getClass().getResource(decrypt("")));
			// Image type 2 is TYPE_INT_ARGB, so transparency in the loaded image is kept when it
			// is scaled.
			BufferedImage scaled = new BufferedImage(10, dimension.height, 2);
			scaled.getGraphics().drawImage(loaded, 0, 0, 10, dimension.height, null);
			return scaled;
		} catch (MalformedURLException e) {
			System.out.println(decrypt("") + e);
		} catch (IOException e) {
			System.out.println(decrypt("") + e);
		}

		return null;
	}

	public void setColor(Color newColor) {
		this.color = newColor;
		// While the slider's own drag is firing events, position already came from the pointer, so
		// it is not recomputed from the colour.
		if(!this.adjusting) {
			this.position = this.alphaToPosition(newColor);
		}

		this.repaint();
	}

	private int alphaToPosition(Color c) {
		// Integer division truncates: alpha 128 gives 128*99/255 = 49.
		return c.getAlpha() * 99 / 255;
	}

	private Color withAlpha(Color c, int pos) {
		// Inverse of alphaToPosition: position 49 gives 49*255/99 = 126, so a round trip can lose
		// a little alpha.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), pos * 255 / 99);
	}

	public Object[] getSelectedObjects() {
		return new Object[]{this.withAlpha(this.color, this.position)};
	}

	public void itemStateChanged(ItemEvent e) {
		// Keeps the incoming RGB but replaces its alpha with the one this slider's position
		// selects, then passes the result to listeners.
		this.color = this.withAlpha((Color)e.getItem(), this.position);
		this.fireItemStateChanged();
	}

	/**
	 * XORs each character with one of five keys chosen by index mod 5, so applying it twice gives
	 * back the input.
	 */
	private static String decrypt(String text) {
		char[] chars = text.toCharArray();
		int length = chars.length;

		for(int i = 0; i < length; ++i) {
			int index = i;
			char c = chars[i];
			int key;
			switch(i % 5) {
				case 0:
					key = 59;
					break;
				case 1:
					key = 73;
					break;
				case 2:
					key = 33;
					break;
				case 3:
					key = 93;
					break;
				default:
					key = 56;
			}

			chars[index] = (char)(c ^ key);
		}

		return new String(chars);
	}
}
