/*
 * Adds no methods; it only gives ChartListener a name within this package.
 */
package indicators;

import com.ixrilio.bean.listeners.ChartListener;

public interface ChartEventListener extends ChartListener {
}
