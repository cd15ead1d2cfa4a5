/*
 * Declares a store of custom indicators. Each indicator is fetched by index and is added, removed
 * or updated by passing the object itself, while int codes address separate visible, selected and
 * enabled state. getSelectedIndices reports the current selection as an array, and getName names
 * the store.
 */
package indicators;

import com.ixrilio.interpreter.iomanager.source.CustomIndicator;

public interface IndicatorStore {
	public abstract boolean isVisible(int cmd);

	public abstract boolean isSelected(int keyCode);

	public abstract void setSelected(int keyCode);

	public abstract boolean isEnabled(int keyCode);

	public abstract void setEnabled(int keyCode);

	public abstract int[] getSelectedIndices();

	public abstract String getName();

	public abstract CustomIndicator getIndicator(int index);

	public abstract void addIndicator(CustomIndicator indicator);

	public abstract void removeIndicator(CustomIndicator indicator);

	public abstract void updateIndicator(CustomIndicator indicator);
}
