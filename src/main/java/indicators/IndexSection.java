/*
 * Section read as a single short index, exposed both as the ShortValued value and, in decimal, by
 * toString.
 */
package indicators;

import java.io.DataInputStream;
import java.io.IOException;

public class IndexSection extends Section implements ShortValued {
        private short index;
        
        public void readFrom(DataInputStream input) throws IOException {
                index = input.readShort();
        }
        
        public short getValue() {
                return index;
        }
        
        public String toString() {
                return String.valueOf(index);
        }
}
