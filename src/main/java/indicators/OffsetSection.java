/*
 * Section holding one offset, read as a single four-byte int.
 */
package indicators;

import java.io.DataInputStream;
import java.io.IOException;

public class OffsetSection extends Section {
        private int offset;
        
        public OffsetSection() {
        }
        
        public void readFrom(DataInputStream input) throws IOException {
                offset = input.readInt();       
        }
}
