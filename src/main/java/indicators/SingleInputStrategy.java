/*
 * Runs the base input split, then gives the first series an empty parameter list, so that series
 * gets no inputs of its own.
 */
package indicators;

import java.util.Vector;

public class SingleInputStrategy extends BaseStrategy {
    public SingleInputStrategy(int kind) {
        super(kind);
    }

    @Override
    public void setInputs(Page parameters) {
        super.setInputs(parameters);
        if (this.series != null && this.series.length > 0) {
            Vector params = new Vector();
            this.series[0].setData(params);
        }

    }
}
