package indicators;

import java.awt.Color;

public class ColorValue implements ValueHolder {
        private Color color;
        private boolean hasAlpha;
        
        public ColorValue(Color color) {
                this(color, false);
        }
        
        public ColorValue(Color color, boolean hasAlpha) {
                this.color = color;
                this.hasAlpha = hasAlpha;
        }
        
        public ValueHolder setValue(Object value) {
                if(value instanceof Color) return new ColorValue((Color)value);
                Color tryColor = Color.getColor(value.toString());
                return new ColorValue(tryColor != null ? tryColor : Color.black);
        }
        
        public Object getValue() {
                return color;
        }
        
        public Color getColor() {
                return color;
        }
        
        public boolean hasAlpha() {
                return hasAlpha;
        }
}
