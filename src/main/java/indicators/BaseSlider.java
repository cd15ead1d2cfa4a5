/*
 * Abstract Swing slider whose value and extent live in a RangeModel, with an arrow zone trackStart
 * pixels long at each end of the track. valueToPixel and pixelToValue convert linearly between
 * model units and pixels through pixelsPerUnit. hitTest uses these conversions to classify a point
 * as an arrow, the thumb, or the track before or after it. Setters forward to the model and
 * repaint. Subclasses supply setPartHighlighted, and a SliderMouseHandler calls the setters in
 * response to mouse input.
 */
package indicators;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;

public abstract class BaseSlider extends JComponent {
	/**
	 * Stateless identity tokens compared with ==, so only reference equality tells them apart.
	 */
	public static Orientation HORIZONTAL = new Orientation();
	public static Orientation VERTICAL = new Orientation();
	public static SliderPart START_ARROW = new SliderPart();
	public static SliderPart END_ARROW = new SliderPart();
	public static SliderPart START_ARROW_ACTIVE = new SliderPart();
	public static SliderPart END_ARROW_ACTIVE = new SliderPart();
	public static SliderPart THUMB = new SliderPart();
	public static SliderPart BEFORE_THUMB = new SliderPart();
	public static SliderPart AFTER_THUMB = new SliderPart();
	public static SliderPart NO_PART = new SliderPart();

	protected RangeModel model;
	protected int breadth = 20;
	/**
	 * Length of each arrow zone in pixels, copied from breadth when the field initialisers run, so
	 * it starts at 20.
	 */
	protected int trackStart = breadth;
	protected int thumbBreadth = 14;
	protected int minThumbLength = 10;
	protected Orientation orientation;
	protected SliderPart currentPart;
	/**
	 * While this stays 0, pixelToValue returns 0 and valueToPixel returns trackStart for every
	 * value.
	 */
	protected double pixelsPerUnit = 0;
	protected boolean interactive;
	private int unitIncrement = 1;
	private int blockIncrement = 10;
	private SliderMouseHandler mouseHandler;
	protected Color foreground = Color.black;

	protected BaseSlider() {
		this(HORIZONTAL);
	}

	protected BaseSlider(Orientation orientation) {
		this(orientation, 1, 200, 1, 10);
	}

	protected BaseSlider(Orientation orientation, int minimum, int maximum,
			int value, int extent) {
		this.orientation = orientation;
		this.model = new RangeModel(minimum, maximum, value, extent);
	}

	public void addRangeListener(RangeListener xl) {
		model.addRangeListener(xl);
	}

	public int getBlockIncrement() {
		return blockIncrement;
	}

	/**
	 * Across the slider the range is half-open; along it, the far edge is included. Example on a
	 * 300-pixel horizontal slider with trackStart 20: x 10 gives START_ARROW, and x 285 gives
	 * END_ARROW because 285 >= 280. A y of 14 gives NO_PART. The _ACTIVE parts are never returned.
	 */
	public SliderPart hitTest(int x, int y) {
		int along, across, visibleLength;
		if (orientation == HORIZONTAL) {
			along = x;
			across = y;
			visibleLength = getSize().width;
		} else {
			along = y;
			across = x;
			visibleLength = getSize().height;
		}
		if (across < 0 || across >= thumbBreadth || along < 0
				|| along > visibleLength)
			return NO_PART;

		if (along < trackStart)
			return START_ARROW;
		if (along >= visibleLength - trackStart)
			return END_ARROW;

		int valuePixel = valueToPixel(model.getValue());
		int extentPixels = lengthToPixels(model.getExtent());
		// a thumb below the minimum length is widened around its centre
		if (extentPixels < minThumbLength) {
			// Example: a 4-pixel thumb becomes 10 pixels and starts 3 pixels earlier; both thumb
			// ends count as THUMB.
			valuePixel -= (minThumbLength - extentPixels) / 2;
			extentPixels = minThumbLength;
		}

		if (along < valuePixel)
			return BEFORE_THUMB;
		if (along > valuePixel + extentPixels)
			return AFTER_THUMB;
		return THUMB;
	}

	public int getMaximum() {
		return model.getMaximum();
	}

	public int getMinimum() {
		return model.getMinimum();
	}

	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		if (orientation == HORIZONTAL)
			dim.height = thumbBreadth;
		else
			dim.width = thumbBreadth;
		return dim;
	}

	public int getUnitIncrement() {
		return unitIncrement;
	}

	public int getValue() {
		return model.getValue();
	}

	public int getExtent() {
		return model.getExtent();
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public boolean isInteractive() {
		return interactive;
	}

	/**
	 * Rounded inverse of valueToPixel. Example with pixelsPerUnit 2, trackStart 20 and minimum 1:
	 * pixel 60 gives round(40 / 2) + 1 = 21, and valueToPixel(21) gives back 60.
	 */
	public int pixelToValue(int pixelValue) {
		if (pixelsPerUnit == 0)
			return 0;
		return (int) Math.round((pixelValue - trackStart) / pixelsPerUnit)
				+ model.getMinimum();
	}

	public void setMouseHandler(SliderMouseHandler mouseHandler) {
		// The previous handler is detached from both listener lists first, so a replaced handler
		// does not keep receiving events.
		removeMouseListener(this.mouseHandler);
		removeMouseMotionListener(this.mouseHandler);
		this.mouseHandler = mouseHandler;
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
	}

	public abstract void setPartHighlighted(SliderPart part, boolean highlighted);

	public void setMaximum(int maximum) {
		model.setMaximum(maximum);
		repaint();
	}

	public void setMinimum(int minimum) {
		model.setMinimum(minimum);
		repaint();
	}

	/**
	 * Changes the model without notifying RangeListeners, but still repaints.
	 */
	public void setValueSilently(int value) {
		model.setValueSilently(value);
		repaint();
	}

	public void setValue(int value) {
		model.setValue(value);
		repaint();
	}

	public void setExtentSilently(int extent) {
		model.setExtentSilently(extent);
		repaint();
	}

	public void setExtent(int extent) {
		model.setExtent(extent);
		repaint();
	}

	public int valueToPixel(int value) {
		return trackStart
				+ (int) Math.round(pixelsPerUnit * (value - model.getMinimum()));
	}

	public int lengthToPixels(int length) {
		return (int) Math.round(pixelsPerUnit * length);
	}

	public void setCurrentPart(SliderPart part) {
		this.currentPart = part;
	}
	
	public SliderPart getCurrentPart() {
		return currentPart;
	}
}
