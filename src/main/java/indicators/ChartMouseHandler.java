/*
 * Turns mouse gestures on an indicator panel into changes of its top and bottom margins, its
 * marker line, its cursor and its hover state. mouseMoved tests the pointer against the polygons
 * from createMarkers and records in hitIndex whether it is over the top handle (0), the bottom
 * handle (1) or neither (-1). mouseDragged then moves that margin by the vertical distance from
 * the shared static BaseIndicator.dragOrigin and copies the new value to every child and to the
 * overlay. mouseReleased clears the origin so the next drag measures from a fresh point, and
 * anything not handled here falls through to MouseHandler.
 */
package indicators;

import blue.util.Util;

import java.awt.Polygon;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class ChartMouseHandler extends MouseHandler {
	/**
	 * Same object as the parent, kept with the BaseIndicator2 type so its margin fields can be
	 * reached; chart.chart is the enclosing context.
	 */
	final BaseIndicator2 chart;
	
	protected ChartMouseHandler(BaseIndicator2 parent) {
		super(parent);
		chart = parent;
	}
	
	@Override
	public void mouseDragged(MouseEvent e) {
		// The first drag event after a release has no origin yet, so it is seeded with the current
		// point and the first delta comes out as zero.
		if (BaseIndicator.dragOrigin == null)
			BaseIndicator.dragOrigin = e.getPoint();
		
		// The marker line follows the pointer unless cursor mode is 2 or the pointer is outside
		// known plot bounds, in which case markerY becomes -1.
		if (chart.chart.getCursorMode() != 2 &&
			((chart.plotBounds == null) || (chart.plotBounds.contains(e.getPoint()))))
			chart.markerY = e.getY();
		else
			chart.markerY = -1;

		if (chart.chart.isShowLabels()) {
			if (((BaseIndicator2)chart).hitIndex == 0) {
				// Top handle: the delta dragOrigin.y - e.getY() is positive when the pointer moves
				// up, and indent shrinks by it; origin y 100 and pointer y 90 give delta 10, so
				// indent 40 becomes 30. The move is refused if indent, offset and scaleFactor
				// together would reach the plot height.
				if (((BaseIndicator2)chart).indent - (BaseIndicator.dragOrigin.y - e.getY()) +
					chart.offset + chart.scaleFactor < chart.plotBounds.height) {

					((BaseIndicator2)chart).indent -= BaseIndicator.dragOrigin.y - e.getY();

					for (int i = 0; i < chart.children.size(); i++) {
						((BaseIndicator)chart.children.elementAt(i)).indent = ((BaseIndicator2)chart).indent;
					}

					chart.overlay.setTopMargin(((BaseIndicator2)chart).indent);
					// The origin advances only after an accepted move, so after a refused move
					// later events still measure from the last accepted position.
					BaseIndicator.dragOrigin = e.getPoint();
					chart.needsRepaint = true;
					chart.repaint();
				}

				// Returning here keeps a handle drag from also running the plot-drag and super
				// handling below.
				return;
			} else if (((BaseIndicator2)chart).hitIndex == 1) {
				// Bottom handle: offset grows by the same delta, under the same bound on indent,
				// offset and scaleFactor against the plot height.
				if (chart.offset + (BaseIndicator.dragOrigin.y - e.getY()) +
					((BaseIndicator2)chart).indent + chart.scaleFactor < chart.plotBounds.height) {

					chart.offset += BaseIndicator.dragOrigin.y - e.getY();

					for (int i = 0; i < chart.children.size(); i++) {
						((BaseIndicator)chart.children.elementAt(i)).offset =
							chart.offset;
					}

					chart.overlay.setBottomMargin(chart.offset);
					BaseIndicator.dragOrigin = e.getPoint();
					chart.needsRepaint = true;
					chart.repaint();
				}

				return;
			} else if (chart.chart.isShowGrid()) {
				// In grid mode on a maximized chart, a left-button drag inside the plot, once
				// mousePressed has set hoverIndex, stores the pointer y in selectedIndex.
				if (chart.chart.isMaximized() && (chart.hoverIndex != -1) &&
					chart.plotBounds.contains(e.getPoint()) &&
					(e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {

					chart.selectedIndex = e.getY();
				}
			}
		}

		// see if the mouse is dragging inside the chart
		if ((chart.plotBounds != null) && (chart.plotBounds.contains(e.getPoint()))) {
			// Drag with no handle hit, with every bit of BaseIndicator.gapSize held in the
			// modifiers, and only at context offset 0 with nothing pending: indent drops and
			// offset rises by the same delta, so their sum, and thus the plot band height, stays
			// fixed while the band shifts. No height bound is checked on this path.
			if ((chart.chart.getOffset() == 0) && !chart.hasPendingItems() && chart.chart.isShowLabels() && !chart.chart.isMaximized()) {
				if ((e.getModifiers() & BaseIndicator.gapSize) == BaseIndicator.gapSize) {
					if (((BaseIndicator2)chart).hitIndex == -1) {
						((BaseIndicator2)chart).indent -= BaseIndicator.dragOrigin.y - e.getY();
						chart.offset += BaseIndicator.dragOrigin.y - e.getY();

						for (int i = 0; i < chart.children.size(); i++) {
							((BaseIndicator)chart.children.elementAt(i)).indent = ((BaseIndicator2)chart).indent;
							((BaseIndicator)chart.children.elementAt(i)).offset = chart.offset;
						}

						chart.overlay.setTopMargin(((BaseIndicator2)chart).indent);
						chart.overlay.setBottomMargin(chart.offset);
						chart.needsRepaint = true;
						chart.repaint();
					}
				}
			}

			super.mouseDragged(e);

			// With ticks shown the origin is not advanced here, so the next event still measures
			// from the older point.
			if (!chart.chart.isShowTicks()) {
				BaseIndicator.dragOrigin = e.getPoint();
			}
		} else {
			// Outside the plot, any hover highlight and tooltip are cleared, and the origin tracks
			// the pointer so coming back in does not cause a jump.
			if (chart.chart.getHoveredIndex() != -1) {
				chart.chart.setHoveredIndex(-1);
				chart.chart.hideTooltip();
				chart.chart.repaint();
			}

			BaseIndicator.dragOrigin = e.getPoint();
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);

		// A left press gives its position to the first DividendChart child only; the break stops
		// the search there.
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
			for (int i = 0; i < chart.children.size(); i++) {
				if (chart.children.elementAt(i) instanceof DividendChart) {
					((DividendChart)chart.children.elementAt(i))
						.showDividendInfo(e.getX(), e.getY());
					break;
				}
			}
		}
		
		if (chart.chart.isShowGrid()) {
			// On a maximized chart in grid mode with labels shown and no handle under the pointer,
			// a left press inside the plot with nothing pending stores the pointer y in
			// hoverIndex, which the drag selection in mouseDragged then checks.
			if ((chart.chart.isShowLabels()) && chart.chart.isMaximized() &&
				((BaseIndicator2)chart).hitIndex == -1) {

				if ((e.getModifiers() & InputEvent.BUTTON1_MASK) ==
					InputEvent.BUTTON1_MASK) {
					if (chart.plotBounds.contains(e.getPoint()) &&
						!chart.hasPendingItems()) {
						chart.hoverIndex = e.getY();
					}
				}
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Clearing the static origin makes the next drag seed a new one instead of measuring from
		// this gesture's last point.
		BaseIndicator.dragOrigin = null;
		super.mouseReleased(e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		int k;
        boolean inactive;
        
        if (chart.chart.isShowLabels() && chart.chart.getCursorMode() != 2) {
            Polygon markers[] = chart.createMarkers();
            // Parallel to markers: entry 0 is the top margin (indent) and entry 1 the bottom
            // margin (offset), and a handle counts only while its level lies within 0 to the plot
            // height.
            int levels[] = {
                ((BaseIndicator2)chart).indent, chart.offset
            };

            for(k = 0; k < markers.length; k++) {
                if(markers[k].contains(e.getPoint()) && levels[k] >= 0 && levels[k] <= chart.plotBounds.height) {
                    ((BaseIndicator2)chart).hitIndex = k;
                    break;
                }
                // Each marker that misses resets hitIndex, so after the loop it holds the index of
                // the first marker that contains the pointer, or -1.
                if(((BaseIndicator2)chart).hitIndex != -1)
                    ((BaseIndicator2)chart).hitIndex = -1;
            }

            inactive = true;
            
            // The chart is active only with plot bounds, data, a non-empty calculation and a
            // visible range where startIndex is below endIndex.
            if(chart.plotBounds != null && chart.chart.hasData() && !chart.empty && chart.startIndex < chart.endIndex)
                inactive = false;
            // Over a handle of an active chart the hand cursor is shown and the hover, tooltip and
            // marker are cleared; on an inactive chart it returns with nothing changed. Either way
            // super.mouseMoved is skipped.
            if(((BaseIndicator2)chart).hitIndex != -1) {
                if(inactive)
                    return;
                
                chart.setCursor(Util.handCursor);
                chart.chart.setCursor(Util.handCursor);
                chart.chart.setHoveredIndex(-1);
                chart.chart.hideTooltip();
                chart.markerY = -1;
                chart.chart.repaint();
                return;
            }
            
            // Just left a handle: the cursor goes back to default in cursor mode 0 and to
            // crosshair otherwise, and super handling resumes with the next move event.
            if(chart.chart.getCursor().equals(Util.handCursor) && ((BaseIndicator2)chart).hitIndex == -1) {
                if(chart.chart.getCursorMode() == 0) {
                    chart.setCursor(Util.defaultCursor);
                    chart.chart.setCursor(Util.defaultCursor);
                } else {
                    chart.setCursor(Util.crosshairCursor);
                    chart.chart.setCursor(Util.crosshairCursor);
                }
                chart.chart.repaint();
                return;
            }
        }
        
        super.mouseMoved(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		super.mouseEntered(e);
	}
}
