/*
 * Immutable colour value whose setValue builds a new instance from a Color or from text, keeping
 * the alpha flag of the original.
 */
package indicators;

import java.awt.Color;

public class ColorProperty implements ValueHolder {
        private Color color;
        private boolean hasAlpha;
        
        public ColorProperty(Color color) {
                this(color, false);
        }
        
        public ColorProperty(Color color, boolean hasAlpha) {
                this.color = color;
                this.hasAlpha = hasAlpha;
        }
        
        /**
         * Text is first read as a number by Color.decode, e.g. "#FF0000" gives red; if that fails
         * it is taken as the name of a system property holding a colour, and if none is found
         * black is used. Decoded colours are opaque.
         */
        public ValueHolder setValue(Object value) {
                if(value instanceof Color) return new ColorProperty((Color)value, hasAlpha);
                Color tryColor;
                try {
                        tryColor = Color.decode(value.toString());
                } catch(NumberFormatException e) {
                        tryColor = Color.getColor(value.toString());
                }
                return new ColorProperty(tryColor != null ? tryColor : Color.black, hasAlpha);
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
