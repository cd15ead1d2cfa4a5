/*
 * Stand-in for the old JDK JPEG codec (com.sun.image.codec.jpeg.JPEGCodec), which is gone from
 * the JDK. It hands on to javax.imageio, so a JPEG file really is written.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGCodec {

    public static JPEGImageEncoder createJPEGEncoder(final OutputStream out) {
        return new JPEGImageEncoder() {
            public void encode(BufferedImage image) throws IOException {
                // Writes with the ImageIO defaults; unlike the old codec, no encode parameters can
                // be set.
                if (!ImageIO.write(image, "jpg", out)) {
                    throw new IOException("no JPEG writer for this image");
                }
            }
        };
    }
}
