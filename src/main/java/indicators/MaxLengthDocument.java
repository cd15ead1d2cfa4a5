/*
 * Filters text entry for a Swing field. An insertion is either taken whole or dropped silently,
 * with no partial insert and no error.
 */
package indicators;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that holds at most a given number of hexadecimal digits.
 */
public class MaxLengthDocument extends PlainDocument {

   private int maxLength;

   public MaxLengthDocument(int maxLength) {
      this.maxLength = maxLength;
   }

   @Override
   public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
      // A null string, or one that would push the length past maxLength, is dropped. For example,
      // with maxLength 6 and 5 characters present, a 2-character paste is ignored entirely.
      if (str == null || getLength() + str.length() > maxLength) {
         return;
      }
      for (int i = 0; i < str.length(); i++) {
         // Character.digit with radix 16 returns -1 for anything outside 0-9, a-f and A-F, so one
         // bad character rejects the whole string.
         if (Character.digit(str.charAt(i), 16) < 0) {
            return;
         }
      }
      super.insertString(offset, str, a);
   }
}
