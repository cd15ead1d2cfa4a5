/*
 * Holds one Integer. setValue takes comma-separated text and keeps its second field as the new
 * value; for example, "7,42" gives 42.
 */
package indicators;

public class CsvIntValue implements ValueHolder {
        private Integer value;
        
        public CsvIntValue(int value) {
                this.value = new Integer(value);
        }
        
        public Object getValue() {
                return value;
        }
        
        public ValueHolder setValue(Object value) {
                if(!(value instanceof String)) return null;
                String str = value.toString();
                String[] spl = str.split(",");
                // Text with no comma, or whose second field is not a number, throws here instead
                // of returning null.
                return new CsvIntValue(Integer.parseInt(spl[1]));
        }
}
