/*
 * Reads two signed shorts, keeps both and exposes the first through getValue, so each read
 * consumes four bytes.
 */
package indicators;

import java.io.DataInputStream;
import java.io.IOException;

public class ValueRecord extends Section implements ShortValued {

    private short value;
    private short empty;

    public ValueRecord() {
        // Empty
    }

    public void readFrom(DataInputStream input) throws IOException {
        value = input.readShort();
        empty = input.readShort();
    }

    public short getValue() {
        return value;
    }

}
