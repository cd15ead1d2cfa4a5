/*
 * Maps a one-byte type code to a new instance of the matching Section subclass, so a reader can
 * choose which section type to build from a tag byte.
 */
package indicators;

public class PanelFactory {
   /**
    * Only the static factory method is used, so no instances are needed.
    */
   private PanelFactory() {
   }

   public static Section create(byte b) {
      Section section = null;
      switch(b) {
         case 1:
            section = new ByteBlockRecord();
            break;
         case 3:
            section = new OffsetSection();
            break;
         case 4:
            section = new CountSection();
            break;
         case 5:
            section = new SpanSection();
            break;
         case 6:
            section = new RangeSection();
            break;
         case 7:
            section = new IndexSection();
            break;
         case 8:
            section = new ShortRecord();
            break;
         case 9:
            section = new IndexPairSection();
            break;
         case 10:
            section = new PairRecord();
            break;
         case 11:
            section = new IndexedSection();
            break;
         case 12:
            section = new ValueRecord();
            break;
         // Code 2 and any code outside 1 to 12 land here and return null, so callers must handle a
         // null section.
         default:
            break;
      }

      return section;
   }
}
