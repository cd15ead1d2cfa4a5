/*
 * Bounded number entered as text: setValue parses a string with the default locale's NumberFormat
 * and returns a new DoubleRange with the same bounds, or null when the text is not a number or
 * lies outside them.
 */
package indicators;

import java.text.NumberFormat;
import java.text.ParseException;

public class DoubleRange implements ValueHolder {
        private NumberFormat format = NumberFormat.getInstance();
        private double value;
        private double min;
        private double max;
        private int state;
        
        public Object getValue() {
                return new Double(value);
        }
        
        public ValueHolder setValue(Object value) {
                if(!(value instanceof String)) return null;
                double num;
                try {
                        // Only a leading number must parse; trailing text is ignored, so "12abc"
                        // gives 12.
                        num = format.parse(value.toString()).doubleValue();
                } catch (ParseException e) {
                        return null;
                }
                // Both bounds are inclusive: with bounds 0 and 5, "5" is accepted and "6" returns
                // null.
                if(num >= min && num <= max) {
                        return new DoubleRange(num, min, max);
                } else {
                        return null;
                }
        }
        
        public String toString() {
                return format.format(value);
        }
        
        public DoubleRange(double value, double min,  double max) {
                this.value = value;
                this.min = min;
                this.max = max;
                state = 1;
        }
        
        /**
         * Only the value is compared; the bounds are ignored.
         */
        public boolean equals(Object obj) {
                if(obj instanceof DoubleRange) {
                        return value == ((DoubleRange)obj).value;
                } else {
                        return false;
                }
        }
}
