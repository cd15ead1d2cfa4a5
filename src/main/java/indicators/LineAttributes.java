/*
 * Builds four vectors once, when the class loads: labels and Integer options for four plot styles
 * and for ten widths. Index i of a label vector matches index i of its option vector.
 */
package indicators;

import java.util.Vector;

/**
 * The choices of a custom indicator's plot: its style (0 a line, 1 a histogram, 2 dots, 3
 * crosses) and its width (1 to 10, the widths LineStyle has). Only the chosen index is read
 * back; the labels are the choices' numbers.
 */
public final class LineAttributes {

    public static final Vector STYLE_LABELS = new Vector();
    public static final Vector STYLE_OPTIONS = new Vector();
    public static final Vector WIDTH_LABELS = new Vector();
    public static final Vector WIDTH_OPTIONS = new Vector();

    static {
        // Style labels run from 1 to 4 while their options run from 0 to 3, so label "1" maps to
        // option 0.
        for (int i = 0; i < 4; i++) {
            STYLE_LABELS.addElement(String.valueOf(i + 1));
            STYLE_OPTIONS.addElement(new Integer(i));
        }
        // Widths use the same number for label and option, from 1 through 10.
        for (int i = 1; i <= 10; i++) {
            WIDTH_LABELS.addElement(String.valueOf(i));
            WIDTH_OPTIONS.addElement(new Integer(i));
        }
    }

    private LineAttributes() {
    }
}
