/*
 * RangeModel calls this after a notifying change, passing the new value and extent in model units.
 */
package indicators;

public interface RangeListener {
	public abstract void onRangeChanged(int valueToPixel, int extentToPixel);
}
