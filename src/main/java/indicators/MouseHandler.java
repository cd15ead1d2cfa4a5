/*
 * Turns mouse input on one indicator panel into chart actions: crosshair and tooltip tracking, hit
 * testing, creating and dragging drawing items, panning, range selection, wheel zoom, and clicks
 * on titles and button icons. Nearly all state lives on the owner and its chart. The handler keeps
 * only cursors to restore, a pending right-click thread and a drag flag. A press stores the drag
 * origin and the pressed index in static BaseIndicator fields, and later drag and release events
 * read them, so a press must come before a drag. Right clicks are deferred to ClickDelayThread,
 * which lets a second click mark a double click before handleClickEvent acts.
 */
package indicators;

import blue.util.Util;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Every method reads and writes the owner's fields and its chart directly, so a change to what one
 * of those fields means changes the behaviour here as well.
 */
public class MouseHandler implements MouseListener, MouseMotionListener,
		MouseWheelListener {
	/**
	 * The indicator panel whose events are handled; it is fixed at construction.
	 */
	final BaseIndicator owner;
	/**
	 * Set by a right click with click count 2 and cleared in handleClickEvent; it makes the
	 * deferred handler treat the gesture as a double click.
	 */
	private boolean doubleClicked;
	/**
	 * Cursor that was in use before the hand cursor appeared over a title; it is restored when the
	 * pointer leaves the titles and dropped on exit.
	 */
	private Cursor savedHoverCursor;
	/**
	 * Cursor that was in use before the custom drag cursor was set; mouseReleased restores it.
	 */
	private Cursor savedDragCursor;
	/**
	 * Non-null while a deferred right-click action is pending; it stops a second click from
	 * starting another thread.
	 */
	private Thread clickThread;
	/**
	 * True once a drag has hidden the chart's values; mouseReleased uses it to show them again.
	 */
	protected boolean dragging;

	protected MouseHandler(BaseIndicator panel) {
		this.owner = panel;
		clickThread = null;
		doubleClicked = false;
		savedHoverCursor = null;
		savedDragCursor = null;

	}

	/**
	 * The left button treats even click counts (2, 4 and so on) as double clicks. A selected
	 * TextTool enters edit mode first; otherwise drawingEnabled chooses between applyLayout and
	 * resetView.
	 */
	public void mouseClicked(MouseEvent evt) {
		if ((evt.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
			if (evt.getClickCount() == 2) {
				doubleClicked = true;
			}
			// Only the first right click of a burst starts ClickDelayThread. Later clicks only
			// raise doubleClicked, which the pending action reads.
			if (clickThread == null) {
				clickThread = new ClickDelayThread(this, evt);
				clickThread.start();
			}
		} else if ((evt.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
			if (evt.getClickCount() % 2 == 0) {
				// The first selected TextTool ends the event, so no layout or view change happens
				// while a text item is selected.
				for (DrawingTool dti : (List<DrawingTool>) owner.primaryItems) {
					if (dti instanceof TextTool) {
						if (dti.isSelected()) {
							((TextTool) dti).startEditing();
							owner.requestFocus();
							owner.repaint();
							return;
						}
					}
				}
				// The right double-click path in handleClickEvent uses the opposite mapping, where
				// drawingEnabled leads to resetView.
				if (BaseIndicator.drawingEnabled)
					applyLayout();
				else
					resetView();

			}

		}
	}

	/**
	 * Toggles the owner's row, resets the active tool to 0 and marks the indicator as changed.
	 */
	private void applyLayout() {
		owner.chart.toggleRow(owner);
		owner.chart.selectTool(0);
		owner.changed = true;
	}

	/**
	 * Resets the first row, then reloads and repaints the chart; the indicator's own fields are
	 * not touched.
	 */
	private void resetView() {
		owner.chart.resetFirstRow();
		owner.chart.reload();
		owner.chart.repaint();
	}

	/**
	 * A double click picks the view or layout action. Otherwise the default format leads to the
	 * single-click logic, and anything else opens the dialogs. clickThread and doubleClicked are
	 * cleared at the end so the next right click starts a fresh delay.
	 */
	void handleClickEvent(MouseEvent evt) {
		if (doubleClicked) {
			if (BaseIndicator.drawingEnabled)
				resetView();
			else
				applyLayout();
		} else if (owner.usesDefaultFormat) {
			handleSingleClick(evt);
		} else {
			showDialogs();
		}
		clickThread = null;
		doubleClicked = false;
	}

	/**
	 * Does nothing while the tooltip is hidden. Scale index 0 passes the event to the owner, 1
	 * opens the dialogs, and any other value does nothing.
	 */
	private void handleSingleClick(MouseEvent evt) {
		if (owner.chart.isTooltipHidden())
			return;
		if (owner.chart.getScaleIndex() == 0)
			owner.handleClick(evt);
		else if (owner.chart.getScaleIndex() == 1)
			showDialogs();
	}

	/**
	 * With no children only the owner's dialog is shown. Otherwise the owner's dialog goes in
	 * first, then each non-OrderOverlay child's, and LinkedHashMap keeps that order for the tabs.
	 * Each child dialog is built with the owner as its argument.
	 */
	private void showDialogs() {
		Map<BaseIndicator, JDialog> dialogs = new LinkedHashMap<BaseIndicator, JDialog>();
		JDialog d = owner.getPopupDialog(owner);
		if (owner.children.size() == 0)
			d.setVisible(true);
		else {
			dialogs.put(owner, d);
			for (int i = 0; i < owner.children.size(); i++) {
				BaseIndicator bi = (BaseIndicator) owner.children.elementAt(i);
				if (!(bi instanceof OrderOverlay))
					dialogs.put(bi, bi.getPopupDialog(owner));
			}

			TabbedDialog sdialog = new TabbedDialog(owner.getParentFrame(),
					dialogs);
			sdialog.setVisible(true);
		}
	}

	public void mouseDragged(MouseEvent evt) {
		if (owner.plotBounds == null) {
			return;
		}
		// There is nothing to drag over without data or when the visible range is empty or
		// inverted, for example when startIndex equals endIndex.
		if (!owner.chart.hasData() || owner.startIndex == owner.endIndex
				|| owner.empty || owner.startIndex > owner.endIndex) {
			return;
		}
		if (owner.plotBounds.contains(evt.getPoint())) {
			// Any one of these conditions sends the drag to selection or item editing. Panning
			// happens only when none holds: not maximized, tool 0, nothing pending, every modifier
			// bit in gapSize held and ticks shown.
			if (owner.chart.isMaximized() || owner.chart.getActiveTool() != 0
					|| owner.hasPendingItems()
					|| (evt.getModifiers() & BaseIndicator.gapSize) != BaseIndicator.gapSize
					|| !owner.chart.isShowTicks()) {
				// Editing requires the left button and a hitIndex of -1.
				if (((BaseIndicator) owner).hitIndex != -1
						|| (evt.getModifiers() & InputEvent.BUTTON1_MASK) != InputEvent.BUTTON1_MASK) {
					return;
				}
				// When maximized, a drag only stretches a range selection, from the pressed index
				// in sharedSpacing to the index under the cursor, and only with showGrid on and
				// tool 0. It never reaches item editing or panning.
				if (owner.chart.isMaximized()) {
					if (owner.chart.isShowGrid()) {
						if (owner.chart.getActiveTool() == 0) {
							owner.chart
									.setSelectStart(BaseIndicator.sharedSpacing);
							owner.chart.setSelectEnd(owner.indexAtX(evt.getX()));
						} else {
							return;
						}
						if (owner.chart.getCursorMode() == 1
								|| owner.chart.getCursorMode() == 2) {
							if (!owner.chart.isShowAxis()) {
								selectAt(evt.getPoint());
							} else {
								if (BaseIndicator.showLabels == true)
									selectAt(evt.getPoint());
							}

						}
						owner.chart.setAllRowsActive(true);
						owner.chart.repaint();
					}
					return;
				}
				// Finds the first item with a selected point, checking primary items before
				// secondary ones; item then holds that tool. An index of -1 means no point is
				// selected.
				DrawingTool item = null;
				int index = -1;
				Iterator<?> it = owner.primaryItems.iterator();
				while (it.hasNext() && index == -1) {
					item = (DrawingTool) it.next();
					index = item.getSelectedIndex();
				}
				it = owner.secondaryItems.iterator();
				while (it.hasNext() && index == -1) {
					item = (DrawingTool) it.next();
					index = item.getSelectedIndex();
				}
				// With no selected point the drag only moves the crosshair.
				if (index == -1) {
					if (owner.chart.getCursorMode() == 1
							|| owner.chart.getCursorMode() == 2) {
						if (evt.getX() != owner.chart.getHoveredIndex()
								|| evt.getY() != owner.markerY) {
							if (!owner.chart.isShowAxis()) {
								selectAt(evt.getPoint());
							} else {
								if (BaseIndicator.showLabels == true)
									selectAt(evt.getPoint());
							}

						}

					}
					owner.chart.repaint();

				} else {

					// The cursor is swapped once per drag, and the previous cursor is saved for
					// mouseReleased.
					if (!Util.customCursor.equals(owner.getCursor())) {
						savedDragCursor = owner.getCursor();
						owner.setCursor(Util.customCursor);
					}
					if (owner.chart.getCursorMode() == 1
							|| owner.chart.getCursorMode() == 2) {
						if (evt.getX() != owner.chart.getHoveredIndex()
								|| evt.getY() != owner.markerY) {
							if (!owner.chart.isShowAxis()) {
								selectAt(evt.getPoint());
							} else {
								if (BaseIndicator.showLabels == true)
									selectAt(evt.getPoint());
							}

						}

					}
					// The values display is switched off for the whole drag, and dragging records
					// that it must be restored.
					if (owner.chart.isShowValues()) {
						owner.chart.setShowValues(false);
						dragging = true;
						owner.chart.repaint();
					}
					// Moves the selected point to the bar under the cursor and to the value at the
					// cursor's y, passed through identityScale, then marks the owner dirty.
					double newPrice = owner.identityScale(owner
							.yToValue(evt.getY()));
					item.setBarIndex(index, owner.indexAtX(evt.getX()));
					item.setPrice(index, newPrice);
					owner.markDirty();
					owner.repaint();

				}
				return;

			}
			// panning the chart
			if (!Util.customCursor.equals(owner.getCursor())) {
				savedDragCursor = owner.getCursor();
				owner.setCursor(Util.customCursor);
			}
			if (owner.chart.isShowValues()) {
				owner.chart.setShowValues(false);
				dragging = true;
			}
			// Nothing scrolls until the pointer reaches an item other than the pressed one, and a
			// press must already have set dragOrigin.
			int dragIndex = owner.indexAtX(evt.getX());
			if (BaseIndicator.sharedSpacing != dragIndex
					&& BaseIndicator.dragOrigin != null) {
				// Pixel x of the pressed item. In scaled mode items can differ in width, so drag
				// distance is measured in pixels from here.
				int refPixel = owner.getPixelX(BaseIndicator.sharedSpacing);
				if (owner.chart.isScaled()) {
					if (evt.getX() > BaseIndicator.dragOrigin.x
							&& evt.getX() > refPixel) {
						// Dragging right sums the widths of items left of startIndex until they
						// cover the distance from refPixel, stopping at index 0. With widths of 10
						// and a distance of 25 the sums are 10, 20 and 30, i ends at 4, and the
						// view scrolls to startIndex - 4.
						int i = 1;
						int itemSize = 0;
						while (evt.getX() - refPixel >= itemSize
								&& owner.startIndex - i >= 0) {
							itemSize = (int) (itemSize + owner.chart
									.getItemWidth(owner.startIndex - i));
							i++;
						}
						int from = Math.max(owner.startIndex - i >= 0 ? owner.startIndex
								- i
								: 0, 0);
						// span is the number of items that fit the available width. If from + span
						// passes itemCount + extraSlots, from is pulled back so the window ends
						// there, but never below 0. The clamped from only feeds the isRangeVisible
						// test; the offset applied is startIndex - i, or 0.
						int span = owner.chart.getMaxVisible(owner.chart
								.getAvailableWidth());
						int temp = from + span;
						int to = temp;
						int checkUpperbound = Math.min(temp,
								owner.chart.getItemCount());
						if (to > owner.chart.getItemCount()
								+ owner.chart.getExtraSlots()) {
							from = Math.max(
									owner.chart.getItemCount()
											+ owner.chart.getExtraSlots() - span,
									0);
						}

						if (owner.chart.isRangeVisible(from, checkUpperbound)) {
							if (owner.startIndex - i >= 0)
								owner.chart.setScrollOffset(owner.startIndex - i);
							else
								owner.chart.setScrollOffset(0);
						}

					} else if (evt.getX() < BaseIndicator.dragOrigin.x
							&& evt.getX() < refPixel
							&& owner.chart.getEndPos() < (owner.chart
									.getItemCount() + owner.chart.getExtraSlots())) {
						// Dragging left works only while the view ends before itemCount +
						// extraSlots. It sums the widths of items from endIndex + 1 onward. Widths
						// of 10 and a distance of 25 give j = 4 and an offset of startIndex + 4.
						int i = 0;
						int j = 1;
						while (refPixel - evt.getX() >= i) {
							i = (int) (i + owner.chart.getItemWidth(owner.endIndex
									+ j));
							j++;
						}
						int from = Math.max(owner.startIndex + j, 0);
						int span = owner.chart.getMaxVisible(owner.chart
								.getAvailableWidth());
						int temp = from + span;
						int to = temp;
						int checkUpperbound = Math.min(temp,
								owner.chart.getItemCount());
						if (to > owner.chart.getItemCount()
								+ owner.chart.getExtraSlots()) {
							from = Math.max(
									owner.chart.getItemCount()
											+ owner.chart.getExtraSlots() - span,
									0);
						}

						if (owner.chart.isRangeVisible(from, checkUpperbound)) {
							owner.chart.setScrollOffset(owner.startIndex + j);
						}

					}
				} else {
					// Unscaled items share one width, so the offset moves by the index difference.
					// With startIndex 100, pressed index 50 and current index 45 the offset
					// becomes 105, so dragging five items left scrolls five items forward.
					int startingPoint = Math.max(owner.startIndex
							+ BaseIndicator.sharedSpacing - dragIndex,
							0);
					int maxElementsInRange = owner.chart
							.getMaxVisible(owner.chart.getAvailableWidth());
					int temp = startingPoint + maxElementsInRange;
					int endingPoint = temp;
					int checkUpperbound = Math.min(temp,
							owner.chart.getItemCount());
					// Same end clamp as in the scaled branch; it only affects the isRangeVisible
					// test.
					if (endingPoint > owner.chart.getItemCount()
							+ owner.chart.getExtraSlots())
						startingPoint = Math
								.max(owner.chart.getItemCount()
										+ owner.chart.getExtraSlots()
										- maxElementsInRange, 0);

					if (owner.chart
							.isRangeVisible(startingPoint, checkUpperbound)) {

						owner.chart.setScrollOffset(owner.startIndex
								+ BaseIndicator.sharedSpacing
								- dragIndex);
					}
				}
			}
			// The origin is updated after every step, so the scaled direction tests compare with
			// the previous event, not with the press.
			BaseIndicator.dragOrigin = evt.getPoint();
			// In nonzero cursor modes the crosshair stays one pixel left of the pressed item, and
			// the marker follows the pointer's y, or -1 outside the plot. Mode 3 leaves the
			// tooltip alone. Mode 2 clears markerY only after the popup offset has been set.
			if (owner.chart.getCursorMode() != 0) {
				owner.chart.setHoveredIndex(owner.getPixelX(BaseIndicator.sharedSpacing) - 1);
				if (!owner.plotBounds.contains(evt.getPoint())) {
					owner.markerY = -1;
				} else {
					owner.markerY = evt.getY();
				}
				owner.chart.setPopupOffsetY(owner.markerY);
				if (owner.chart.getCursorMode() != 3) {
					if (owner.chart.getAnchorIndex() >= owner.endIndex) {
						owner.chart.hideTooltip();
					} else if (!owner.chart.isShowMarks()) {
						owner.chart.updateTooltip();
						owner.chart.showTooltip();
					}
				}
				if (owner.chart.getCursorMode() == 2) {
					owner.markerY = -1;
				}

			}
			owner.chart.repaint();
		} else {
			// Outside the plot a drag clears the crosshair only if one is shown, and it keeps
			// tracking the origin.
			if (owner.chart.getHoveredIndex() != -1) {
				owner.chart.setHoveredIndex(-1);
				owner.chart.hideTooltip();
				owner.chart.repaint();
			}
			BaseIndicator.dragOrigin = evt.getPoint();
		}
	}

	/**
	 * Modes 0 and 3 put the default cursor on both the owner and the chart; modes 1 and 2 put a
	 * crosshair on the owner only. Every entry makes the owner the chart's focus.
	 */
	public void mouseEntered(MouseEvent evt) {
		if ((owner.chart.getCursorMode() == 0 || owner.chart.getCursorMode() == 3)) {
			owner.setCursor(Util.defaultCursor);
			owner.chart.setCursor(Util.defaultCursor);
		} else if (owner.chart.getCursorMode() == 1
				|| owner.chart.getCursorMode() == 2)
			owner.setCursor(Util.crosshairCursor);
		owner.chart.setFocus(owner);
	}

	/**
	 * Clears the crosshair, the marker, hitIndex and the title underlines of the owner and its
	 * children. It repaints only when something was actually shown.
	 */
	public void mouseExited(MouseEvent evt) {
		if (owner.markerY != -1 || owner.chart.getHoveredIndex() != -1) {
			owner.markerY = -1;
			owner.chart.setHoveredIndex(-1);
			owner.chart.hideTooltip();
			owner.chart.repaint();
		}
		((BaseIndicator) owner).hitIndex = -1;
		savedHoverCursor = null;
		if (owner.underlined) {
			owner.underlined = false;
			owner.repaint();
		}
		for (int i = 0; i < owner.children.size(); i++) {
			if (((BaseIndicator) owner.children.get(i)).underlined) {
				((BaseIndicator) owner.children.get(i)).underlined = false;
				owner.repaint();
			}
		}
	}

	/**
	 * Steps run in this order: title hover cursor, then button-icon hover, which ends the event,
	 * then crosshair tracking by cursor mode. The title and icon checks run only while the tooltip
	 * is hidden.
	 */
	public void mouseMoved(MouseEvent evt) {
		if (!owner.autoScroll)
			owner.chart.setFocus(owner);
		boolean outOfBounds = true;
		if (owner.chart.isTooltipHidden()) {
			BaseIndicator panel = findPanelAt(evt);
			if (panel != null) {
				// The cursor is saved only when switching to the hand, so repeated moves over a
				// title never save the hand itself.
				if (!Util.handCursor.equals(owner.getCursor())) {
					savedHoverCursor = owner.getCursor();
					owner.setCursor(Util.handCursor);
				}
			} else if (savedHoverCursor != null) {
				owner.setCursor(savedHoverCursor);
			}
		}
		if (outOfBounds) {
			if (owner.chart.isTooltipHidden()) {
				// A pointer over one of the owner's icons clears the crosshair state and ends the
				// event. Icons not under the pointer turn a default cursor into a crosshair in
				// nonzero modes.
				Enumeration<?> it = owner.buttonIcons.keys();
				while (it.hasMoreElements()) {
					Rectangle r = (Rectangle) it.nextElement();
					if (r.contains(evt.getPoint())) {
						owner.setCursor(Util.defaultCursor);
						owner.chart.setHoveredIndex(-1);
						owner.chart.setPopupOffsetY(-1);
						owner.markerY = -1;
						owner.chart.hideTooltip();
						owner.chart.repaint();
						return;
					} else {
						if (owner.chart.getCursorMode() != 0) {
							if (owner.getCursor().equals(Util.defaultCursor))
								owner.setCursor(Util.crosshairCursor);
						}
					}
				}
			}
			// Runs the same icon test over each child's buttonIcons, but changes the owner's
			// cursor and chart.
			for (int i = 0; i < owner.children.size(); i++) {
				BaseIndicator bi = (BaseIndicator) owner.children.elementAt(i);
				if (owner.chart.isTooltipHidden()) {
					Enumeration<?> it = bi.buttonIcons.keys();
					while (it.hasMoreElements()) {
						Rectangle r = (Rectangle) it.nextElement();
						if (r.contains(evt.getPoint())) {
							owner.setCursor(Util.defaultCursor);
							owner.chart.setHoveredIndex(-1);
							owner.chart.setPopupOffsetY(-1);
							owner.markerY = -1;
							owner.chart.hideTooltip();
							owner.chart.repaint();
							return;
						} else {
							if (owner.chart.getCursorMode() != 0) {
								if (owner.getCursor()
										.equals(Util.defaultCursor))
									owner.setCursor(Util.crosshairCursor);
							}
						}
					}
				}
			}
		}
		// Crosshair tracking needs plot bounds, data and a non-empty visible range (startIndex <
		// endIndex).
		if (owner.plotBounds == null)
			return;
		if (!owner.chart.hasData() || owner.empty
				|| owner.startIndex >= owner.endIndex || owner.chart == null)
			return;
		// selectAt runs only when x differs from the stored hovered pixel or y differs from
		// markerY. When showAxis is on, it also needs showLabels, which a left press sets.
		if (owner.chart.getCursorMode() == 1
				|| owner.chart.getCursorMode() == 2) {
			if (evt.getX() != owner.chart.getHoveredIndex()
					|| evt.getY() != owner.markerY) {
				if (!owner.chart.isShowAxis()) {
					selectAt(evt.getPoint());
				} else {
					if (BaseIndicator.showLabels == true)
						selectAt(evt.getPoint());
				}
				owner.chart.setAllRowsActive(true);
				owner.chart.repaint();
			}

		} else if (owner.chart.getCursorMode() == 3) {
			// Mode 3 repeats selectAt's index and marker logic but never touches the tooltip.
			int index = owner.indexAtX(evt.getX());
			if (owner.chart.isScaled()) {
				while (owner.getPixelX(index) >= owner.plotLeft
						+ owner.plotBounds.width) {
					index--;
				}
			}
			if (index >= owner.startIndex && index < owner.endIndex)
				owner.chart.setSelected(index);
			else if (index >= owner.endIndex)
				owner.chart.setSelected(owner.endIndex - 1);

			owner.chart.setHoveredIndex(owner.getPixelX(index));
			owner.chart.setAnchorIndex(index);
			// The anchor is capped at endIndex + 69; with endIndex 200, an anchor of 300 becomes
			// 269.
			if (owner.chart.getAnchorIndex() >= owner.endIndex + 70)
				owner.chart.setAnchorIndex(owner.endIndex + 70 - 1);

			if (owner.plotBounds.y < evt.getY()
					&& (owner.plotBounds.y + owner.plotBounds.height > evt.getY())) {
				owner.markerY = evt.getY();
			} else {
				owner.markerY = -1;
			}
			owner.chart.setPopupOffsetY(owner.markerY);
			owner.chart.setAllRowsActive(true);
			owner.chart.repaint();
		}
	}

	/**
	 * A left press in modes 1 or 2 sets showLabels and shows the crosshair at once. The origin and
	 * pressed index are stored before the plotBounds check, so they are set even when the bounds
	 * are null. Inside the plot, with hitIndex -1, items are hit tested top first; if none is hit,
	 * a new item may be created.
	 */
	public void mousePressed(MouseEvent evt) {
		if (evt.getButton() == MouseEvent.BUTTON1
				&& (owner.chart.getCursorMode() == 1
						|| owner.chart.getCursorMode() == 2
				)) {
			BaseIndicator.showLabels = true;
			selectAt(evt.getPoint());
		}
		owner.requestFocus();

		if (!owner.autoScroll) {
			owner.chart.setFocus(owner);
			owner.chart.repaint();
		}
		BaseIndicator.dragOrigin = evt.getPoint();
		BaseIndicator.sharedSpacing = owner.indexAtX(evt.getX());
		if (owner.plotBounds == null) {
			return;
		}
		if (owner.plotBounds.contains(evt.getPoint())) {
			if (((BaseIndicator) owner).hitIndex == -1) {
				owner.chart.clearRowStates();
				// start from the end to check the topmost item first
				for (int i = owner.primaryItems.size() - 1; i >= 0; i--) {
					// hitTestPoint returns -1 when the point misses the item.
					DrawingTool dl = (DrawingTool) owner.primaryItems
							.get(i);
					int index = dl.hitTestPoint(evt.getX(), evt.getY());
					if (index != -1) {
						owner.needsRepaint = true;
						// Moving the hit item to the end puts it first in these reverse scans on
						// later presses. The return limits each press to one item.
						owner.primaryItems
								.remove(i);
						owner.primaryItems.add(dl);
						clearSelection();
						owner.chart.repaint();
						// A right click on a primary item paints it in the background colour only
						// when isPermitted allows. changed then stays true, or becomes true if the
						// item is finished.
						if ((evt.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
							if (owner.chart.isPermitted(decode(""))) {
								dl.setColor(owner.chart.getBackgroundColor());
								owner.changed = owner.changed
										|| dl.isFinished();
							}
						}
						if (owner.chart.isShowMarkers())
							owner.chart.selectTool(0);
						return;
					}
				}
				// start from the end to check the topmost item first
				for (int i = owner.secondaryItems.size() - 1; i >= 0; i--) {
					DrawingTool dl = (DrawingTool) owner.secondaryItems
							.get(i);
					int index = dl.hitTestPoint(evt.getX(), evt.getY());
					if (index != -1) {
						owner.needsRepaint = true;
						owner.secondaryItems
								.remove(i);
						owner.secondaryItems
								.add(dl);

						clearSelection();
						owner.chart.repaint();

						// right button: paint the item in the background colour
						if ((evt.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
							// Unlike primary items, secondary items are recoloured without a
							// permission check.
							dl.setColor(owner.chart.getBackgroundColor());
							owner.changed = owner.changed
									|| dl.isFinished();
						}
						if (owner.chart.isShowMarkers())
							owner.chart.selectTool(0);
						return;
					}
				}
				// otherwise create a new item
				if ((owner.chart.getActiveTool() != 0)
						&& ((owner instanceof BaseIndicator2) || owner.chart.isPermitted(decode("")))) {
					// The new item goes at the data index under x (findIndexAt) and the value at
					// y. changed is set before the button is tested, so a right press with a tool
					// active marks the indicator changed without creating anything.
					double pct = owner.yToValue(evt.getY());
					owner.changed = true;
					if ((evt.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {

						owner.createItem(owner.chart.getActiveTool(), owner.chart.findIndexAt(evt.getX()), pct);
						if (!owner.chart.isShowMarkers())
							owner.chart.selectTool(0);
						owner.chart.repaint();
						return;

					} else if ((evt.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
						if (owner.chart.isShowMarkers())
							owner.chart.selectTool(0);
					}

				}
				owner.repaint();
			}
		}

	}

	/**
	 * Release restores the label and tooltip state, the cursor and the values display. In mode 0
	 * it then marks a change if any item is selected, then handles titles and icons, and finally
	 * commits a range selection.
	 */
	public void mouseReleased(MouseEvent evt) {
		if (evt.getButton() == MouseEvent.BUTTON1
				&& (owner.chart.getCursorMode() == 1
						|| owner.chart.getCursorMode() == 2)) {
			BaseIndicator.showLabels = false;
			if (owner.chart.isShowAxis()) {
				owner.chart.setHoveredIndex(-1);
				owner.chart.setPopupOffsetY(-1);
				owner.chart.hideTooltip();
			} else {
				if (owner.chart.isShowMarks()) {
					owner.chart.hideTooltip();
				}
			}
		}
		// savedDragCursor is not reset here, so once a drag has set it, each later release
		// restores that cursor.
		if (savedDragCursor != null)
			owner.setCursor(savedDragCursor);
		// Values are shown again only if they are still hidden; owner.dragging is cleared as well.
		if (dragging) {
			if (!owner.chart.isShowValues()) {
				owner.chart.setShowValues(dragging);
				owner.dragging = false;
				dragging = false;
				owner.repaint();
			}
		}
		// A selected item at release in mode 0, inside the plot, marks the owner changed.
		// Secondary items are scanned only when no primary item is selected.
		if (owner.chart.getCursorMode() == 0) {
			boolean changed = false;
			if (owner.plotBounds.contains(evt.getPoint())) {
				Iterator<?> it = owner.primaryItems.iterator();
				while (it.hasNext()) {
					DrawingTool dl = (DrawingTool) it.next();
					if (dl.isSelected()) {
						owner.changed = true;
						changed = true;
						break;
					}
				}
				if (!changed) {
					it = owner.secondaryItems.iterator();
					while (it.hasNext()) {
						DrawingTool dl = (DrawingTool) it.next();
						if (dl.isSelected()) {
							owner.changed = true;
							break;
						}
					}
				}
			}
		}
		boolean outOfBounds = true;
		// A release on a title opens that indicator's popup with the locked flag and ends the
		// event.
		if (owner.chart.isTooltipHidden()) {
			BaseIndicator panel = findPanelAt(evt);
			if (panel != null) {
				panel.showPopup(owner, owner.chart.isLocked());
				return;
			}
		}
		if (outOfBounds) {
			if (owner.chart.isTooltipHidden()) {
				Enumeration<?> it = owner.buttonIcons.keys();
				while (it.hasMoreElements()) {
					Rectangle r = (Rectangle) it.nextElement();
					if (r.contains(evt.getPoint())) {
						// iconKeyBase opens the popup if permitted, iconKeyAlt toggles the row
						// only when there is more than one row, and iconKeyHover removes the
						// owner's row. A hit on any icon ends the release, even when no action is
						// taken.
						Integer iconKey = (Integer) owner.buttonIcons.get(r);
						if (iconKey.equals(BaseIndicator.iconKeyBase)) {
							if (owner.chart.isPermitted(decode(""))) {
								owner.showPopup(owner, owner.chart.isTooltipHidden());
							}
						} else if (iconKey.equals(BaseIndicator.iconKeyAlt)) {
							if (owner.chart.getRowCount() > 1)
								owner.chart.toggleRow(owner);
						} else if (iconKey.equals(BaseIndicator.iconKeyHover)) {
							owner.chart.removeRow(owner);
						}
						return;
					}
				}
			}
			// Children are scanned last to first, and a child's iconKeyHover removes that child.
			// The event returns straight after the removal, so shifted indexes never reach the
			// loop.
			for (int i = owner.children.size() - 1; i >= 0; i--) {
				BaseIndicator bi = (BaseIndicator) owner.children.elementAt(i);

				if (owner.chart.isTooltipHidden()) {
					Enumeration<?> it = bi.buttonIcons.keys();
					while (it.hasMoreElements()) {
						Rectangle r = (Rectangle) it.nextElement();
						if (r.contains(evt.getPoint())) {
							Integer iconKey = (Integer) bi.buttonIcons.get(r);
							if (iconKey.equals(BaseIndicator.iconKeyBase)) {
								if (owner.chart.isPermitted(decode(""))) {
									bi.showPopup(owner,
											owner.chart.isTooltipHidden());
								}
							} else if (iconKey.equals(BaseIndicator.iconKeyHover)) {
								owner.removeChildAt(i);
							}
							owner.repaint();
							return;
						}
					}
				}
			}
		}
		// fall through if no hot zone is found
		if (owner.plotBounds == null) {
			return;
		}
		if (!owner.chart.hasData() || owner.empty
				|| owner.startIndex >= owner.endIndex) {
			return;
		}

		// A range selection completes only with showGrid on, both ends set and tool 0. A release
		// with any button other than left discards it.
		if (owner.chart.isShowGrid() && owner.chart.getSelectStart() != -1
				&& owner.chart.getSelectEnd() != -1 && owner.chart.getActiveTool() == 0) {
			if (!SwingUtilities.isLeftMouseButton(evt)) {
				clearSelection();
				owner.chart.repaint();
				return;
			}

			// Puts the ends in order so start is not after end; a selection of 40..25 becomes
			// 25..40. Both ends are then clamped.
			if (owner.chart.getSelectEnd() < owner.chart.getSelectStart()) {
				int temp = owner.chart.getSelectEnd();
				owner.chart.setSelectEnd(owner.chart.getSelectStart());
				owner.chart.setSelectStart(temp);
			}
			int i1 = owner.chart.clampIndex(owner.chart.getSelectStart());
			int i2 = owner.chart.clampIndex(owner.chart.getSelectEnd());
			// Saves indent and offset so they can be restored if commitSelection reports no range.
			int xx_indent = ((BaseIndicator) owner).indent, xx_offset = owner.offset;
			if (owner.chart.isShowLabels()) {
				if (owner.hoverIndex != -1 && owner.selectedIndex != -1
						&& owner.hoverIndex != owner.selectedIndex
						&& owner.chart.getCursorMode() != 2) {
					if (owner.hoverIndex > owner.selectedIndex) {
						int temp = owner.hoverIndex;
						owner.hoverIndex = owner.selectedIndex;
						owner.selectedIndex = temp;
					}
					// computeRange covers i1 through i2 inclusive. Its two values go through
					// valueToY, first through exp unless the mode is MODE_ALL.
					double val[] = owner.computeRange(i1, i2 + 1);
					if (owner.chart.getMode() == ChartContext.MODE_ALL) {
						((BaseIndicator) owner).indent = owner.valueToY(val[1]);
						owner.offset = owner.valueToY(val[0]);
					} else {
						((BaseIndicator) owner).indent = owner.valueToY(Math
								.exp(val[1]));
						owner.offset = owner.valueToY(Math.exp(val[0]));
					}
					((BaseIndicator) owner).indent = ((BaseIndicator) owner).indent
							- owner.hoverIndex;
					owner.offset = owner.selectedIndex - owner.offset;
					// The swap above makes hoverIndex smaller than selectedIndex, so dy is
					// positive. The new indent is plot height times (the indent's y minus
					// hoverIndex) divided by dy.
					int dy = owner.selectedIndex - owner.hoverIndex;
					if (dy > 0) {
						owner
								.setIndent(owner.plotBounds.height
										* ((BaseIndicator) owner).indent / dy);
						owner.setOffset(owner.plotBounds.height * owner.offset
								/ dy);
					}
				} else if (owner.hoverIndex != -1 && owner.hoverIndex == owner.selectedIndex
						&& owner.chart.getCursorMode() != 2) {
					// Equal marks reset indent and offset to the top and left offsets.
					owner.setIndent(owner.getTopOffset());
					owner.setOffset(owner.getLeftOffset());
				}
				// Both marks are cleared whichever branch ran.
				owner.hoverIndex = owner.selectedIndex = -1;
			}
			boolean rangeAvailable = owner.chart.commitSelection();
			if (!rangeAvailable) {
				((BaseIndicator) owner).indent = xx_indent;
				owner.offset = xx_offset;
			}
			// Nonzero modes refresh the crosshair at the release point.
			if (owner.chart.getCursorMode() != 0) {
				if (!owner.chart.isShowAxis()) {
					selectAt(evt.getPoint());
				} else {
					if (BaseIndicator.showLabels == true)
						selectAt(evt.getPoint());
				}

			}

		}

		owner.chart.repaint();

	}

	/**
	 * Clears both chart selection ends and the owner's pair of marks. It runs after an item hit
	 * and when a selection is discarded.
	 */
	protected void clearSelection() {
		owner.chart.setSelectStart(-1);
		owner.chart.setSelectEnd(-1);
		owner.hoverIndex = owner.selectedIndex = -1;
	}

	/**
	 * Maps the pointer to an item index, updates the selection, crosshair and marker, then shows
	 * or hides the tooltip.
	 */
	protected void selectAt(Point p) {
		int index = owner.indexAtX(p.x);
		// In scaled mode the index may start at or past the plot's right edge, so it steps back
		// until its pixel is inside. An index below startIndex leaves the selection unchanged; one
		// at or past endIndex selects endIndex - 1.
		if (owner.chart.isScaled()) {
			while (owner.getPixelX(index) >= owner.plotLeft
					+ owner.plotBounds.width) {
				index--;
			}
		}
		if (index >= owner.startIndex && index < owner.endIndex)
			owner.chart.setSelected(index);
		else if (index >= owner.endIndex)
			owner.chart.setSelected(owner.endIndex - 1);

		owner.chart.setHoveredIndex(owner.getPixelX(index));
		owner.chart.setAnchorIndex(index);
		if (owner.chart.getAnchorIndex() >= owner.endIndex + 70)
			owner.chart.setAnchorIndex(owner.endIndex + 70 - 1);
		if (owner.plotBounds.y < p.y
				&& (owner.plotBounds.y + owner.plotBounds.height > p.y)) {
			owner.markerY = p.y;
		} else {
			owner.markerY = -1;
		}
		owner.chart.setPopupOffsetY(owner.markerY);

		// The tooltip appears only over a visible item (anchor < endIndex) with the pointer inside
		// the plot. With showMarks on, it also needs showLabels from a left press.
		if (owner.chart.getAnchorIndex() < owner.endIndex && owner.markerY != -1) {
			if (!owner.chart.isShowMarks()) {
				owner.chart.updateTooltip();
				owner.chart.showTooltip();
			} else {
				if (BaseIndicator.showLabels == true) {
					owner.chart.updateTooltip();
					owner.chart.showTooltip();
				}
			}
		} else {
			owner.chart.hideTooltip();
		}

	}

	/**
	 * Negative rotation zooms in direction 1 and positive rotation in direction -1, one zoom per
	 * notch. A rotation of -3 makes three zoom(1) calls; 0 makes none.
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		int notches = e.getWheelRotation();
		int steps = 0;
		int direction = 0;
		if (notches < 0) {
			direction = 1;
			steps = Math.abs(notches);
		} else {
			direction = -1;
			steps = notches;
		}
		for (int i = 0; i < steps; ++i) {
			owner.chart.zoom(direction);
		}
	}

	/**
	 * The owner's title sits at y 0 and each child's title on the next row, rowHeight apart. Each
	 * starts at x leftMargin + iconRows * 13 and is as wide as its text in the owner's font.
	 * Underline flags are updated with a repaint on change. The result is the owner, a child, or
	 * null.
	 */
	protected BaseIndicator findPanelAt(MouseEvent evt) {
		String panelDescription = null;

		if (owner.getIndex() != 1000) {
			panelDescription = owner.formatter.getText(Util
					.getDataKey(owner.getIndex()));
		} else {
			panelDescription = ((CustomIndicatorPanel) owner).getIndicatorName();
		}
		FontMetrics fm = owner.getGraphics().getFontMetrics();
		int leadingMargin = owner.iconRows * 13;
		int startPos = 0 + ((BaseIndicator) owner).leftMargin + leadingMargin;
		int yOffset = 0;
		Rectangle r = new Rectangle(startPos, yOffset, fm
				.stringWidth(panelDescription), BaseIndicator.rowHeight);
		// A match on the owner returns before the children are checked, so their underline flags
		// are left unchanged.
		if (r.contains(evt.getPoint())) {
			if (!owner.underlined) {
				owner.underlined = true;
				owner.repaint();
			}
			return owner;

		} else if (owner.underlined) {
			owner.underlined = false;
			owner.repaint();
		}
		BaseIndicator panel = null;
		for (int i = 0; i < owner.children.size(); i++) {
			BaseIndicator bi = (BaseIndicator) owner.children.elementAt(i);
			String indicatorName;
			if (bi.getIndex() != 1000)
				indicatorName = owner.formatter.getText(Util
						.getDataKey(bi.getIndex()));
			else
				indicatorName = ((CustomIndicatorPanel) bi).getIndicatorName();
			int offset = bi.iconRows * 13;
			startPos = 0 + ((BaseIndicator) owner).leftMargin + offset;
			// yOffset advances for every child, OrderOverlay included, so rows stay aligned even
			// though the overlay's empty rectangle never matches.
			yOffset += BaseIndicator.rowHeight;
			if (bi instanceof OrderOverlay) {
				r = new Rectangle(0, 0, 0, 0);
			} else {
				r = new Rectangle(startPos, yOffset, fm
						.stringWidth(indicatorName), BaseIndicator.rowHeight);
			}
			// Title rows do not overlap, so at most one child matches. The loop keeps going to
			// clear the other children's underlines.
			if (r.contains(evt.getPoint())) {
				if (!bi.underlined) {
					bi.underlined = true;
					owner.repaint();
				}
				panel = bi;

			} else if (bi.underlined) {
				bi.underlined = false;
				owner.repaint();
			}
		}

		return panel;
	}

	// XOR-decodes a string with a five-value rotating key
	private static String decode(String s) {
		// toCharArray returns a new array, so the input is untouched, and the result has the same
		// length.
		char[] k = s.toCharArray();
		int n = k.length;
		for (int i = 0; i < n; ++i) {
			k[i] ^= (i % 5) == 0 ? 0x31 : (i % 5) == 1 ? 0x53 : (i % 5) == 2 ? 0x5E
					: (i % 5) == 3 ? 0x64 : (i % 5) == 4 ? 0x58 : 0;
		}
		return new String(k);
	}

}
