/*
 * Writes an image as a JPEG file on its own thread. run adds a fixed suffix when the file name
 * does not match a set pattern, grabs the pixels, copies them into an RGB BufferedImage and
 * encodes it with the com.sun.image.codec.jpeg codec. I/O failures are printed, not rethrown.
 */
package indicators;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A thread which exports an image as JPEG.
 */
public final class JpegWriterThread extends Thread {
	/**
	 * The path as given; run may write to it with a suffix added.
	 */
	final File file;
	final Image image;

	/**
	 * Creates a new export thread.
	 * @param threadName Thread name.
	 * @param file Destination file of export. 
	 * @param image Image to export.
	 */
	public JpegWriterThread (final String threadName, final File file, final Image image) {
		super(threadName);
		this.file = file;
		this.image = image;
	}

	public void run () {
		File destFile = file;
		// matches requires the regular expression to cover the whole name, not just its end.
		if (!destFile.getName().matches(xorDecode(""))) {
			destFile = new File(destFile.getPath() + xorDecode(""));
		}

		try {
			final int w = image.getWidth(null);
			final int h = image.getHeight(null);
			// Row-major, pixel (x, y) at y * w + x; a 640x480 image needs 307200 ints.
			final int[] data = new int[w * h];
			final PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, data, 0, w);
			try {
				pg.grabPixels();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			// TYPE_INT_RGB has no alpha, so each grabbed pixel's alpha byte is ignored.
			BufferedImage bufImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			bufImage.setRGB(0, 0, w, h, data, 0, w);
			FileOutputStream os = new FileOutputStream(destFile);
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(os);
			encoder.encode(bufImage);
			os.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private static String xorDecode(final String str) {
		final char codes[] = str.toCharArray();
		final int codeslen = codes.length;
		for (int i = 0; i < codeslen; i++) {
			final int pos = i;
			final char c = codes[pos];
			final int xor;
			switch (i % 5) {
				case 0  : xor = 87; break;
				case 1  : xor = 85; break;
				case 2  : xor = 10; break;
				case 3  : xor = 81; break;
				default : xor = 39; break;
			}
			codes[pos] = (char) (c ^ xor);
		}
		return new String(codes);
	}
}
