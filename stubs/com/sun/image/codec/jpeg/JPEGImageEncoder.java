/*
 * Stand-in for the old JDK JPEG codec (com.sun.image.codec.jpeg.JPEGImageEncoder), which is gone
 * from the JDK: the encoder JPEGCodec hands out.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {

    /**
     * Only this method is here; the old JDK interface also had encode parameter and Raster
     * methods.
     */
    void encode(BufferedImage image) throws IOException;
}
