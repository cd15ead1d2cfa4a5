package indicators;

import com.ixrilio.interpreter.iomanager.source.CustomIndicator;

public interface IndicatorStore {
	public abstract boolean isVisible(int paramInt);

	public abstract boolean isSelected(int paramInt);

	public abstract void setSelected(int paramInt);

	public abstract boolean isEnabled(int paramInt);

	public abstract void setEnabled(int paramInt);

	public abstract int[] getSelectedIndices();

	public abstract String getName();

	public abstract CustomIndicator getIndicator(int paramInt);

	public abstract void addIndicator(CustomIndicator paramCustomIndicator);

	public abstract void removeIndicator(CustomIndicator paramCustomIndicator);

	public abstract void updateIndicator(CustomIndicator paramCustomIndicator);
}
