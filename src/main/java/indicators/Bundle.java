/*
 * Parses a binary container from a stream in one fixed order: a header, a run of typed sections, a
 * table of shorts, item tables, record tables that keep a reference to the section list, and data
 * blocks. getPayload then takes the section at pageIndex, looks up a record by its value in the
 * first record table and returns that record's bytes. readFrom must therefore run first.
 */
package indicators;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Bundle implements Deserializable {
        private int version;
        private short flags; //unused
        private short headerSize; //unused
        private short sectionCount;
        private Vector sections;
        private short extraCount; //unused
        private short pageIndex;
        private short width; //unused
        private short tableLength;
        private short[] table;
        private short entryCount;
        private Vector entries;
        private short itemCount;
        private Vector items;
        private short blockCount;
        private Vector blocks;
        
        public Bundle() {
        }
        
        /**
         * Every count is a signed big-endian short, and a negative count reads nothing. The stream
         * is closed at the end, so the caller cannot read past the bundle.
         */
        public void readFrom(DataInputStream input) throws IOException {
                Object obj = null;
                version = input.readInt();
                flags = input.readShort();
                headerSize = input.readShort();
                sectionCount = input.readShort();
                sections = new Vector();
                short i = 0;
                // The loop fills sectionCount - 1 slots. For example, sectionCount 4 with a
                // SpanSection first gives [span, null, next], which is three slots.
                while(i < sectionCount - 1) {
                        // The byte read here picks the section type, and the object the factory
                        // returns then reads its own fields.
                        Deserializable section = PanelFactory.create(input.readByte());
                        section.readFrom(input);
                        sections.addElement(section);
                        // two-slot sections occupy an extra, empty entry
                        if(section instanceof SpanSection || section instanceof RangeSection) {
                                sections.addElement(null);
                                i++;
                        }
                        i++;
                }
                extraCount = input.readShort();
                pageIndex = input.readShort();
                width = input.readShort();
                tableLength = input.readShort();
                table = new short[(int)tableLength];
                for(i = 0; i < tableLength; i++) {
                        table[(int)i] = input.readShort();
                }
                entryCount = input.readShort();
                entries = new Vector();
                for(i = 0; i < entryCount; i++) {
                        Deserializable entry = new ItemTable();
                        entry.readFrom(input);
                        entries.addElement(entry);
                }
                itemCount = input.readShort();
                items = new Vector();
                for(i = 0; i < itemCount; i++) {
                        // Each record table gets the finished section list, which is why sections
                        // must be read before items.
                        Deserializable it = new RecordTable(sections);
                        it.readFrom(input);
                        items.addElement(it);
                }
                blockCount = input.readShort();
                blocks = new Vector();
                for(i = 0; i < blockCount; i++) {
                        Deserializable block = new DataBlock();
                        block.readFrom(input);
                        blocks.addElement(block);
                }
                input.close();
        }
        
        public byte[] getPayload() {
                // pageIndex is 1-based into the slot list. The slot must hold a ShortValued
                // section rather than a null placeholder, and items must not be empty.
                ShortValued valued = (ShortValued)sections.elementAt(pageIndex - 1);
                return ((RecordTable)items.get(0)).findRecord(valued.getValue()).getData();
        }
}
