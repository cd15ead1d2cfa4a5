/*
 * Uses a BufferedImage as it is, and otherwise draws the image into a new ARGB image of the same
 * size before handing it to ImageIO's PNG writer; the stream is left open for the caller.
 */
package indicators;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image to a stream as PNG.
 */
public final class ImageEncoder {
	private final Image image;
	private final OutputStream out;

	public ImageEncoder(final Image image, final OutputStream out) {
		this.image = image;
		this.out = out;
	}

	public void encode() throws IOException {
		BufferedImage buffered;
		if (image instanceof BufferedImage) {
			buffered = (BufferedImage) image;
		} else {
			// The image must be fully loaded, since its size is read without an observer.
			buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			final Graphics g = buffered.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}
		if (!ImageIO.write(buffered, "png", out)) {
			throw new IOException("no PNG writer");
		}
	}
}
