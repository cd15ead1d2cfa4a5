/*
 * Wraps a Boolean as a ValueHolder. of hands out two shared instances, and setValue builds fresh
 * ones from text. toString picks one of two fixed strings by the held value and passes it through
 * unscramble.
 */
package indicators;

public class BooleanValue implements ValueHolder {
        private Boolean value;
        /**
         * These constants are public, shared and not final, so setValue2 on either one changes it
         * for every caller that holds it.
         */
        public static BooleanValue TRUE = new BooleanValue(Boolean.TRUE);
        public static BooleanValue FALSE = new BooleanValue(Boolean.FALSE);
        
        private BooleanValue(Boolean value) {
                this.value = value;
        }
        
        /**
         * Changes this instance in place, but only for a Boolean argument; any other argument,
         * including null, is ignored.
         */
        public void setValue2(Object value) {
                if(Boolean.TRUE.equals(value) || Boolean.FALSE.equals(value)) this.value = (Boolean)value;
        }
        
        /**
         * Returns a new instance rather than a shared constant. Boolean.valueOf gives true only
         * for "true" in any letter case, so "yes" gives false.
         */
        public ValueHolder setValue(Object value) {
                if(!(value instanceof String)) return null;
                return new BooleanValue(Boolean.valueOf((String)value));
        }
        
        public Object getValue() {
                return value;
        }
        
        public boolean booleanValue() {
                return value.booleanValue();
        }
        
        public String toString() {
                if(value.booleanValue()) {
                        return unscramble("");
                } else {
                        return unscramble("");
                }
        }
        
        public static BooleanValue of(boolean flag) {
                if(flag) {
                        return TRUE;
                } else {
                        return FALSE;
                }
        }
        
        /**
         * XORs each char with a key char chosen by its position modulo 5, so applying it twice
         * returns the input.
         */
        private static String unscramble(String input) {
                char[] cipherText = input.toCharArray();
                int length = cipherText.length;
                for(int i = 0; i < length; i++) {
                        cipherText[i] = (char)(cipherText[i] ^ ((i % 5 == 0) ? '\t' : (i % 5 == 1) ? '\020' : (i % 5 == 2) ? 'd' : (i % 5 == 3) ? '=' : 'v'));
                }
                return new String(cipherText);
        }
}
