/*
 * Holds an array of Input objects. setValue wraps a given Input array in a new holder and returns
 * null for any other argument.
 */
package indicators;

import com.ixrilio.interpreter.common.Input;

public class InputsValue implements ValueHolder {
        private Input[] inputs;
        
        public InputsValue(Input[] inputs) {
                this.inputs = inputs;
        }
        
        public ValueHolder setValue(Object value) {
                if(value instanceof Input[]) {
                        return new InputsValue((Input[])value);
                } else {
                        return null;
                }
        }
        
        public Object getValue() {
                return inputs;
        }
}
