/*
 * Reads two signed shorts, a key and then an index, and exposes the index as its ShortValued
 * value.
 */
package indicators;

import java.io.DataInputStream;
import java.io.IOException;

public class PairRecord extends Section implements ShortValued {

    private short key;
    private short index;

    public PairRecord() {
        // Empty
    }

    public void readFrom(DataInputStream input) throws IOException {
        key = input.readShort();
        index = input.readShort();
    }

    public short getValue() {
        return index;
    }

}
