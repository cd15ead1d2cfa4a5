/*
 * Reads one table from a stream: four shorts (kind, index, flags and a block count), then that
 * many DataBlocks, each reading its own tag, length and bytes. Only the index is exposed, as the
 * ShortValued value.
 */
package indicators;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ItemTable implements Deserializable, ShortValued {
        private short kind;
        private short index;
        private short flags;
        private short count;
        private Vector blocks;
        
        public ItemTable() {
        }
        
        public void readFrom(DataInputStream input) throws IOException {
                Object obj = null;
                kind = input.readShort();
                index = input.readShort();
                flags = input.readShort();
                count = input.readShort();
                blocks = new Vector();
                // A zero or negative count leaves the block list empty.
                for(short i = 0; i < count; i++) {
                        Deserializable block = new DataBlock();
                        block.readFrom(input);
                        blocks.addElement(block);
                }
        }
        
        public short getValue() {
                return index;
        }
}
