/*
 * Contract for objects that fill their fields from a binary DataInputStream.
 */
package indicators;

import java.io.DataInputStream;
import java.io.IOException;

public interface Deserializable {

    void readFrom(DataInputStream input) throws IOException;

}
