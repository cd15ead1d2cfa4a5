/*
 * Bounded whole number entered as text: setValue returns a new IntRange with the same bounds for a
 * decimal string within them, or null otherwise, leaving this one unchanged.
 */
package indicators;

public class IntRange implements ValueHolder {
        private int value;
        private int min;
        private int max;
        private int state;
        
        public Object getValue() {
                return new Integer(value);
        }
        
        public ValueHolder setValue(Object obj) {
                if(!(obj instanceof String)) return null;
                int num;
                try {
                        // Accepts an optional sign but no spaces, so "-3" parses and " 3" returns
                        // null.
                        num = Integer.parseInt((String)obj, 10);
                } catch (NumberFormatException e) {
                        return null;
                }
                // Bounds are inclusive: with bounds 1 and 10, "10" is accepted and "11" returns
                // null.
                if(num >= min && num <= max) {
                        return new IntRange(num, min, max);
                } else {
                        return null;
                }
        }
        
        public String toString() {
                return value + "";
        }
        
        public IntRange(int value, int min, int max) {
                this.value = value;
                this.min = min;
                this.max = max;
                state = 0;
        }
        
        /**
         * Compares the value only; the bounds are ignored.
         */
        public boolean equals(Object obj) {
                if(obj instanceof IntRange) {
                        return value == ((IntRange)obj).value;
                } else {
                        return false;
                }
        }
}
