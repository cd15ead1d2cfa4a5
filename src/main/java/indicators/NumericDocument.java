/*
 * Plain text document that accepts only inserts made entirely of digits, a lone locale decimal
 * separator or a lone minus sign; it beeps and drops anything else.
 */
package indicators;

import java.awt.Toolkit;
import java.text.DecimalFormatSymbols;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class NumericDocument extends PlainDocument {
    /**
     * Limit on the number of digits after the separator; 0 turns the limit off.
     */
    protected int maxDigits=0;
    protected boolean allowNegative=false;

    private static final char DECIMAL_SEPARATOR=((new DecimalFormatSymbols()).getDecimalSeparator());// decimal separator can differ according with the specified locale
    private static final String DECIMAL_SEPARATOR_STRING=""+DECIMAL_SEPARATOR;

    public NumericDocument() {
        }

    @Override
    public void insertString(int off,String str,AttributeSet a) throws BadLocationException {
        if (str!=null) {
            // The check applies to the whole inserted string, so a pasted mix such as digits plus
            // a separator is refused as one piece; a null string is ignored without a beep.
            if (isDigits(str) || str.equals(DECIMAL_SEPARATOR_STRING) || str.equals("-")) {
                if (str.equals(DECIMAL_SEPARATOR_STRING) && super.getText(0,super.getLength()).indexOf(DECIMAL_SEPARATOR)!=-1) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                    }

                // Caps the fractional digits: with maxDigits 2, the text 3.1 (length 3, separator
                // at 1, 3-1=2) still takes a digit after the separator, while 3.12 (4-1=3) refuses
                // one.
                if (isDigits(str) && super.getText(0,super.getLength()).indexOf(DECIMAL_SEPARATOR_STRING)!=-1 && off>super.getText(0,super.getLength()).indexOf(DECIMAL_SEPARATOR_STRING) && super.getLength()-super.getText(0,super.getLength()).indexOf(DECIMAL_SEPARATOR_STRING)>maxDigits && maxDigits>0) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                    }

                // A minus is accepted only at offset 0, and only when allowNegative is set; it
                // defaults to false.
                if (str.equals("-") && (off!=0 || !allowNegative)) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                    }

                super.insertString(off,str,a);
                }
            else
                Toolkit.getDefaultToolkit().beep();
            }
        }

    private boolean isDigits(String string) {
        char c;

        for (int i=0;i<string.length();i++) {
            c=string.charAt(i);

            if (c<'0' || c>'9')
                return false;
            }

        return true;
        }
    }
