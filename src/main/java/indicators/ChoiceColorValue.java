package indicators;

public class ChoiceColorValue implements ValueHolder {
        private final ChoiceValue choice;
        private final ColorValue color;
        private final ChoiceValue fallback;
        
        public ChoiceColorValue(ChoiceValue choice, ColorValue color, ChoiceValue fallback) {
                this.choice = choice;
                this.color = color;
                this.fallback = fallback;
        }
        
        public ValueHolder setValue(Object value) {
                throw new UnsupportedOperationException();
        }       
        
        public Object getValue() {
                throw new UnsupportedOperationException();
        }
        
        public ChoiceValue getChoice() {
                return this.choice;
        }
        
        public ColorValue getColor() {
                return this.color;
        }
        
        public ChoiceValue getFallback() {
                return this.fallback;
        }
}
