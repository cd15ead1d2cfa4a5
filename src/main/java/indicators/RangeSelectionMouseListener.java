/*
 * Handles mouse input on a time-axis panel to change the chart's visible index range. Hovering
 * within 3 pixels of the x of the start index sets chart.zoomed, and hovering near the end index
 * sets chart.ignoreClicks. A drag then moves the first or second marker, while a press inside the
 * range with neither flag set makes drags shift both edges together. On release the marker is
 * turned into a new range, with the ends swapped if it crossed the other edge, and clicks on
 * button icons are dispatched. All of this state lives in fields of the panel, so the order press,
 * drag, release matters.
 */
package indicators;

import blue.util.Util;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

public class RangeSelectionMouseListener extends MouseHandler {
	final TimeAxisPanel chart;

	protected RangeSelectionMouseListener(TimeAxisPanel chart) {
		super(chart);
		this.chart = chart;
	}

	/**
	 * Press x and the edge positions are recorded in mousePressed and read by linked drags.
	 */
	private int pressX = -1;
	private int startLeft;
	private int startRight;

	@Override
	public void mouseDragged(MouseEvent e) {
		// zoomed is tested first, so if both edge flags are set, the first marker wins.
		if (chart.zoomed) {
			chart.firstMarkerVisible = true;
			if ((chart.plotBounds.x < e.getX())
					&& (e.getX() < chart.plotBounds.x + chart.plotBounds.width)) {
				chart.firstMarkerX = e.getX();
			}
		} else if (chart.ignoreClicks) {
			chart.secondMarkerVisible = true;
			if ((chart.plotBounds.x < e.getX())
					&& (e.getX() < chart.plotBounds.x + chart.plotBounds.width)) {
				chart.secondMarkerX = e.getX();
			}
		} else {
			if (chart.markersLinked) {
				int delta = (e.getX() - pressX);
				int newLeft = startLeft + delta;
				int newRight = startRight + delta;
				// A shift applies only when both new edges stay strictly inside the plot. With
				// startLeft 100, startRight 200, pressX 150 and x 170, the edges move to 120 and
				// 220. A successful shift returns without repainting the panel.
				if ((chart.plotBounds.x < newLeft)
						&& (newRight < chart.plotBounds.x + chart.plotBounds.width)) {
					chart.firstMarkerX = newLeft;
					chart.secondMarkerX = newRight;
					applyRange(chart.indexAtX(chart.firstMarkerX), chart
							.indexAtX(chart.secondMarkerX), false);
					return;
				}
			}
		}
		chart.repaint();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		super.mouseEntered(e);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e);

		// me uses endIndex - 1, the last shown bar, while mousePressed uses endIndex for its hit
		// rectangle.
		int ms = chart.indexToX(chart.chart.getStartIndex());
		int me = chart.indexToX(chart.chart.getEndIndex() - 1);

		// A distance below 3 accepts x from ms - 2 to ms + 2, and only within the plot's vertical
		// bounds.
		if (Math.abs(ms - e.getX()) < 3
				&& e.getY() >= chart.plotBounds.y
				&& e.getY() <= (chart.plotBounds.y + chart.plotBounds.height)) {
			chart.zoomed = true;
		} else {
			chart.zoomed = false;
		}

		if (Math.abs(me - e.getX()) < 3
				&& e.getY() >= chart.plotBounds.y
				&& e.getY() <= (chart.plotBounds.y + chart.plotBounds.height)) {
			chart.ignoreClicks = true;
		} else {
			chart.ignoreClicks = false;
		}

		if (chart.zoomed || chart.ignoreClicks) {
			chart.setCursor(Util.eastResizeCursor);
			chart.repaint();
		} else {
			if (chart.getCursor() == Util.eastResizeCursor) {
				chart.setCursor(Util.defaultCursor);
			}
			chart.repaint();
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		int ms = chart.indexToX(chart.chart.getStartIndex());
		int me = chart.indexToX(chart.chart.getEndIndex());

		Rectangle rr = new Rectangle(ms, chart.plotBounds.y, (me - ms),
				chart.plotBounds.height);
		// The body of the range starts a linked drag only when the cursor is not on either edge.
		if (rr.contains(e.getX(), e.getY()) && !chart.zoomed
				&& !chart.ignoreClicks) {
			chart.setCursor(Util.moveCursor);
			chart.markersLinked = true;
			pressX = e.getX();
			startLeft = chart.indexToX(chart.chart.getStartIndex());
			startRight = chart.indexToX(chart.chart.getEndIndex());
		}

	}

	@Override
	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);

		if (chart.firstMarkerVisible) {
			chart.firstMarkerVisible = false;
			// If the first marker is dragged past the end index, the ends are swapped and the
			// flags flip, so the end index 50 and the marker index 60 give the range 50 to 60.
			if (chart.indexAtX(chart.firstMarkerX) < chart.chart.getEndIndex()) {
				applyRange(chart.indexAtX(chart.firstMarkerX), chart.chart
						.getEndIndex(), true);
			} else {
				applyRange(chart.chart.getEndIndex(), chart
						.indexAtX(chart.firstMarkerX), true);
				chart.zoomed = false;
				chart.ignoreClicks = true;
			}
			chart.repaint();
		} else if (chart.secondMarkerVisible) {
			chart.secondMarkerVisible = false;
			// The second marker is handled the same way: a marker left of the start swaps the ends
			// and flips the flags back.
			if (chart.chart.getStartIndex() < chart.indexAtX(chart.secondMarkerX)) {
				applyRange(chart.chart.getStartIndex(), chart
						.indexAtX(chart.secondMarkerX), true);
			} else {
				applyRange(chart.indexAtX(chart.secondMarkerX), chart.chart
						.getStartIndex(), true);
				chart.ignoreClicks = false;
				chart.zoomed = true;
			}
			chart.repaint();
		} else if (chart.markersLinked) {
			chart.markersLinked = false;
		}

		chart.setCursor(Util.defaultCursor);
		Enumeration ev = chart.buttonIcons.keys();
		Rectangle r = null;
		Integer key = null;
		// Only the first icon rectangle that contains the release point is acted on, after which
		// the method returns.
		while (ev.hasMoreElements()) {
			r = (Rectangle) ev.nextElement();
			if (r.contains(e.getPoint())) {
				key = (Integer) chart.buttonIcons.get(r);
				if (key.equals(BaseIndicator.iconKeyBase)) {
					if (chart.chart.isPermitted(xorDecode(""))) {
						chart.showPopup(chart, chart.chart.isTooltipHidden());
					}
				} else if (key.equals(BaseIndicator.iconKeyHover)) {
					chart.chart.detachDetail();
				}
				return;
			}
		}
	}

	/**
	 * The scroll, scroll-bar update and repaint happen only when isRangeVisible accepts the pair,
	 * and otherwise nothing changes. Drags pass fast as false and releases pass true.
	 */
	public void applyRange(int is, int ie, boolean fast) {
		if (chart.chart.isRangeVisible(is, ie)) {
			chart.chart.scrollRange(is, ie, fast);
			chart.chart.updateScrollBar();
			chart.chart.repaint();
		}
	}

	// XORs each character with a repeating 5-character key
	private static String xorDecode(String caller) {
		char[] a = caller.toCharArray();
		for (int i = 0, n = a.length; i < n; i++)
			a[i] = (char) (a[i] ^ ("TXl0x".charAt(i % 5)));
		return new String(a);
	}
}
