/*
 * Section read as two four-byte ints, start then end. Like RangeSection, it takes two slots in
 * Bundle's section list.
 */
package indicators;

import java.io.DataInputStream;
import java.io.IOException;

public class SpanSection extends Section {
        private int start;
        private int end;
        
        public SpanSection() {
        }
        
        public void readFrom(DataInputStream input) throws IOException {
                start = input.readInt();
                end = input.readInt();
        }
}
