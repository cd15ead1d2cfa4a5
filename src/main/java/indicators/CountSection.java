/*
 * Section holding a single count, read from the stream as one four-byte int.
 */
package indicators;

import java.io.DataInputStream;
import java.io.IOException;

public class CountSection extends Section {
        private int count;
        
        public CountSection() {
        }
        
        public void readFrom(DataInputStream input) throws IOException {
                count = input.readInt();        
        }
}
