/*
 * Holds one indicator setting as three value holders: the committed current value, an optional
 * pending value and the initial default. Edits are staged through parseAndSet or setPending;
 * commitPending then moves pending into current, or discardPending drops it. getActive lets a
 * staged value win only while the descriptor is overridden. The static helpers read typed values
 * out of a Vector of descriptors by index, as configure does in SimpleMovingAverage.
 */
package indicators;

import java.awt.Color;
import java.util.Vector;

public class ParamDescriptor implements Cloneable {
        private ValueHolder current;
        private ValueHolder pending;
        private ValueHolder initial;
        private String key;
        private boolean dirty = false;
        private boolean resettable;
        private boolean overridden;
        
        /**
         * The active holder at index must contain an Integer, otherwise a ClassCastException is
         * thrown. An out-of-range index throws from Vector.get.
         */
        public final static int getInt(Vector parms, int index) {
                return ((Integer)((ParamDescriptor)parms.get(index)).getActive().getValue()).intValue();
        }
        
        /**
         * Removing shifts later entries down, so repeated removeInt(parms, 0) calls read
         * successive settings in order.
         */
        public final static int removeInt(Vector parms, int index) {
                return ((Integer)((ParamDescriptor)parms.remove(index)).getActive().getValue()).intValue();
        }
        
        public final static double getDouble(Vector parms, int index) {
                return ((Double)((ParamDescriptor)parms.get(index)).getActive().getValue()).doubleValue();
        }
        
        public final static double removeDouble(Vector parms, int index) {
                return ((Double)((ParamDescriptor)parms.remove(index)).getActive().getValue()).doubleValue();        
        }
        
        public final static long getLong(Vector parms, int index) {
                return ((Long)((ParamDescriptor)parms.get(index)).getActive().getValue()).longValue();
        }
        
        /**
         * Here the active holder itself must be a ColorProperty, and its colour is read directly
         * rather than through getValue.
         */
        public final static Color getColor(Vector parms, int index) {
                return ((ColorProperty)((ParamDescriptor)parms.get(index)).getActive()).getColor();
        }
        
        public final static Color removeColor(Vector parms, int index) {
                return ((ColorProperty)((ParamDescriptor)parms.remove(index)).getActive()).getColor();
        }
        
        public final static boolean getBoolean(Vector parms, int index) {
                return ((Boolean)((ParamDescriptor)parms.get(index)).getActive().getValue()).booleanValue();
        }
        
        /**
         * The same holder serves as both the default and the current value, and the descriptor is
         * resettable.
         */
        public ParamDescriptor(String key, ValueHolder value) {
                this(key, value, value);
        }
        
        public ParamDescriptor(String key, ValueHolder value, boolean canReset) {
                this(key, value, value, canReset);
        }
        
        public ParamDescriptor(String key, ValueHolder defaultValue, ValueHolder value) {
                this(key, defaultValue, value, true);
        }
        
        public ParamDescriptor(String key, ValueHolder defaultValue, ValueHolder value, boolean canReset) {
                this.current = value;
                this.initial = defaultValue;
                this.key = key;
                this.pending = null;
                this.resettable = canReset;
                this.overridden = false;
        }
        
        /**
         * When true, getActive prefers a staged pending value over the committed one.
         */
        public void setOverridden(boolean canOverride) {
                this.overridden = canOverride;
        }
        
        public void setCurrent(ValueHolder value) {
                this.current = value;
        }
        
        public ValueHolder getActive() {
                // Example: with pending set but overridden false, this still returns current until
                // commitPending runs.
                return overridden && pending != null ? pending : current;
        }
        
        /**
         * A non-resettable descriptor keeps both current and any staged pending value untouched.
         */
        public void restoreDefault() {
                if(resettable) {
                        pending = initial;
                        commitPending();
                }
        }
        
        public void parseAndSet(Object value) {
                // A non-null holder returned from current.setValue is staged as pending and marks
                // the descriptor dirty. current itself stays committed until commitPending runs.
                ValueHolder holder = current.setValue(value);
                if(holder != null) {
                        dirty = true;
                        pending = holder;
                } else {
                        // A null result means the input was rejected, and the exception message
                        // ends with the rejected value.
                        throw new ParameterException(unscramble("") + value);
                }
        }
        
        public void setPending(ValueHolder value) {
                pending = value;
        }
        
        public ValueHolder getPendingOrCurrent() {
                return pending == null ? current : pending;
        }
        
        /**
         * Returns true only when a staged value replaced current.
         */
        public boolean commitPending() {
                if(pending != null) {
                        current = pending;
                        pending = null;
                        return true;
                } else {
                        pending = null;
                        return false;
                }
        }
        
        public void discardPending() {
                pending = null;
        }
        
        /**
         * Shows the staged value if there is one, so the text reflects uncommitted edits.
         */
        public String toText() {
                return getPendingOrCurrent().toString();
        }
        
        public String getKey() {
                return key;
        }
        
        /**
         * Reading the committed text clears the dirty flag that parseAndSet sets.
         */
        protected String getCurrentText() {
                dirty = false;
                return current.toString();
        }
        
        protected void markClean() {
                dirty = false;
        }
        
        /**
         * Unlike restoreDefault, this always commits. A non-resettable descriptor therefore still
         * commits whatever was staged before the call.
         */
        public void resetToDefault() {
                if(resettable) {
                        pending = initial;
                }
                commitPending();
        }
        
        /**
         * After this, toText and parseAndSet dereference null and throw NullPointerException.
         */
        public void clear() {
                current = null;
                pending = null;
                initial = null;
        }
        
        /**
         * XORs each character with one of five fixed characters, chosen by index modulo 5, so the
         * same call reverses itself.
         */
        private static String unscramble(String input) {
                char[] cipherText = input.toCharArray();
                int length = cipherText.length;
                for(int i = 0; i < length; i++) {
                        cipherText[i] = (char)(cipherText[i] ^ ((i % 5 == 0) ? '6' : (i % 5 == 1) ? 'J' : (i % 5 == 2) ? 'w' : (i % 5 == 3) ? 'l' : 'A'));
                }
                return new String(cipherText);
        }
}
