/*
 * Runs the base input split first, then sends page items from key 13 up to the first missing key
 * to the first series itself, rather than to its overlay child.
 */
package indicators;

import java.util.Vector;

public class ExtendedInputStrategy extends BaseStrategy {
    public ExtendedInputStrategy(int kind) {
        super(kind);
    }

    @Override
    public void setInputs(Page parameters) {
        super.setInputs(parameters);
        if (this.series != null && this.series.length > 0) {
            // Items from index 13 on go to the first series.
            int index = 13;
            Vector params = new Vector();

            ParamDescriptor param;
            while((param = parameters.getItem(new Integer(index++))) != null) {
                params.add(param);
            }

            this.series[0].setData(params);
        }

    }
}
