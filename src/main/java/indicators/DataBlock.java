/*
 * Reads one tagged block from a stream: a two-byte tag, a four-byte length and exactly that many
 * raw bytes. The tag is exposed as the ShortValued value and the bytes through getData.
 */
package indicators;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class DataBlock implements Deserializable, ShortValued {
        protected short tag;
        protected int length;
        private byte[] data;
        
        public DataBlock() {
        }
        
        public void readFrom(DataInputStream input) throws IOException {
                tag = input.readShort();
                length = input.readInt();
                // A negative length is rejected before any buffer is allocated.
                if(length < 0) {
                        throw new IOException("Invalid block length: " + length);
                }
                data = readBytes(input, length);
        }
        
        /**
         * Copies in chunks of at most 8192 bytes and caps the output buffer's starting size at
         * that, so a huge declared length is not allocated up front. A length of 10000 needs at
         * least two reads, for example 8192 and then 1808. If the stream ends early, EOFException
         * is thrown.
         */
        private static byte[] readBytes(DataInputStream input, int count) throws IOException {
                byte[] buffer = new byte[8192];
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(count, buffer.length));
                int remaining = count;
                while(remaining > 0) {
                        int n = input.read(buffer, 0, Math.min(buffer.length, remaining));
                        if(n < 0) {
                                throw new EOFException();
                        }
                        out.write(buffer, 0, n);
                        remaining -= n;
                }
                return out.toByteArray();
        }
        
        public short getValue() {
                return tag;
        }
        
        public byte[] getData() {
                return data;
        }
}
