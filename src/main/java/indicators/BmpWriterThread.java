package indicators;

import java.awt.Image;
import java.io.File;

/**
 * A thread which exports an image as BMP.
 */
public final class BmpWriterThread extends Thread {
	final File file;
	final Image image;

	/**
	 * Creates a new export thread.
	 * @param threadName Thread name.
	 * @param file Destination file of export. 
	 * @param image Image to export.
	 */
	public BmpWriterThread (final String threadName, final File file, final Image image) {
		super(threadName);
		this.file = file;
		this.image = image;
	}

	public void run () {
		File destFile = file;
		if (!destFile.getName().endsWith(xorDecode(""))) {
			destFile = new File(destFile.getPath() + xorDecode(""));
		}
		final BmpEncoder encoder = new BmpEncoder();
		encoder.writeBitmap(destFile, image, image.getWidth(null), image.getHeight(null));
	}

	private static String xorDecode(final String str) {
		final char codes[] = str.toCharArray();
		final int codeslen = codes.length;
		for (int i = 0; i < codeslen; i++) {
			final int pos = i;
			final char c = codes[pos];
			final int xor;
			switch (i % 5) {
				case 0  : xor = 64; break;
				case 1  : xor = 101; break;
				case 2  : xor = 108; break;
				case 3  : xor = 102; break;
				default : xor = 12; break;
			}
			codes[pos] = (char) (c ^ xor);
		}
		return new String(codes);
	}
}
