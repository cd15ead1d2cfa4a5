/*
 * Holds a selection from parallel lists of display labels and values, identified by one index into
 * both lists. setValue makes a new selection that shares the same lists. toString reads the label
 * at the current index and getValue reads the value there.
 */
package indicators;

import java.util.Vector;

public class ChoiceValue implements ValueHolder {
        protected int index;
        protected Vector choices;
        protected Vector labels;
        /**
         * The public constructor sets this to 2; the protected one leaves it at 0.
         */
        private int mode;
        
        protected ChoiceValue() {
        }
        
        public ChoiceValue(Vector labels, Vector choices, int index) {
                this.choices = choices;
                this.labels = labels;
                this.index = index;
                mode = 2;
        }
        
        public Object getValue() {
                return choices.elementAt(index);
        }
        
        public int getIndex() {
                return index;
        }
        
        /**
         * Changes this instance in place, and the argument must be an Integer.
         */
        public void setIndex(Object value) {
                index = ((Integer)value).intValue();
        }

        /**
         * Matches a label first, then falls back to a numeric index in 0..size-1. With labels [a,
         * b, c], "b" gives 1 and "2" gives 2, while "5" or "x" give null.
         */
        public ValueHolder setValue(Object value) {
                if(!(value instanceof String)) return null;
                int choiceIndex = labels.indexOf(value);
                if(choiceIndex < 0) {
                        try {
                                int num = Integer.parseInt((String)value);
                                if(num < 0 || num >= labels.size()) {
                                        return null;
                                }
                                choiceIndex = num;
                        } catch (NumberFormatException e) {
                                return null;
                        }
                }
                return new ChoiceValue(labels, choices, choiceIndex);
        }
        
        public String toString() {
                return (String)labels.elementAt(index);
        }
        
        public Vector getLabels() {
                return labels;
        }
        
        /**
         * Compares indexes only, so selections over different lists are equal whenever their
         * indexes match.
         */
        public boolean equals(Object obj) {
                if(obj instanceof ChoiceValue) {
                        return index == ((ChoiceValue)obj).index;
                } else {
                        return false;
                }
        }
}
