/*
 * Reads one signed 16-bit value and returns it as its ShortValued value.
 */
package indicators;

import java.io.DataInputStream;
import java.io.IOException;

public class ShortRecord extends Section implements ShortValued {

    private short value;

    public ShortRecord() {
        // Empty
    }

    public void readFrom(DataInputStream input) throws IOException {
        value = input.readShort();
    }

    public short getValue() {
        return value;
    }

}
