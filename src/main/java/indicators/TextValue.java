/*
 * Holds one string. setValue returns a new holder for non-empty text, and null for an empty string
 * or any non-String argument.
 */
package indicators;

public class TextValue implements ValueHolder {
        private String text;
        
        public TextValue(String text) {
                this.text = text;
        }
        
        public ValueHolder setValue(Object value) {
                if(!(value instanceof String)) return null;
                String input = (String)value;
                return (input == null || input.length() == 0) ? 
                        null : 
                        new TextValue(input);
        }
        
        public Object getValue() {
                return text;
        }
        
        public String toString() {
                return text;
        }
}
