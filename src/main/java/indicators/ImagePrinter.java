/*
 * Prints one image on one page, scaled to fit. printImage stores the image in a field, shows the
 * print dialog and, if the user confirms, runs the job, which calls print to draw that field. The
 * single shared instance's printImage is synchronized, so a second call waits instead of replacing
 * the image mid-job.
 */
package indicators;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

public class ImagePrinter implements Printable {
	private static ImagePrinter instance = null;
	private Image image;

	private ImagePrinter() {
		super();
	}

	public static synchronized ImagePrinter getInstance() {
		if (instance == null) {
			instance = new ImagePrinter();
		}
		return instance;
	}

	/**
	 * Only page 0 exists. The smaller ratio keeps the aspect: an 800x600 image in a 468x648 area
	 * scales by min(0.585, 1.08) = 0.585 to 468x351, at the area's top-left.
	 */
	public int print(Graphics g, PageFormat f, int pageIndex) {
		if (pageIndex > 0) {
			return Printable.NO_SUCH_PAGE;
		} else {
			final int iw = image.getWidth(null);
			final int ih = image.getHeight(null);
			final double pw = f.getImageableWidth();
			final double ph = f.getImageableHeight();
			double scaleFactor = pw / iw;

			double tempFactor = ph / ih;
			if (tempFactor < scaleFactor) {
				scaleFactor = tempFactor;
			}

			g.drawImage(image,
					(int) f.getImageableX(),
					(int) f.getImageableY(),
					(int) (image.getWidth(null) * scaleFactor),
					(int) (image.getHeight(null) * scaleFactor),
					null);
			return Printable.PAGE_EXISTS;
		}
	}
	public synchronized void printImage(final Image image) {
		this.setImage(image);
		final PrinterJob pjb = PrinterJob.getPrinterJob();
		pjb.setPrintable(this);
		if (pjb.printDialog()) {
			try {
				pjb.print();
			} catch (PrinterException pe) {
				pe.printStackTrace();
			}
		}
	}

	private void setImage(final Image image) {
		this.image = image;
	}
}
