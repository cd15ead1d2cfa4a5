/*
 * Section read as two shorts, a kind followed by an index. The kind is stored but has no getter,
 * and getValue returns the index.
 */
package indicators;

import java.io.DataInputStream;
import java.io.IOException;

public class IndexedSection extends Section implements ShortValued {
        private short kind;
        private short index;
        
        public IndexedSection() {
        }
        
        public void readFrom(DataInputStream input) throws IOException {
                kind = input.readShort();
                index = input.readShort();
        }
        
        public short getValue() {
                return index;
        }
}
