package indicators;

/**
 * Holds an IntPair. setValue returns a new holder for an IntPair argument and null for anything
 * else, including null.
 */
public class DeviceValue implements ValueHolder {
        private IntPair device;
        
        public DeviceValue(IntPair device) {
                this.device = device;
        }
        
        public ValueHolder setValue(Object value) {
                return value instanceof IntPair ? 
                        new DeviceValue((IntPair)value) : 
                        null;
        }
        
        public Object getValue() {
                return device;
        }
}
