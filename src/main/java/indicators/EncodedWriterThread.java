package indicators;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A thread which exports an image through an <code>ImageEncoder</code>.
 */
public final class EncodedWriterThread extends Thread {
	final File file;
	final Image image;

	/**
	 * Creates a new export thread.
	 * @param threadName Thread name.
	 * @param file Destination file of export. 
	 * @param image Image to export.
	 */
	public EncodedWriterThread (final String threadName, final File file, final Image image) {
		super(threadName);
		this.file = file;
		this.image = image;
	}

	public void run () {
		File destFile = file;
		if (!destFile.getName().endsWith(xorDecode(""))) {
			destFile = new File(destFile.getPath() + xorDecode(""));
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(destFile);
			ImageEncoder enc = new ImageEncoder(image, fos);
			enc.encode();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ioe) {
				// silent
			}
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
				case 0  : xor = 105; break;
				case 1  : xor = 64; break;
				case 2  : xor = 71; break;
				case 3  : xor = 51; break;
				default : xor = 117; break;
			}
			codes[pos] = (char) (c ^ xor);
		}
		return new String(codes);
	}
}
