/*
 * Section read as two four-byte ints, start then end. Bundle gives it two slots in its section
 * list.
 */
package indicators;

import java.io.DataInputStream;
import java.io.IOException;

public class RangeSection extends Section {
        private int start;
        private int end;

        public RangeSection() {
        }
        
        public void readFrom(DataInputStream input) throws IOException {
                start = input.readInt();
                end = input.readInt();
        }
}
