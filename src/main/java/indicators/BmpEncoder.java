/*
 * Encodes an AWT image as an uncompressed 24-bit BMP file. writeBitmap opens the output stream and
 * writeImage runs the steps in a fixed order. grabPixels must come first, because it sets width,
 * height, imageSize and fileSize, which the two header writers read. The file header, the 40-byte
 * info header and the pixel rows follow. The pixel array and the stream are shared through fields,
 * and exceptions are printed rather than rethrown.
 */
package indicators;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;

public class BmpEncoder {
    private byte[] fileHeader = new byte[14];
    private byte signature[] = new byte[] { 'B', 'M' };
    private int fileSize = 0;
    private int reserved1 = 0;
    private int reserved2 = 0;
    /**
     * Pixel data starts right after the 14-byte file header and the 40-byte info header: 14 + 40 =
     * 54.
     */
    private int dataOffset = 54;

    private byte[] infoHeader = new byte[40];
    private int headerSize = 40;
    private int width = 0;
    private int height = 0;
    private int planes = 1;
    /**
     * One byte each for blue, green and red, with no palette.
     */
    private int bitCount = 24;
    private int compression = 0;
    private int imageSize = 3 * 256 * 256;
    private int xPixelsPerMeter = 0;
    private int yPixelsPerMeter = 0;
    private int colorsUsed = 0;
    private int colorsImportant = 0;

    private int pixels[];
    private FileOutputStream output;

	/**
	 * Failures are only printed, so a caller cannot tell whether the file was written.
	 */
	public void writeBitmap(final File outFile, final Image image, final int xSize, final int ySize){
		try {
			output = new FileOutputStream(outFile);
			writeImage(image, xSize, ySize);
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void writeImage(final Image image, final int xSize, final int ySize) {
		try {
			grabPixels(image, xSize, ySize);
			writeFileHeader();
			writeInfoHeader();
			writePixelRows();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean grabPixels(final Image image, final int xSize, final int ySize) {
		// Because scansize is xSize, PixelGrabber stores pixel (x, y) at index y * xSize + x.
		pixels = new int[xSize * ySize];
		final PixelGrabber pixelGrabber = new PixelGrabber(
			image,
			0, 0,
			xSize, ySize,
			pixels, 0, xSize);

		try {
			// Blocks until the image has delivered the requested pixels.
			pixelGrabber.grabPixels();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			return false;
		}
		// Each row of xSize*3 bytes is padded to a multiple of four. For xSize 5 and ySize 2: 30
		// data bytes, 15-byte rows so 1 pad byte per row, giving 32 and a fileSize of 32 + 54 =
		// 86.
		imageSize = xSize * ySize * 3 + (4 - (xSize * 3) % 4) % 4 * ySize;
		fileSize = imageSize + 14 + 40;
		this.width = xSize;
		this.height = ySize;
		return true;
	}

    private void writePixelRows() {
        final int BPP = 3;
        final byte[] pixelsRGB = new byte[BPP];
        final int lastPixel = width * height - 1;
        int nextLine = lastPixel - width;
        int padding = (4 - width * BPP % 4);
        if (padding == 4) {
            padding = 0;
        }
        // With a positive height, BMP rows run bottom-up, so writing starts at the first pixel of
        // the last image row and jumps back a row at each row end. For width 5, height 2: pixels
        // 5..9 are written, then pixel becomes 4 - 5 = -1, is incremented to 0, and pixels 0..4
        // follow.
        int pixel = lastPixel-width+1;
        int pixelColor = 0;
		int rowCount = 1;
		int paddingTotal = 0;

		try {
            for (int i = 0; i <= lastPixel; i++) {
				pixelColor = pixels[pixel];
                // Grabbed RGB ints hold red, green and blue in bits 16-23, 8-15 and 0-7. They are
                // written as blue, green, red and alpha is dropped.
                pixelsRGB[0] = (byte) (pixelColor & 0xFF);
                pixelsRGB[1] = (byte) ((pixelColor >> 8) & 0xFF);
                pixelsRGB[2] = (byte) ((pixelColor >> 16) & 0xFF);
				output.write(pixelsRGB);
				if (rowCount == width) { // add padding
				    paddingTotal = paddingTotal + padding;
					for (int p = 1; p <= padding; p++) {
						output.write(0);
					}
					rowCount=1;
					pixel = nextLine-width;
					nextLine = pixel;
				} else {
					rowCount++;
				}
                pixel++;
            }
            fileSize = fileSize + (paddingTotal - padding);
            imageSize = imageSize + (paddingTotal - padding);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeFileHeader() {
        try {
            output.write(signature);
            output.write(intToBytes(fileSize));
            output.write(shortToBytes(reserved1));
            output.write(shortToBytes(reserved2));
            output.write(intToBytes(dataOffset));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeInfoHeader() {
        try {
            output.write(intToBytes(headerSize));
            output.write(intToBytes(width));
            output.write(intToBytes(height));
            output.write(shortToBytes(planes));
            output.write(shortToBytes(bitCount));
            output.write(intToBytes(compression));
            output.write(intToBytes(imageSize));
            output.write(intToBytes(xPixelsPerMeter));
            output.write(intToBytes(yPixelsPerMeter));
            output.write(intToBytes(colorsUsed));
            output.write(intToBytes(colorsImportant));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Little-endian, as BMP requires: 300 (0x012C) becomes 0x2C, 0x01.
     */
    private byte[] shortToBytes(final int number) {
        byte[] returnValue = new byte[2];
        returnValue[0] = (byte) (number & 0xFF);
        returnValue[1] = (byte) ((number >> 8) & 0xFF);
        return returnValue;
    }

    /**
     * Four bytes, lowest first: 54 becomes 0x36, 0, 0, 0.
     */
    private byte[] intToBytes(final int number) {
        byte[] returnValue = new byte[4];
        returnValue[0] = (byte) (number & 0xFF);
        returnValue[1] = (byte) ((number >> 8) & 0xFF);
        returnValue[2] = (byte) ((number >> 16) & 0xFF);
        returnValue[3] = (byte) ((number >> 24) & 0xFF);
        return returnValue;
    }
}
