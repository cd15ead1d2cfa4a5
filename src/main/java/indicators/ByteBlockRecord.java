/*
 * Reads one block from a stream: a signed 16-bit count, then that many bytes into a new array.
 */
package indicators;

import java.io.DataInputStream;
import java.io.IOException;

public class ByteBlockRecord extends Section {

    private short length;
    private byte[] bytes;

    public ByteBlockRecord() {
        // Empty
    }

    public void readFrom(DataInputStream input) throws IOException {
        length = input.readShort();
        // A negative count throws NegativeArraySizeException before any byte is read.
        bytes = new byte[length];

        for (short i=0;i<length;i++) {
            bytes[i] = input.readByte();
        }
    }

}
