/*
 * Orders Long message keys case-insensitively by the text that the owning builder's string table
 * returns for each key.
 */
package indicators;

import java.util.Comparator;

class LabelComparator implements Comparator {
   final ToolbarBuilder owner;

   LabelComparator(ToolbarBuilder toolbarBuilder) {
      this.owner = toolbarBuilder;
   }

   public int compare(Object object, Object object1) {
      return this.owner.stringTable.getText((Long)object).toUpperCase().compareTo(this.owner.stringTable.getText((Long)object1).toUpperCase());
   }
}
