/*
 * Groups a choice, a colour property and a fallback choice into one immutable holder. It cannot be
 * read or updated through the ValueHolder methods, so callers use the three getters instead.
 */
package indicators;

public class ChoiceColorValue implements ValueHolder {
        private final ChoiceValue choice;
        private final ColorProperty color;
        private final ChoiceValue fallback;
        
        public ChoiceColorValue(ChoiceValue choice, ColorProperty color, ChoiceValue fallback) {
                this.choice = choice;
                this.color = color;
                this.fallback = fallback;
        }
        
        /**
         * Always throws, so generic code that updates values through setValue cannot be used on
         * this type.
         */
        public ValueHolder setValue(Object value) {
                throw new UnsupportedOperationException();
        }       
        
        public Object getValue() {
                throw new UnsupportedOperationException();
        }
        
        public ChoiceValue getChoice() {
                return this.choice;
        }
        
        public ColorProperty getColor() {
                return this.color;
        }
        
        public ChoiceValue getFallback() {
                return this.fallback;
        }
}
