package indicators;

import java.awt.Image;

/**
 * A thread which prints an image.
 */
public final class PrintThread extends Thread {
	final Image image;

	/**
	 * Creates a new print thread.
	 * @param threadName Thread name.
	 * @param image Image to print.
	 */
	public PrintThread(final String threadName, final Image image) {
		super(threadName);
		this.image = image;
	}

	public void run () {
		ImagePrinter.getInstance().printImage(image);
	}
}
