/*
 * Reads a header of four signed shorts followed by DataBlock entries, then finds blocks by their
 * value. The fourth header short gives the block count, and getValue reports the second.
 */
package indicators;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class RecordTable implements Deserializable, ShortValued {

    private short type;
    private short value;
    private short fillIndex;
    private short fillIndex2;

    private Vector blocks;
    private Vector records;

    public RecordTable(Vector records) {
        this.records = records;
    }

    public void readFrom(DataInputStream input) throws IOException {
        DataBlock block = null;

        type = input.readShort();
        value = input.readShort();
        fillIndex = input.readShort();
        fillIndex2 = input.readShort();

        // A fresh list is made on each read, so blocks from an earlier read are dropped. A zero or
        // negative count leaves it empty.
        blocks = new Vector();

        // The fourth header value holds the number of blocks
        for (short i = 0; i < fillIndex2; i++) {
            block = new DataBlock();
            block.readFrom(input);
            blocks.addElement(block);
        }
    }

    public short getValue() {
        return value;
    }

    /**
     * Scans in read order and returns the first block whose getValue equals the argument, or null
     * if none does. readFrom must run first, since blocks is only created there.
     */
    public DataBlock findRecord(short value) {
        DataBlock result = null;

        for (int i = 0; i < blocks.size(); i++) {
            if (((DataBlock)blocks.get(i)).getValue() == value) {
                result = (DataBlock)blocks.get(i);
                break;
            }
        }

        return result;
    }

}
