/*
 * Lays out a stack of indicator rows over one bar series and keeps them scrolled, zoomed and
 * styled together. Bars from the observed Series arrive through update, which rebuilds or extends
 * the entries list that maps each horizontal slot to a bar or to a filler gap. startIndex,
 * endIndex and endPos then select the visible slots, and scale and padding turn them into pixels
 * through getPixelX, getMaxVisible and findIndexAt. Auto-scroll (intervalMs), fill-gaps, zoom and
 * the settings dialog all funnel through applyRange, scrollTo or setScrollOffset, which mark
 * needsRepaint and sync the range slider. Options are persisted by saveState/restoreState and
 * edited through buildSettings/applySettings, with ExecutionPolicy lookups deciding which choices
 * are honoured.
 */
package indicators;

import blue.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.SystemColor;
import java.awt.event.ComponentAdapter;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ChartContext extends JLayeredPane implements Observer {
   /**
    * Persisted as a single byte by saveState, and reset to 0 by clearSelection and setMaximized.
    */
   protected int         offset          = 0;
   /**
    * Per-slot pixel widths, used only while scaled is set; computeWidths fills it for every entry
    * plus extraSlots, indexed by entry position.
    */
   protected double[]    itemSizes       = null;
   public static int     MODE_NONE       = 0;
   public static int     MODE_ALL        = 1;
   protected ExecutionPolicy config;
   protected boolean     scaled          = false;
   private int           mode            = MODE_ALL;
   protected int         selected        = -1;
   /**
    * Rows in display order; row i sits at component i + 1 of rowPanel, which is why several
    * methods shift by one when talking to rowPanel.
    */
   protected Vector      items;
   private int           minScale        = 0;
   private int           maxScale        = 20;
   private double        scale           = minScale;
   protected double      padding;
   protected int         cursorMode      = 1;
   protected BarSeries   dataSet;
   /**
    * First visible entry; endIndex is the exclusive end clamped to itemCount, while endPos is the
    * same end unclamped and may reach itemCount + extraSlots to show empty slots on the right.
    */
   int                   startIndex      = 0;
   int                   endIndex        = 0;
   private Series dataSource;
   private int           anchorIndex     = -1;
   /**
    * Holds an x pixel position rather than an entry index: placeTooltip adds it to the popup x and
    * update passes it to findIndexAt; -1 means nothing is hovered.
    */
   private int           hoveredIndex    = -1;
   private int           popupOffsetY    = -1;
   private boolean       active          = true;
   protected int         focusIndex      = 0;
   private boolean       noData          = true;
   /**
    * -1 until a reset delivers data; afterwards the size of entries, so it counts bars plus filler
    * slots.
    */
   private int           itemCount       = -1;
   private boolean       reversed;
   /**
    * Empty slots kept to the right of the last bar; every bound check below allows positions up to
    * itemCount + extraSlots.
    */
   private int           extraSlots      = 8;
   private int           endPos;
   private boolean       dirty;
   private LegendPanel   popup;
   private ColorScheme   theme;
   private SplitPane    rowPanel;
   private double        threshold       = 0.01;
   private Color         backgroundColor;
   private boolean       showLabels      = true;
   private boolean       savedLabels     = true;
   private boolean       showTicks       = true;
   private boolean       showGrid        = false;
   private int           selectStart     = -1;
   private int           selectEnd       = -1;
   private boolean       showMarkers     = true;
   private boolean       savedMarkers    = false;
   private boolean       showValues      = false;
   private boolean       savedValues     = false;
   private boolean       useBackgroundImage = false;
   private boolean       savedBackground = false;
   private URL           imageUrl        = getClass().getResource(decodeText(""));
   private String        imageUrlText    = decodeText("");
   protected Dimension   imageSize;
   protected Image       scaledImage;
   private String        themeName;
   protected boolean     dayMode         = true;
   protected boolean     savedDayMode    = false;
   /**
    * Set once a restored state or the settings dialog picks the day mode, after which
    * setDataSource stops switching it from the bar period.
    */
   private boolean       layoutChanged   = false;
   private boolean       needsLayout     = false;
   private boolean       fillGaps        = false;
   private boolean       savedFillGaps   = false;
   public byte           style           = 2;
   private boolean       animate         = false;
   private boolean       savedAnimate    = false;
   boolean               animating;
   private boolean       useDetail;
   private boolean       tooltipEnabled;
   private boolean       locked          = false;
   private boolean       savedUseDetail  = true;
   private boolean       savedTooltip    = false;
   /**
    * Monitor that scroll methods enter with an empty block after clearing animating, so they wait
    * until any current holder releases it before changing the range.
    */
   Object                lock            = new Object();
   private SourceStatus  range;
   private String        title;
   private DocumentSource rangeFinder;
   /**
    * Default colours for the settings dialog, in the order background, grid, text, value label,
    * pointer, frame, colour 109.
    */
   private Color[]       colors;
   /**
    * One long[2] per horizontal slot: {-1, barIndex} for a real bar, {timestampMs,
    * followingBarIndex} for a filler slot added by fill-gaps.
    */
   private java.util.List entries;
   private ComponentAdapter resizeListener;
   private Vector[]      scaleChoices;
   private boolean       showAxis        = false;
   private boolean       showMarks       = false;
   private int           scaleIndex      = 0;
   private int           savedScaleIndex = scaleIndex;
   /**
    * Auto-scroll span in milliseconds: -1 turns auto-scroll off, 0 shows all bars, any other value
    * shows the last bars within that span (see autoScroll).
    */
   long                  intervalMs      = 0;
   private long          savedIntervalMs = intervalMs;
   private boolean       tooltipShown;
   /**
    * Fewest slots a visible range may cover, checked by isRangeVisible; 0 unless a system property
    * overrides it in the constructor.
    */
   private int           minSpan;
   private BaseIndicator   detailView;
   private JPanel        contentPanel;
   private boolean       maximized       = false;
   /**
    * Caps how many trailing slots the show-all view displays when isOwner allows it; StringTable
    * can override it in the constructor.
    */
   private int           widthHint       = 1000;
   private int           activeTool      = 0;
   /**
    * Set by every change that affects drawing and cleared at the end of paint.
    */
   boolean               needsRepaint;
   
   public java.util.List getEntries() {
      return entries;
   }

   /**
    * Places the right edge of the view at slot q and derives the left edge from how many slots
    * fit. Example: itemCount 100, extraSlots 8 and q 120 clamp to endPos 108 and endIndex 100;
    * with 60 slots fitting, startIndex becomes 48. Without data the range collapses to 0..0.
    */
   public void scrollTo(int q) {
      if (animating) {
         animating = false;
         synchronized (lock) {}
      }
      if (!hasData() || items == null || items.isEmpty()) {
         startIndex        = endIndex = 0;
         return;
      }
      // Any explicit scroll turns auto-scroll off, so the next new bar does not move the view.
      disableAutoScroll();
      if (q > itemCount + extraSlots) { q = itemCount + extraSlots;}
      endPos = q;
      endIndex = q > itemCount ? itemCount : q;
      int maxVisible = getMaxVisible(getAvailableWidth());
      startIndex = endPos - maxVisible > 0 ? endPos - maxVisible : 0;
      // Moves the start left until isRangeVisible accepts the range, which widens a range shorter
      // than minSpan or one that starts past the data.
      while (startIndex > 0) {
          if (isRangeVisible(startIndex, q)) { break;}
          startIndex--;
      }
      // Pulls the anchor back onto the last bar when it lies beyond the data and the view no
      // longer reaches the end.
      if (anchorIndex > itemCount && endPos < itemCount) {
          anchorIndex = itemCount-1;
      }
      // Scaled widths depend on the visible range, so they are recomputed for every new range.
      if (scaled) {  itemSizes = computeWidths(startIndex, endPos, getAvailableWidth()); }
      updateScrollBar();
      needsRepaint = true;
   }

   /**
    * Left-edge counterpart of scrollTo: offset becomes startIndex and the end follows from how
    * many slots fit. Example: offset 70 with 60 slots fitting gives endPos 130; with itemCount 100
    * and extraSlots 8 it is clamped to 108, which pulls startIndex back to 48 so the window stays
    * full.
    */
   public void setScrollOffset(int offset) {
      disableAutoScroll();
      if (animating) {
         animating = false;
         synchronized (lock) {}
      }
      if (offset < 0) { offset = 0;}
      // dirty marks unsaved view state; saveState and restoreState clear it.
      if (startIndex != offset) { dirty = true;}
      startIndex = offset;
      // Without data only the start is kept, and endIndex equals it, so the visible range is
      // empty.
      if (!hasData() || items == null || items.size() == 0) {
         endIndex = offset; return;
      }
      int maxVisible = getMaxVisible(getAvailableWidth());
      endIndex = maxVisible + offset;
      endPos = endIndex;
      if (endIndex > itemCount) {
          endIndex = itemCount;
      }
      if (endPos > itemCount + extraSlots) {
         endPos = itemCount + extraSlots;
         startIndex = endPos - maxVisible > 0 ? endPos - maxVisible : 0;
      }
      if (anchorIndex > itemCount + extraSlots && endPos < itemCount) {
          anchorIndex = itemCount-1;
      }
      if (scaled) { itemSizes = computeWidths(offset, endPos, getAvailableWidth());}
      updateScrollBar();
      needsRepaint = true;
   }

   /**
    * Modes 1 and 2 show a crosshair on the pane and every row; modes 0 and 3 restore the default
    * cursor and also drop the hover position, tooltip and each row's marker line. Any other value
    * only updates cursorMode and dirty.
    */
   public void setCursorMode(int d) {
      if (cursorMode != d) { dirty = true;}
      cursorMode = d;
      if (d == 1 || d == 2) {
         this.setCursor(Util.crosshairCursor);
         for (int i = 0; i < items.size(); i++) {
            ((BaseIndicator)items.elementAt(i)).setCursor(Util.crosshairCursor);
         }
      } else if (d == 0 || d == 3 || d == 3) {
         this.setCursor(Util.defaultCursor);
         hideTooltip();
         setHoveredIndex(-1);
         setPopupOffsetY(-1);
         for (int i = 0; i < items.size(); i++) {
            ((BaseIndicator)items.elementAt(i)).setMarkerY(-1);
            ((BaseIndicator)items.elementAt(i)).setCursor(Util.defaultCursor);
         }
         repaint();
      }
   }

   public int getFocusIndex() {
      return focusIndex;
   }

   /**
    * Moves auto-scroll from the previously focused row to row; if row is not in items the old row
    * still loses the flag and focusIndex stays unchanged.
    */
   public void setFocus(BaseIndicator row) {
      ((BaseIndicator)items.elementAt(focusIndex)).autoScroll = false;
      for (int i = 0; i < items.size(); i++) {
         if (row.equals(items.elementAt(i))) {
            focusIndex = i;
            row.autoScroll = true; break;
         }
      }
   }

   /**
    * Bars are drawn 2 * scale wide with half a scale of padding, so each slot takes 2.5 * scale
    * pixels.
    */
   public void setScale(double d) {
      scale   = d;
      padding = d / 2;
      needsLayout = true;
   }

   /**
    * Sizes slots so that every entry plus the empty slots fills the available width; the argument
    * is not used. Example: 540 px and 100 + 8 slots give padding 1 and scale 2, i.e. 5 px per slot
    * times 108 slots = 540 px.
    */
   public void fitToWidth(int i) {
      int slotCount = getItemCount() + extraSlots;
      padding = getAvailableWidth() / (double)(slotCount * 5);
      scale = padding * 2;
   }

   public boolean isReversed() {
      return reversed;
   }

   public void setHoveredIndex(int i) { hoveredIndex = i; }

   public void setAnchorIndex(int i) { anchorIndex = i; }

   public void setSelected(int i) { selected = i; }

   public Color getColor(short ckey) { return theme.getColor(ckey); }

   public ColorScheme getTheme() { return theme; }

   public int getStartIndex() { return startIndex; }

   /**
    * Returns the bar index stored in the entry at startIndex, or 0 when there are no entries or
    * startIndex is past them; for a filler entry that is the bar following the gap.
    */
   public int getStartTime() {
       if (entries != null && entries.size() != 0) {
           if (entries.size() > startIndex) {
               long[] item = (long[]) entries.get(startIndex);
               return (int)item[1];
           }
       }
       return 0;
   }

   public int getEndIndex() { return endIndex; }

   /**
    * Returns one past the bar index of the last visible entry, falling back to the last entry when
    * endIndex runs past the list; computeWidths and setFillGaps treat it and the value minus one
    * as bar positions.
    */
   public int getEndTime() {
       if (entries != null && entries.size() != 0 && endIndex > 0) {
           if (entries.size() > endIndex - 1) {
               return (int)((long[]) entries.get(endIndex - 1))[1] + 1;
           } else {
               return (int)((long[]) entries.get(entries.size() - 1))[1] + 1;
           }
       }
       return 0;
   }

   /**
    * For a filler entry returns its own timestamp; for a real bar looks the bar up and returns its
    * time. Positions outside entries count as fillers and give 0.
    */
   public long getTime(int i) {
       if (!isGap(i)) {
           if (i >= 0 && i < entries.size()) {
               long[] item = (long[]) entries.get(i);
               return item[0];
           }
           return 0;
       }
       return getDataItemAt(i).getTimeMillis();
   }

   public int getSelectedRow() { return rowPanel.getSelectedIndex(); }

   /**
    * Bar period in seconds from the data source, or -1 when none is set.
    */
   public int getInterval() {
      return dataSource != null ? dataSource.getPeriodSeconds() : -1;
   }

   public Image getScaledImage() {
      return scaledImage;
   }

   public void setShowValues(boolean x) { showValues = x; }

   public boolean isUseBackgroundImage() {
      return useBackgroundImage;
   }

   public boolean isShowValues() { return showValues; }

   /**
    * Maps the bar period in seconds to a compact code: periods of a minute and longer map to 1
    * through 10 in increasing length, sub-minute periods to 100 plus the seconds, and 0 to 0; any
    * other period, including the -1 of a missing source, gives -1.
    */
   public int getIntervalCode() {
      switch (getInterval()) {
      case 0:
         return 0;
      case 1:
         return 101;
      case 5:
         return 105;
      case 10:
         return 110;
      case 15:
         return 115;
      case 30:
         return 130;
      case 60:
         return 1;
      case 180:
         return 2;
      case 300:
         return 3;
      case 600:
         return 4;
      case 900:
         return 5;
      case 1800:
         return 6;
      case 3600:
         return 7;
      case 86400:
		 return 8;
	  case 604800:
	     return 9;
	  case 2505600:
         return 10;
	  default:
		 return -1;
      }
   }

   public void setOffset(int i)   { offset = i; }

   /**
    * Unscaled or out-of-range slots share the uniform width 2 * scale; scaled slots use the
    * per-entry width from computeWidths. Slots between itemCount and itemCount + extraSlots take
    * the uniform case even though itemSizes also holds them.
    */
   public double getItemWidth(int index) {
      if (!scaled || itemSizes == null || index >= itemCount) {
         return 2 * scale;
      }
      if (index < 0) {
          return 2 * scale;
      }
      return itemSizes[index];
   }

   public double getScale()          { return scale; }

   public double getPadding()        { return padding; }

   public int    getHoveredIndex()   { return hoveredIndex; }

   public int    getAnchorIndex()    { return anchorIndex; }

   public int    getSelected()       { return selected; }

   public int    getSelectedPosition() { return getPositionOf(selected); }

   /**
    * Translates an entry position to its bar index in the data set, or -1 for positions outside
    * the entries list.
    */
   public int    getPositionOf(int i) {
       if (i <= -1) { return -1; }
       if (i >= entries.size()) { return -1; }
       return (int)((long[])entries.get(i))[1];
   }

   public int    getCursorMode()     { return cursorMode; }

   public String getThemeName()   { return theme.getCurrentName(); }

   /**
    * Toggles between showing all rows and enlarging one row. With any selection present, the
    * selection is cleared and the row's margin shrinks unless it is the first or last row; without
    * one, the row is selected with a wider margin.
    */
   public void toggleRow(BaseIndicator row) {
      if (row.equals(detailView)) { return; }     //cannot select the detail panel
      // Row i is component i + 1 of rowPanel, so a count of 2 means a single row.
      if (rowPanel.getComponentCount() == 2) {
         return;                                          // cannot collapse the last row
      }
      if (rowPanel.hasSelection()) {
         int i = items.indexOf(row);
         if (i != 0 && i != items.size() - 1) {
            row.setBottomMargin(2);
         }
         rowPanel.clearSelection();
      } else {
         row.setBottomMargin(15);
         rowPanel.selectComponent(row);
      }
      dirty = true;
      refreshLayout();
      rowPanel.revalidate();
   }

   /**
    * Index 0 installs or replaces the first row; any other index appends. New rows take their
    * initial split size from rowPanel's working sizes, so proportions stay in line with the
    * existing rows.
    */
   public void insertRow(int i, BaseIndicator row) {
      if (i == 0) {
         if (items.isEmpty()) {
            items.addElement(row);
            rowPanel.add(row, new Integer(50), 1);
         } else {
            //reinsert as first row
            int size = rowPanel.getWorkingSizes()[1];
            // The replacement keeps the working size the old first row had, read before it is
            // removed.
            items.setElementAt(row, 0);
            rowPanel.remove(1);
            rowPanel.add(row, new Integer(size), 1);
         }
      } else if (items.size() > 1) {
         //set previous last item margin to small value
         if (rowPanel.getSelectedIndex() != items.size() - 1) {
            ((BaseIndicator) items.lastElement()).setBottomMargin(2);
         }
         items.addElement(row);
         // A later row copies the size of the current last component.
         rowPanel.add(row, new Integer(rowPanel.getWorkingSizes()[rowPanel.getComponentCount() - 1]));
      } else {
         items.addElement(row);
         // The second row starts at a third of the first row's size.
         rowPanel.add(row, new Integer(rowPanel.getWorkingSizes()[1] / 3));
      }
      // Re-asserts auto-scroll on the focused row in case it was the one replaced.
      if (items.size() > focusIndex) { ((BaseIndicator) items.elementAt(focusIndex)).autoScroll = true;}
      refreshLayout();
      revalidate();
   }

   /**
    * Disposes the row (time axis panels excepted) and takes it out of both rowPanel and items; the
    * last remaining row is read afterwards, so at least one row must remain.
    */
   public void removeRow(BaseIndicator row) {
      if (!(row instanceof TimeAxisPanel)) { row.dispose();}
      if (rowPanel.hasSelection()) { rowPanel.clearSelection();}
      rowPanel.remove(row);
      items.removeElement(row);
      if (row.isSelectable()) { ((BaseIndicator) items.lastElement()).setAnimated(true);}
      // Focus steps back one row whenever it is not already on the first, wherever the removed row
      // was.
      if (focusIndex > 0) { 
         focusIndex--; 
         ((BaseIndicator)items.elementAt(focusIndex)).autoScroll = true;
      }
      ((BaseIndicator) items.lastElement()).setBottomMargin(15);
      refreshLayout();
      revalidate();
   }

   public void removeRowById(int row_id) {
      BaseIndicator row = null;
      for (int i = 0; i < items.size(); i++) {
         BaseIndicator candidate = (BaseIndicator) items.get(i);
         if (candidate.getIndex() == row_id) {
            row = candidate;
            break;
         }
      }
      if (row != null) { removeRow(row); }
   }

   /** Resets the bottom margin of all rows; the focused row gets a larger one */
   public void refreshLayout() {
      for (int i = 0; i < items.size(); i++) {
         getRow(i).setBottomMargin(15);
      }
      // getFocusedRow prefers the detail view, then the selected row, then the last row, so the
      // larger margin follows that order rather than focusIndex.
      getFocusedRow().setBottomMargin(28);
   }

   public int getRowCount() {
      // rowPanel holds one component ahead of the rows, so it is left out of the count.
      return rowPanel.getComponentCount() - 1;
   }

   /**
    * Disposes every row but the first, removing component 2 each time because rows start at
    * component 1, then strips the first row's child indicators.
    */
   public void resetRows() {
      while (items.size() > 1) {
         ((BaseIndicator) items.remove(1)).dispose();
         rowPanel.remove(2);
      }
      focusIndex = 0;
      ((BaseIndicator) items.elementAt(0)).removeAllChildren();
   }

   public void setFirstRowStyle(int i) {
       if (items.firstElement() instanceof BaseIndicator2) {
           BaseIndicator2 firstRow = (BaseIndicator2) items.firstElement();
           firstRow.setChartType(i);
       }
   }

   /**
    * Number of slots that fit in width at the current scale. Example: width 600, scale 4, padding
    * 2 gives 600 / 10 = 60. In scaled mode the count is capped at all entries plus extraSlots.
    */
   public int getMaxVisible(int width) {
       int maxVisible = (int)(width / (2 * scale + padding));
       if (scaled && maxVisible > getItemCount() + extraSlots) {
           maxVisible = getItemCount() + extraSlots;
       }
       return maxVisible;
   }

   /**
    * Builds per-entry widths in which real bars are proportional to volume + 1 and filler or empty
    * slots get one uniform weight, timeStep. The sums run from startIndex1 to endIndex, but the
    * array covers every entry plus extraSlots. Returns null when the start is past the data.
    */
   private double[] computeWidths(int startIndex1, int endPos, int width) {
      if (startIndex1 >= itemCount) { return null; } // if startIndex1 is out of range
      long    totalVol = 0, timeSpan;
      int     visibleItems = 0, totalMissing = 0;
      long    timeStep;
      double[] sizes = null;
      // Real bars add volume + 1 to totalVol; filler entries are counted in visibleItems.
      for (int i = startIndex1; i < endIndex; i++) {
         if (isGap(i)) {
            totalVol += getDataItem(i).getVolume() + 1;
         } else {
            visibleItems++;
         }
      }
      // Uniform slots are the fillers in range plus the empty slots between endIndex and endPos.
      totalMissing = visibleItems + (endPos - endIndex);
      timeSpan = getEndTime() - getStartTime();
      // Integer division: timeStep is the total weight per unit of bar-index span, and each
      // uniform slot then adds that weight to the total.
      timeStep = totalVol / timeSpan;
      totalVol = (totalVol + (timeStep * totalMissing));
      // Example: bars of volume 9 and 19, one filler, two empty slots, timeSpan 2, width 400,
      // padding 2, a range of 5 slots: totalVol 30, timeStep 15, total 75; scaleF = (400 - 10) /
      // 75 / 2 = 2.6, so the bars get 52 and 104 px and each uniform slot 78 px, which with
      // padding add up to 400.
      double scaleF = width - (int)((endPos-startIndex1) * padding); // available width in pixels 
      scaleF = scaleF / totalVol / 2; // scale factor = pixels per volume unit
      sizes = new double[(itemCount + extraSlots)];
      for (int i = itemCount; i < itemCount + extraSlots; i++) {
         sizes[i] = 2 * (timeStep * scaleF); // default empty slots width
      }
      for (int i = 0; i < itemCount; i++) {
         if (isGap(i)) {
            sizes[i] = 2 * ((getDataItem(i).getVolume() + 1) * scaleF);
         } else {
            sizes[i] = 2 * (timeStep * scaleF);
         }
      }
      return sizes;
   }

   /**
    * Before painting children, reloads and rescales the background image whenever the component
    * size has changed and the policy does not forbid it; MediaTracker blocks until the scaled copy
    * is ready so it can be drawn in this pass. If loading fails, both cached fields are cleared so
    * the next paint tries again.
    */
   @Override
   public void paint(Graphics g) {
      if (useBackgroundImage && !ExecutionPolicy.ZERO.equals(config.getByName(decodeText("")))) {
         if (imageSize == null || !imageSize.equals(getSize())) {
            ImageIcon icon = new ImageIcon(imageUrl);
            imageSize = getSize();
            if (icon.getImageLoadStatus() == MediaTracker.COMPLETE) {
               scaledImage = icon.getImage().getScaledInstance(imageSize.width, imageSize.height, Image.SCALE_FAST);
               MediaTracker tracker = new MediaTracker(this);
               tracker.addImage(scaledImage, 0);
               try { tracker.waitForAll(); } catch (InterruptedException ie) { }
            } else {
               scaledImage = null;
               imageSize = null;
            }
         }
      }
      if (detailView != null) {
         detailView.repaint();
      }
      super.paint(g);  // paints components
      needsRepaint = false;
   }

   /**
    * Syncs the range slider with the view: range 0 to itemCount + extraSlots, extent = slots that
    * fit, value = startIndex. The slider is found by position in the parent hierarchy, which
    * differs with and without the detail view, so changes to that layout must be mirrored here.
    * With no items both bounds collapse to 0.
    */
   public void updateScrollBar() {
      JPanel panel = null;
      RangeSlider slider = null;
      if (useDetail) {
         slider = (RangeSlider) ((JPanel)((JPanel)((JPanel) getParent()).getComponent(2)).getComponent(1)).getComponent(0);
      } else {
         slider = (RangeSlider) ((JPanel) getParent()).getComponent(1);
      }
      if (itemCount > 0) {
         int maxVisible = getMaxVisible(getAvailableWidth());
         slider.setMaximum(itemCount + extraSlots);      // roof
         slider.setMinimum(0);
         slider.setExtentSilently(maxVisible);  // window size
         slider.setValueSilently(startIndex);  // window start pos
         slider.setExtentSilently(maxVisible);  // window size
      } else {
         slider.setMaximum(0);
         slider.setMinimum(0);
      }
      slider.repaint();
   }

   // returns the entire data series
   public BarSeries getDataSet() { return dataSet; }

   /**
    * Returns the bar only for real-bar entries (isGap true, first element -1); filler positions
    * give null.
    */
   public Bar getDataItem(int index) {
      if (isGap(index)) {
         return getDataItemAt(index);
      }
      return null;
   }

   /**
    * Converts a bar index to an entry position: skips past the first steps real-bar entries, then
    * advances to the next real bar before endIndex. Example: entries [bar0, filler, bar1, bar2]
    * and steps 2 yield 3, the entry of bar2. steps must not exceed the number of bar entries.
    */
   public int findVisibleIndex(int steps) {
      int i = 0;
      int step = 0;
      for (step = 0; step < steps;) {
         if (isGap(i)) {
            step += 1;
         }
         i += 1;
      }
      while (i < endIndex) {
         if (isGap(i)) { break;}
         i += 1;
      }
      return i;
   }

   /**
    * Filler entries resolve to the bar that follows the gap, since they store that bar's index.
    */
   public Bar getDataItemAt(int index) {
      return dataSet.getBar((int)((long[]) entries.get(index))[1]);
   }

   /**
    * Clamps an entry position into the data and returns its bar index; at least one entry must
    * exist.
    */
   public int clampIndex(int barIndex) {
      if (barIndex >= itemCount) {
         barIndex = itemCount - 1;
      } else if (barIndex < 0) {
         barIndex = 0;
      }
      return (int)((long[]) entries.get(barIndex))[1];
   }

   public int    getMode()                  { return mode; }

   public void   setMode(int i)             { mode = i;    }

   public double getThreshold()             { return threshold; }

   public void   setThreshold(double d)     { threshold = d; }

   /**
    * Reversed layout pins every row's plot area at x = 90, otherwise restores each row's own left
    * margin; the current range is then reapplied without animation because the plot width changed.
    */
   public void   setReversed(boolean newValue) {
      reversed = newValue;
      for (int i = 0; i < items.size(); i++) {
         BaseIndicator row = (BaseIndicator) items.elementAt(i);
         if (!reversed) {
            row.setPlotLeft(row.getLeftMargin());
         } else {
            row.setPlotLeft(90);
         }
      }
      scrollRange(startIndex, endPos, false);
      needsRepaint = true;
      repaint();
   }

   public boolean isScaled() { return scaled; }

   /**
    * Turning scaling on recomputes widths for the current range; turning it off leaves the old
    * array, which getItemWidth ignores while unscaled.
    */
   public void setScaled(boolean b) {
      scaled = b;
      if (scaled) { itemSizes = computeWidths(startIndex, endPos, getAvailableWidth());}
   }

   /**
    * Swaps the observed series unless the status is ready. Cells are cleared between unsubscribing
    * and subscribing so no row keeps items from the old series, and day mode follows the new bar
    * period (daily or longer turns it off) unless it was chosen explicitly.
    */
   public synchronized void setDataSource(Series barAggregator) {
      if (range.isReady()) { return;}         // don't allow change if ready
      dataSource.deleteObserver(this);
      dataSource = null;
      resetCells();
      dataSource = barAggregator;
      noData = true;
      dataSource.subscribe(this);
      //day mode
      if (getInterval() >= 86400 && !layoutChanged) {
         if (dayMode) {
            dayMode = false;
            needsLayout = true;
         }
      } else if (getInterval() < 86400 && !layoutChanged) {
         if (!dayMode) {
            dayMode = true;
            needsLayout = true;
         }
      }
   }

   // status of the data source at the time of the last bar
   private SourceStatus findRange(BarSeries newDataSet) {
      // Needs a non-empty series; update checks the size before calling.
      Bar last = newDataSet.getBar(newDataSet.getSize()-1);
      return rangeFinder.getStatus(last.getTimeMillis());
   }

   public  SourceStatus getRange() { return range; }

   public void setRange(boolean severed,  int errorInfo) {
      range = new SourceStatus(severed, errorInfo);
   }

   /**
    * True once the series reports ready and the source status is not ready; scroll and fill-gaps
    * paths check it before touching entries.
    */
   public boolean hasData() {
      return dataSet != null && dataSet.isReady() && !range.isReady();
   }

   /**
    * Pixel offset of a slot from the plot's left edge. Unscaled: (index - startIndex) * (2 * scale
    * + padding), e.g. index 12, start 10, scale 4, padding 2 gives 20. Scaled: sums widths plus
    * padding, negative for slots left of the view. Integer.MIN_VALUE flags indexes outside all
    * slots.
    */
   public int getPixelX(int index) {
      double cumulative = 0;
      if (index < 0 || index >= itemCount + extraSlots) {
          return Integer.MIN_VALUE;
      }
      if (scaled) {
         if (index < startIndex && itemSizes != null) {
            // if index is out of the plot area to the left, compute negative dist. 
            for (int i = index; i < startIndex; i++) {
               cumulative += itemSizes[i] + padding;
            }
            return (int) -cumulative; 
         }
         if (itemSizes != null) {
            for (int i = startIndex; i < index; i++) {
               cumulative += itemSizes[i] + padding;
            }
         }
         return (int) cumulative;
      } 
      return (int)((index - startIndex)*(2*scale + padding));
   }

   /**
    * True for entries whose first element is -1, which addEntries writes for each real bar; filler
    * entries hold a timestamp there, and out-of-range positions give false.
    */
   public boolean isGap(int index) {
      if (index >= 0 && index < entries.size()) {
          return ((long[]) entries.get(index))[0] == -1;
      }
      return false;
   }

   public  int     getOffset() { return offset; }

   public  boolean isActive()  { return active; }

   /**
    * Walks slots from startIndex, adding each width and padding from the first row's plot left,
    * and returns the first slot whose right edge reaches x. Negative x gives startIndex and x
    * beyond the view gives endPos - 1; the padding between two slots belongs to the following
    * slot.
    */
   public int findIndexAt(int x) {
       int n = startIndex;
       if (x < 0) { return n; }
       double lineStart = ((BaseIndicator) items.firstElement()).getPlotLeft();
       while (true) {
           double lineEnd = lineStart + getItemWidth(n);
           if (lineEnd >= x) {
               return n;
           } 
           lineStart = lineEnd + padding;
           n++;
           if (n >= endPos) {
               return endPos - 1;
           }
       }
   }

   /**
    * Empties every row's items and schedules a repaint; setDataSource calls it when switching
    * series.
    */
   public void resetCells() {
      for (int i = 0; i < items.size(); i++) {
         ((BaseIndicator) items.elementAt(i)).clearItems();
      }
      needsRepaint = true;
      repaint();
   }

   public void redrawCells() {
      for (int i = 0; i < items.size(); i++) {
         ((BaseIndicator) items.elementAt(i)).removeCompletedItem();
      }
      needsRepaint = true;
      repaint();
   }

   /**
    * Changes how many slots fit: -1 adds a quarter of the current count, 1 removes a fifth, then
    * sets the scale that fits that many. Example: 60 slots in 600 px zoomed out gives 75 slots and
    * step 600 / 75 / 5 * 2 = 3.2, i.e. 8 px slots. Any result that would leave an invalid range
    * restores scale, padding and needsLayout and returns.
    */
   public void zoom(int direction) {
      // direction -1 shows more bars, +1 shows fewer bars
      if (animating) {
         animating = false;
      }
      double  stepSize = 1.0;      // new step size
      int     boundedLength = getAvailableWidth();
      int     effectiveEndPos = getMaxVisible(boundedLength);
      int     prevMaxVisible = Math.max(getMaxVisible(boundedLength), effectiveEndPos);      
      double  prevScale = scale;
      double  prevPadding = padding;
      //save previous plot values
      boolean prevNeedsLayout = needsLayout;
      int maxVisible = effectiveEndPos;
      switch (direction) {
      case -1:  //zoom out (show more data, smaller bars)
         maxVisible += prevMaxVisible / 4;
         break;
      case 1:  //zoom in (show less data, larger bars)
         maxVisible -= prevMaxVisible / 5;
         break;
      } 
      // Zooming in never goes below minSpan slots.
      if (direction == 1 && minSpan > maxVisible) {
          return;
      }
      if (isScaled() && maxVisible > itemCount + extraSlots) { maxVisible = itemCount + extraSlots;}
      stepSize = (double) boundedLength / maxVisible / 5 * 2;
      // Zooming out past all data is refused once the whole series would take less than 15% of the
      // width.
      if (-1 == direction && maxVisible > itemCount + extraSlots) {
         if (2 * stepSize * (itemCount + extraSlots) < 0.15 * boundedLength) {
            return;
         }
      }
      setScale(stepSize);
      // At the left edge, zooming out keeps the start and rebuilds the end from it when that range
      // is valid.
      if (getStartIndex() == 0 && direction == -1) {
         int index = startIndex;
         int n1 = Math.max(index, 0);
         int visibleCount = getMaxVisible(boundedLength);
         int rangeEnd = visibleCount + n1;
         int n2 = Math.min(rangeEnd, itemCount);
         if (rangeEnd > itemCount + extraSlots) {
             n1 = Math.max(itemCount + extraSlots - visibleCount, 0);
         }
         if (!isRangeVisible(n1,n2+1)) {
            scale  = prevScale;
            padding = prevPadding;
            needsLayout = prevNeedsLayout; 
         } else {
            setScrollOffset(getStartIndex());
         }
      }
      // The zoom pivots on the right edge: the candidate start is endPos minus the new slot count.
      int n3 = Math.min(endPos, itemCount + extraSlots);
      int n4 = Math.min(n3,itemCount);
      if (!isRangeVisible(Math.max(0, n3 - getMaxVisible(boundedLength)), n4+1)) {  // range is too short or too far left on data set
         scale   = prevScale;
         padding = prevPadding;
         needsLayout = prevNeedsLayout;
         return;
      }
      // scrollTo keeps endPos and recomputes startIndex for the new scale.
      scrollTo(endPos);
      needsRepaint = true;
      repaint();
   }

   public void clearSelection() {
      for (int i = 0; i < items.size(); i++) {
          BaseIndicator row = (BaseIndicator) items.elementAt(i);
          row.extendItem();
      }
      offset = 0;
      needsRepaint = true;
      repaint();
   }

   /**
    * Observer callback from the data source. It refreshes the cached series and source status and
    * logs when the status is ready, then handles EVENT_RESET by rebuilding entries and the view,
    * or EVENT_NEW_BAR by appending the newest bar and either auto-scrolling or extending a view
    * that already reaches the end. Every row and the detail view then get the event, and the
    * tooltip and rows are refreshed.
    */
   public void update(Observable dataEvent, Object type) {
      dataSet = dataSource.getSeries();
      int oldCount = itemCount;
      if (dataSet != null && dataSet.getSize() > 0) {
         range = findRange(dataSet);
         if (range.isReady()) {
            if (Series.EVENT_RESET.equals(type)) {
               AppActions.log(-1, decodeText("") + Util.formatQuote(dataSet.getBar(dataSet.getSize()-1)));
            } else if (Series.EVENT_UPDATE.equals(type)) {
               AppActions.log(-1, decodeText("") + Util.formatQuote(dataSet.getBar(dataSet.getSize()-1)));
            } else {
               AppActions.log(-1, decodeText("") + System.currentTimeMillis());
            }
         }
      }
      // noData stays set so the next NEW_BAR that brings data re-checks the auto-scroll span.
      if (!hasData()) {
         noData = true;                                 // set this so that we notice later new data
         repaint(); return;
      }
      if (Series.EVENT_RESET.equals(type)) {
         if (dataSet.getInstrument() != null) {
            ((BaseIndicator2) getRow(0)).setLabel(dataSet.getInstrument().getName());
         }
         resetFirstRow();
         reload();
         rebuildEntries();
         itemCount = entries.size();
         setSelected(itemCount - 1);
         noData = (itemCount == 0);
         // A span shorter than one bar period, or auto-scroll off, falls back to show-all.
         // Example: daily bars (86400 s) with a one-hour span (3600000 ms, 3600 s) reset
         // intervalMs to 0.
         if (getInterval() > (intervalMs / 1000) || intervalMs == -1) {
            needsLayout = true; 
            intervalMs  = 0;
            savedIntervalMs = intervalMs;
         }
         autoScroll();
         // An empty series puts the indexes back to their initial values and collapses the slider.
         if (noData) {                             // no items, so re-init:
            selected    = -1;
            hoveredIndex  = -1;
            anchorIndex = -1;
            itemCount   = -1;
            startIndex  = 0;
            endIndex    = 0;
            hideTooltip();
            updateScrollBar();                  // hide the range slider
         }
      } else if (Series.EVENT_NEW_BAR.equals(type)) {
         // Only the newest bar is appended, preceded by fillers when fill-gaps is on.
         addEntries(dataSet.getSize() - 1, dataSource.getPeriodSeconds());
         itemCount   = entries.size();
         if (noData) {
            if (getInterval() > (intervalMs / 1000) || intervalMs == -1) {
               needsLayout = true;
               intervalMs  = 0;
               savedIntervalMs = intervalMs;
            }
            noData = false;
         }
         // Auto-scroll on: the range is recomputed and the selection follows the hovered pixel, or
         // the last visible entry when nothing is hovered.
         if (intervalMs != -1) {
            autoScroll();
            int n = -1 == getHoveredIndex() ? endIndex : findIndexAt(getHoveredIndex());
            setSelected(n < endIndex ? n : endIndex - 1);
         } else {
            // Auto-scroll off: a view pinned to the very end (endPos at the old count +
            // extraSlots) follows the new bar; a view already showing empty slots past the old
            // data just grows endIndex to include it.
            if (endPos == oldCount + extraSlots) {
               scrollTo(itemCount + extraSlots);
               anchorIndex = findIndexAt(getHoveredIndex());
               setSelected(anchorIndex < endIndex ? anchorIndex : endIndex - 1);
            } else if (endPos > oldCount) {
               endIndex++;
               setSelected(anchorIndex < endIndex ? anchorIndex : endIndex - 1);
            }
         }
         updateScrollBar();
      }
      for (int i = 0; i < items.size(); i++) {
         ((BaseIndicator)items.elementAt(i)).onEvent(type);
      }
      if (detailView != null) {
         detailView.onEvent(type);
      }
      // The tooltip only updates for a selection inside the visible range.
      if (getSelected() < endIndex) {
         updateTooltip();
      }
      // Rows are redrawn only when the view reaches the last entry, where new data appears.
      if (getEndPos() >= itemCount) {
         redrawRows();
         repaint();
      }
   }

   /**
    * Recreates entries from the whole series while holding the series' monitor, so the loop sees a
    * consistent size.
    */
   private void rebuildEntries() {
      synchronized (dataSet) {
          entries = new ArrayList<long[]>(dataSet.getSize());
          int intervalSeconds = getInterval();
          for (int i = 0; i < dataSet.getSize(); i++) {
              addEntries(i, intervalSeconds);
          }
      }
   }

   /**
    * Appends the entries for bar index: fillers for each missing period since the previous bar
    * when fill-gaps is on, then the bar itself. Bar 0 always opens the list without fillers, and a
    * zero period is treated as 10 seconds.
    */
   private void addEntries(int index, int intervalSeconds) {
       if (index == 0) {
          if (entries == null) {
              entries = new ArrayList<long[]>();
          }
          long[] t0 = {-1, 0};
          entries.add(t0);
          return;
       } 
       Bar prev = dataSet.getBar(index - 1);
       Bar curr = dataSet.getBar(index);
       long intervalMs = (intervalSeconds != 0) ? intervalSeconds * 1000L : 10000;
       if (fillGaps) {
          int steps = countGaps(prev, curr, intervalMs);
          for (int n = 0; n < steps; n++) {
             // Filler k is stamped with the previous bar's time plus k periods, e.g. one-minute
             // bars at 10:00 and 10:05 give fillers at 10:01 through 10:04.
             long gapMs = prev.getTimeMillis() + intervalMs * (n + 1);
             entries.add(new long[]{gapMs, index});
          }
       }
       entries.add(new long[]{-1, index});
   }

   /**
    * Number of missing periods between two bars. Below a day only bars on the same day count:
    * ceil(diff / period) - 1, so 10:00 to 10:05 with one-minute bars gives 4 and an overnight jump
    * gives 0. For daily or longer periods the ratio is rounded, so a three-day jump with daily
    * bars gives 2.
    */
   private int countGaps(Bar first, Bar second, long milliseconds) {
       int steps;
       if (milliseconds < 86400000) {
          if (first.getDay() == second.getDay()) {
              long diffMs = second.getTimeMillis() - first.getTimeMillis();
              double barCount = Math.ceil((double) diffMs / milliseconds);
              steps = (int)barCount - 1;
          } else {
              steps = 0;
          }
       } else {
          long diff = second.getTimeMillis() - first.getTimeMillis();
          double diffInDays = (double) diff / milliseconds;
          steps = (int) Math.round(diffInDays) - 1;
       }
       return steps;
    }

   public Series getDataSource() { return dataSource; }

   public void selectRow(int row) {
      setFocus((BaseIndicator)items.elementAt(row));
   }

   /**
    * Serialises view options into a map: chart-wide flags and colours go into a nested option map
    * under listKey, and view position, scale, each row's state and items, and the split sizes go
    * at the top level. Booleans are stored as Byte 0/1 and the offset is cast to a byte, so only
    * -128..127 round-trips. restoreState reads the same keys with the same casts, so both sides
    * must change together.
    */
   public HashMap saveState() {
      HashMap state = new HashMap(), opt = new HashMap();
      ArrayList tids = new ArrayList(), defs = new ArrayList();
      state.put(ConfigKeys.settingCode90210, SettingsMigrator.currentVersion);      //config version #
      opt.put(ConfigKeys.settingCode101, new Byte(dayMode ? (byte) 1 : (byte) 0));
      opt.put(ConfigKeys.settingCode102, new Byte(showLabels ? (byte) 1 : (byte) 0));
      opt.put(ConfigKeys.settingCode103, new Byte(showMarkers ? (byte) 1 : (byte) 0));
      opt.put(ConfigKeys.settingCode104, new Byte(showValues ? (byte) 1 : (byte) 0));
      opt.put(ConfigKeys.settingCode105, new Byte(fillGaps ? (byte) 1 : (byte) 0));
      opt.put(ConfigKeys.settingCode106, new Long(intervalMs));
      opt.put(ConfigKeys.settingCode107, new Byte(animate ? (byte) 1 : (byte) 0));
      opt.put(ConfigKeys.settingCode108, new Byte(useBackgroundImage ? (byte) 1 : (byte) 0));
      opt.put(ConfigKeys.settingCode109, new String(imageUrl.toString()));
      opt.put(ConfigKeys.settingCode110, getColor((short)4));        //background
      opt.put(ConfigKeys.settingCode111, getColor((short)109));
      opt.put(ConfigKeys.settingCode112, getColor((short)3));
      opt.put(ConfigKeys.settingCode113, getColor((short)1));
      opt.put(ConfigKeys.settingCode114, getColor((short)51));
      Color c = getColor((short)102);
      // restoreState turns an opaque stored value back into alpha 119.
      opt.put(ConfigKeys.settingCode115, new Color(c.getRed(), c.getGreen(), c.getBlue()));      //color is saved as opaque
      opt.put(ConfigKeys.settingCode116, getColor((short)10));
      opt.put(ConfigKeys.settingCode117, new Byte(useDetail ? (byte) 1 : (byte) 0));
      opt.put(ConfigKeys.settingCode118, new Byte(tooltipEnabled ? (byte) 1 : (byte) 0));
      opt.put(ConfigKeys.settingCode119, new Integer(scaleIndex));
      opt.put(ConfigKeys.settingCode120, new Byte(showAxis ? (byte) 1 : (byte) 0));
      opt.put(ConfigKeys.settingCode121, new Byte(showMarks ? (byte) 1 : (byte) 0));
      state.put(ConfigKeys.listKey, opt);
      state.put(ConfigKeys.settingCode2, theme.getCurrentName());
      state.put(ConfigKeys.settingCode31, new Byte((byte) offset));
      state.put(ConfigKeys.settingCode4, new Integer(mode));
      state.put(ConfigKeys.settingCode34, new Integer(cursorMode));
      state.put(ConfigKeys.scoreKey, new Double(scale));
      state.put(ConfigKeys.settingCode6, new Integer(endPos));
      state.put(ConfigKeys.settingCode16, new Byte(style));
      state.put(ConfigKeys.settingCode17, isReversed() ? new Byte((byte) 1) : new Byte((byte) 0));
      state.put(ConfigKeys.settingCode22, new Integer(extraSlots));
      state.put(ConfigKeys.flagKey, new Byte(fillGaps ? (byte) 1 : (byte) 0));
      // The reference time is the entry before the last one when real data exists, otherwise the
      // current clock.
      if (dataSet != null && dataSet.getSize() > 1 && !range.isReady()) {
         state.put(ConfigKeys.settingCode21, new Long(getTime(itemCount - 2)));
      } else {
         state.put(ConfigKeys.settingCode21, new Long(System.currentTimeMillis()));
      }
      for (int i = 0; i < items.size(); i++) {
         BaseIndicator row = (BaseIndicator) items.elementAt(i);
         tids.add(i, row.saveState());
         defs.add(i, row.saveItems());
      }
      state.put(ConfigKeys.layersKey, tids);
      state.put(ConfigKeys.settingCode0, defs);
      // Split state is the selected component index followed by the sizes from index 1 on, as
      // Doubles; index 0 belongs to the component ahead of the rows.
      ArrayList split = new ArrayList();
      split.add(new Integer(rowPanel.getSelectedIndex()));
      int sizes[] = ((SplitLayout) rowPanel.getLayout()).getSizes();
      for (int i = 1; i < sizes.length; i++) {
         split.add(new Double(sizes[i]));
      }
      state.put(ConfigKeys.settingCode18, split);
      if (detailView != null) {
         state.put(ConfigKeys.settingCode26, detailView.saveState());
      }
      state.put(ConfigKeys.settingCode122, new Integer(this.getWidth()));
      state.put(ConfigKeys.settingCode123, new Integer(this.getHeight()));
      state.put(ConfigKeys.settingCode124, new Boolean(false));
      dirty = false;
      return state;
   }

   /**
    * Applies a map from saveState. Layout is restored first (size, selected row, split sizes),
    * then option flags, each gated by the execution policy, then mode, direction, scale, cursor,
    * style, offset and the first row's chart type. intervalMs is assigned last because scrollTo
    * and setFillGaps above go through disableAutoScroll and would otherwise leave it at -1.
    */
   public void restoreState(HashMap state) {
      Integer wState = (Integer) state.get(ConfigKeys.settingCode122);
      Integer hState = (Integer) state.get(ConfigKeys.settingCode123);
      if (wState != null && hState != null) {
         setSize(wState.intValue(), hState.intValue());
      }
      List split = (List) state.get(ConfigKeys.settingCode18);
      HashMap opt = (HashMap) state.get(ConfigKeys.listKey);
      int selectedRow = ((Integer)split.get(0)).intValue();
      // -1 or an out-of-range index is passed unchanged; a real row index is shifted by one
      // because rows start at component 1 of rowPanel.
      if (selectedRow == -1 || selectedRow >= getRowCount()) {
         rowPanel.setSelectedIndex(selectedRow);
      } else {
         rowPanel.setSelectedIndex(selectedRow + 1);
         selectRow(selectedRow);
      }
      int sizes[] = new int[split.size()];
      sizes[0] = 0;
      for (int i = 1; i < split.size(); i++) {
         sizes[i] = ((Double) split.get(i)).intValue();
      }
      int layoutSize = ((SplitLayout) rowPanel.getLayout()).getSizes().length;
      // A saved layout with a different number of rows is replaced by defaults: 50 units for the
      // first row and 25 for each other row.
      if (layoutSize != sizes.length) {
         sizes = new int[layoutSize];
         sizes[0] = 0; sizes[1] = 50;   //first row extends
         for (int i = 2; i < sizes.length; i++) {
            sizes[i] = 25;   //other rows are 1/2 units
         }
      }
      ((SplitLayout) rowPanel.getLayout()).setSizes(sizes);
      long interval = 0;
      if (opt != null) {
         boolean newDayMode = (((Byte)opt.get(ConfigKeys.settingCode101)).intValue() == 1);
         if (newDayMode != dayMode) {
            dayMode = newDayMode;
            layoutChanged = true;
         }
         showLabels = (((Byte)opt.get(ConfigKeys.settingCode102)).intValue() == 1);
         showLabels = (showLabels && isVisibleFor(decodeText("")));
         showMarkers = (((Byte)opt.get(ConfigKeys.settingCode103)).intValue() == 1);
         showValues = (((Byte)opt.get(ConfigKeys.settingCode104)).intValue() == 1);
         showValues = (showValues && isVisibleFor(decodeText("")));
         fillGaps = (((Byte)opt.get(ConfigKeys.settingCode105)).intValue() == 1);
         fillGaps = (fillGaps && isVisibleFor(decodeText("")));
         // setFillGaps rebuilds entries when data is already present, so the flag takes effect at
         // once.
         setFillGaps(fillGaps);
         interval = ((Long)opt.get(ConfigKeys.settingCode106)).longValue();
         // Policy can force auto-scroll off regardless of the saved span.
         if (!isVisibleFor(decodeText(""))) {
            interval = -1;
         }
         animate = (((Byte)opt.get(ConfigKeys.settingCode107)).intValue() == 1);
         animate = (animate && isVisibleFor(decodeText("")));
         useBackgroundImage = (((Byte)opt.get(ConfigKeys.settingCode108)).intValue() == 1);
         try {
            imageUrlText = (String)opt.get(ConfigKeys.settingCode109);
            if (imageUrlText.indexOf(decodeText("")) != -1) {
               imageUrlText = imageUrlText.substring(imageUrlText.indexOf("") + 1);
            }
            imageUrl = new URL(imageUrlText);
         } catch (MalformedURLException me) {
            imageUrl = getClass().getResource(decodeText(""));
         }
         // always reset background image, even if it failed to load properly:
         imageSize = null;
         if (isVisibleFor(decodeText(""))) {
            theme.setColor((short)4, (Color)opt.get(ConfigKeys.settingCode110));
            theme.setColor((short)109, (Color)opt.get(ConfigKeys.settingCode111));
            theme.setColor((short)3, (Color)opt.get(ConfigKeys.settingCode112));
            theme.setColor((short)1, (Color)opt.get(ConfigKeys.settingCode113));
            theme.setColor((short)51, (Color)opt.get(ConfigKeys.settingCode114));
            Color c = (Color)opt.get(ConfigKeys.settingCode115);
            // Opaque saved pointer colours get alpha 119 back; translucent ones are used as
            // stored.
            if (c.getAlpha() == 255) {
		       theme.setColor((short)102, new Color(c.getRed(), c.getGreen(), c.getBlue(), 119));
            } else {
               theme.setColor((short)102, c);
            }
            theme.setColor((short)10, (Color)opt.get(ConfigKeys.settingCode116));
            popup.setBackground(theme.getColor((short) 4));
         }
         if (isPermitted(decodeText(""))) {
            useDetail = (((Byte)opt.get(ConfigKeys.settingCode117)).intValue() == 1);
            if (useDetail) {
               if (detailView == null) {
                  ((ChartPanel3)getParent()).showSplitLayout();
                  //prime the detail view with some data
                  detailView.onEvent(Series.EVENT_RESET);
               }
            } else {
               if (detailView != null) { detachDetail(); }
            }
         }
         if (isPermitted(decodeText(""))) {
            tooltipEnabled = (((Byte)opt.get(ConfigKeys.settingCode118)).intValue() == 1);
         }
         if (isPermitted(decodeText(""))) {
            scaleIndex = ((Integer)opt.get(ConfigKeys.settingCode119)).intValue();
         }
         if (isPermitted(decodeText(""))) {
            showAxis = (((Byte)opt.get(ConfigKeys.settingCode120)).intValue() == 1);
         }
         if (isPermitted(decodeText(""))) {
            showMarks = (((Byte)opt.get(ConfigKeys.settingCode121)).intValue() == 1);
         }
         if (!showLabels) {
            resetFirstRow();
         }
      } else {
         // Without an option map, flags fall back to defaults and the remaining settings keep
         // their current values.
         dayMode = true;
         showLabels = (isVisibleFor(decodeText("")));
         showMarkers = true;
         showValues = false;
         useBackgroundImage = false;
      }
      // Mode, cursor, style and chart type follow one pattern: a policy flag may force a value,
      // otherwise the saved value is used, and a second check reinstates the saved value when the
      // policy allows that particular one.
      int oldMode = ((Integer)state.get(ConfigKeys.settingCode4)).intValue();
      if (isVisibleFor(decodeText(""))) {
          setMode(MODE_ALL);
      } else if (isVisibleFor(decodeText(""))) {
          setMode(MODE_NONE);
      } else {
          setMode(oldMode);
      }
      if ( (oldMode == MODE_NONE && isVisibleFor(decodeText("")))
         || (oldMode == MODE_ALL && isVisibleFor(decodeText("")))) {
         setMode(oldMode);
      }
      reversed = ((Byte)state.get(ConfigKeys.settingCode17)).byteValue() == 1 && isVisibleFor(decodeText(""));
      setReversed(reversed);
      double scale = ((Double)state.get(ConfigKeys.scoreKey)).doubleValue();
      // The saved scale applies when it lies above minScale or below maxScale and the matching
      // policy entry allows it.
      if (minScale < scale && isVisibleFor(decodeText("")) || maxScale > scale && isVisibleFor(decodeText(""))) {
         setScale(scale);
      }
      // Reapplies the view so the restored scale decides the range; this turns auto-scroll off
      // until intervalMs is set below.
      scrollTo(endIndex);
      int cursor = ((Integer)state.get(ConfigKeys.settingCode34)).intValue();
      if (isVisibleFor(decodeText(""))) {
         setCursorMode(1);
      } else if (isVisibleFor(decodeText(""))) {
         setCursorMode(0);
      } else if (isVisibleFor(decodeText(""))) {
         setCursorMode(2);
      } else if (isVisibleFor(decodeText(""))) {
         setCursorMode(3);
      } else {
         setCursorMode(cursor);
      }
      if ( (cursor == 1 && isVisibleFor(decodeText("")))
         || (cursor == 0 && isVisibleFor(decodeText("")))
         || (cursor == 2 && isVisibleFor(decodeText("")))
         || (cursor == 3 && isVisibleFor(decodeText("")))) {
         setCursorMode(cursor);
      }
      int tempStyle = ((Byte)state.get(ConfigKeys.settingCode16)).intValue();
      if (isVisibleFor(decodeText(""))) {
         setStyle((byte) 2);
      } else if (isVisibleFor(decodeText(""))) {
         setStyle((byte) 1);
      } else if (isVisibleFor(decodeText(""))) {
         setStyle((byte) 0);
      } else {
         setStyle((byte) tempStyle);
      }
      if ( (tempStyle == 1 && isVisibleFor(decodeText("")))
         || (tempStyle == 2 && isVisibleFor(decodeText("")))
         || (tempStyle == 0 && isVisibleFor(decodeText("")))) {
         setStyle((byte) tempStyle);
      }
      int tempOffset = ((Byte)state.get(ConfigKeys.settingCode31)).intValue();
      // The offset is applied only when the policy allows that value.
      if (isAllowedIndex(tempOffset)) { setOffset(tempOffset); }
      if (cursorMode == 0) {
         setHoveredIndex(-1);
         setPopupOffsetY(-1);
         hideTooltip();
      }
      List tids = (List) state.get(ConfigKeys.layersKey);
      HashMap tid = (HashMap) tids.get(0);
      int currentChartType = ((Integer)tid.get(ConfigKeys.settingCode10)).intValue();
      BaseIndicator2 firstRow = (BaseIndicator2) getRow(0);
      if (isVisibleFor(decodeText(""))) {
         firstRow.setChartType(101);
      } else if (isVisibleFor(decodeText(""))) {
         firstRow.setChartType(100);
      } else if (isVisibleFor(decodeText(""))) {
         firstRow.setChartType(102);
      } else if (isVisibleFor(decodeText(""))) {
         firstRow.setChartType(103);
      } else if (isVisibleFor(decodeText(""))) {
         firstRow.setChartType(104);
      } else if (isVisibleFor(decodeText(""))) {
         firstRow.setChartType(105);
      } else {
         firstRow.setChartType(currentChartType);
      }
      if ( (currentChartType == 101 && isVisibleFor(decodeText("")))
         || (currentChartType == 100 && isVisibleFor(decodeText("")))
         || (currentChartType == 102 && isVisibleFor(decodeText("")))
         || (currentChartType == 103 && isVisibleFor(decodeText("")))
         || (currentChartType == 104 && isVisibleFor(decodeText("")))
         || (currentChartType == 105 && isVisibleFor(decodeText("")))) {
         firstRow.setChartType(currentChartType);
      }
      // Focus and auto-scroll always return to the first row.
      focusIndex = 0;
      getRow(0).autoScroll = true;
      if (state.containsKey(ConfigKeys.settingCode60)) {
         // When the map carries settingCode60, the restored flags become the dialog defaults.
         snapshotFlags();
      }
      if ( (Boolean)state.get(ConfigKeys.settingCode124) != null) {
      }
      dirty = false;
      intervalMs = interval;
      savedIntervalMs = intervalMs;
      rowPanel.doLayout();
      rowPanel.repaint();
      needsRepaint = true;
      if (detailView != null) {
         detailView.markDirty();
      }
      repaint();
   }

   /**
    * Copies the current options into the saved* fields and colors, which buildSettings offers as
    * the default column; the colour order must match buildSettings and the constructor.
    */
   private void snapshotFlags() {
      savedDayMode    = dayMode;
      savedLabels     = showLabels;
      savedMarkers    = showMarkers;
      savedValues     = showValues;
      savedFillGaps   = fillGaps;
      savedIntervalMs = intervalMs;
      savedAnimate    = animate;
      savedBackground = useBackgroundImage;
      colors[0] = getColor((short)4);      //background
      colors[1] = getColor((short)3);
      colors[2] = getColor((short)1);
      colors[3] = getColor((short)51);
      colors[4] = getColor((short)102);
      colors[5] = getColor((short)10);
      colors[6] = getColor((short)109);
      savedUseDetail  = useDetail;
      savedTooltip    = tooltipEnabled;
      savedScaleIndex = scaleIndex;
   }

   /**
    * Loads the named scheme and pushes it to this pane, the tooltip, every row and child
    * indicator, and the detail view. The null check on items is needed because the constructor
    * calls this before items exists; popup must already be created.
    */
   public void applyTheme(String schemeName) {
      theme.loadScheme(schemeName);
      setBackground(theme.getColor((short) 4));
      popup.setBackground(theme.getColor((short) 4));
      for (int i = 0; items != null && i < items.size(); i++) {
         BaseIndicator row = (BaseIndicator) items.elementAt(i);
         Vector kids = row.getChildren();
         if (kids != null) {
            for (int k = 0; k < kids.size(); k++) {
               ((BaseIndicator) kids.elementAt(k)).initColors();
            }
         }
         row.initColors();
      }
      if (detailView != null) {
         detailView.initColors();
      }
   }

   /**
    * Releases listeners, rows, entries, the data subscription and cached images and nulls most
    * references, so the instance must not be used afterwards.
    */
   public void dispose() {
      if (animating) { animating = false; }
      theme = null;
      removeComponentListener(resizeListener);
      resizeListener = null;
      rowPanel.dispose();
      rowPanel = null;
      for (int i = 0; i < items.size(); i++) {
         ((BaseIndicator) items.elementAt(i)).dispose();
      }
      if (entries != null) {
         entries.clear();
         entries = null;
      }
      contentPanel.removeAll();
      contentPanel = null;
      // Removes every observer of the source, not just this pane.
      dataSource.deleteObservers();
      dataSource = null;
      dataSet = null;
      if (popup != null) {
         popup.removeAll();
         popup = null;
      }
      imageUrl = null;
      scaledImage = null;
      items.removeAllElements();
      items = null;
      popup = null;
      config = null;
      rangeFinder = null;
      range = null;
      colors = null;
      this.removeAll();
   }

   public byte getStyle() { return style; }

   /**
    * A style change marks the state dirty and forces the detail view to redraw as well.
    */
   protected void setStyle(byte style) {
      if (this.style != style) { dirty = true;}
      this.style = style;
      needsRepaint = true;
      if (detailView != null) {
         detailView.markDirty();
      }
      repaint();
   }

   public boolean isNoData() { return noData; }

   public int     getExtraSlots() { return extraSlots; }

   public void    setExtraSlots(int i) { extraSlots = i; }

   public int getEndPos() {
      return endPos;
   }

   public void setPopupOffsetY(int x) { popupOffsetY = x; }

   /**
    * Tooltip placement touches Swing components, so calls from other threads are queued on the
    * event dispatch thread through TooltipUpdater.
    */
   public void updateTooltip() {
      if (SwingUtilities.isEventDispatchThread()) {
         placeTooltip();
      } else {
         SwingUtilities.invokeLater(new TooltipUpdater(this));
      }
   }//updateTooltip

   /**
    * Fills the tooltip with the first row's values at the selected entry and, when tooltips are
    * enabled, with the values of either the first row's child indicators (focus on the first row)
    * or the focused row. It then places the popup 5 px right of and below the pointer, flipping
    * above or left when it would leave the pane.
    */
   final void placeTooltip() {
      if (dataSet == null || dataSet.getSize() <= 0 || selected < 0 || selected >= itemCount) {
          return;
      }
      java.util.List lines = new ArrayList();
      lines.add(((BaseIndicator)items.elementAt(0)).getRowAt(selected));
      if (!isTooltipHidden()) {
         if (getFocusIndex() == 0) {
            Vector kids = ((BaseIndicator)items.elementAt(0)).getChildren();
            if (kids != null) {
               for (int j = 0; j < kids.size(); j++) {
                  BaseIndicator child = (BaseIndicator) kids.elementAt(j);
                  lines.add(getTooltipInfo(child));
               }
            }  
         } else { 
            lines.add(getTooltipInfo((BaseIndicator)items.elementAt(getFocusIndex())));   // only one tooltip
         }  
      }
      popup.setLines(lines);
      int rowTop = 0;                                      // row y location
      int popupOffsetX = 5;
      int lineHeight = rowPanel.getHitSpan();
      int sideMargin = 55;
      // With no enlarged row, the y offset adds the heights of the rows above the focused one plus
      // one hit span per row.
      if (getSelectedRow() == -1) {                       // no row selected
         for (int j = 0; j < focusIndex; j++) {
            rowTop += ((BaseIndicator)items.elementAt(j)).getSize().height;
         }
         rowTop += (popupOffsetY + focusIndex*lineHeight + popupOffsetX);
      } else {
         rowTop += (popupOffsetY + popupOffsetX);
      }
      Dimension size    = popup.getSize();
      Dimension totSize = this.getSize();
      // When the popup would overflow the bottom it moves above the pointer, or to the top edge if
      // there is no room above.
      if (rowTop + size.height > totSize.height) {
          if (rowTop - (2*popupOffsetX + size.height) > 0) {
              rowTop = rowTop - (2*popupOffsetX + size.height);
          } else {
              rowTop = totSize.height - totSize.height;
          }
      }
      // hoveredIndex is the pointer's x pixel here; within 55 px of the right edge the popup flips
      // to the left of it.
      int px = hoveredIndex + popupOffsetX;
      if (px + popup.getSize().width > getSize().width - sideMargin) {
         px = px - (popup.getSize().width + 2*popupOffsetX);
      }
      popup.setLocation(px, rowTop);
   }

   /**
    * Row values at the selected bar; for a filler entry they are replaced by empty strings so gaps
    * show no data.
    */
   private PlotPoint getTooltipInfo(BaseIndicator child) {
       PlotPoint info = child.getRowAt(getSelectedPosition());
       if (!isGap(selected)) {
          String[] data = new String[info.getValues().length];
          for (int j = 0; j < data.length; j++) {
              data[j] = "";
          }
          info.setValues(data);
       }
       return info;
   }

   public void hideTooltip() { popup.setVisible(false); }

   public void showTooltip() { popup.setVisible(true);  }

   public int getFirstRowKey() {
      return ((BaseIndicator) items.elementAt(0)).getIndex(); 
   }

   public Color getBackgroundColor() { return backgroundColor; }

   /**
    * Aligns focusIndex with rowPanel's selection, or falls back to the first row and clears the
    * selection.
    */
   public void selectFocused() {
      if (getSelectedRow() != -1 && getSelectedRow() < items.size()) {
         focusIndex = getSelectedRow();
         rowPanel.selectComponent((BaseIndicator)items.elementAt(focusIndex));
      } else {
         focusIndex = 0;
         rowPanel.clearSelection();
      }
   }

   public boolean isShowGrid() { return showGrid; }

   public int     getSelectStart() { return selectStart; }

   public int     getSelectEnd() { return selectEnd; }

   /**
    * A range selection only starts when the policy permits; otherwise -1 keeps commitSelection
    * from acting.
    */
   public void    setSelectStart(int index) {
      if (isPermitted(decodeText(""))) {
         selectStart = index;
      } else {
         selectStart = -1;
      }
   }

   public void    setSelectEnd(int index) {
      selectEnd = index;
   }

   /**
    * Zooms the view to the selected range (end inclusive, hence + 1), animated when enabled. An
    * incomplete or invalid range is discarded and false returned; in every completed case both
    * ends are reset afterwards.
    */
   public boolean commitSelection() {
      if (selectEnd == -1 || selectStart == -1) { return false;}
      if (!isRangeVisible(selectStart, selectEnd + 1)) {
         selectStart = -1;
         selectEnd = -1;
         return false;
      }
      scrollRange(selectStart, selectEnd + 1, true);
      redrawRows();
      updateScrollBar();
      selectStart = -1;
      selectEnd = -1;
      return true;
   }

   /**
    * Valid when the range starts before the end of data and covers at least minSpan slots.
    * Example: itemCount 100, minSpan 5: (98, 110) passes, (100, 104) fails because it starts after
    * the last bar.
    */
   public boolean isRangeVisible(int start, int end) {
       return start < (end > itemCount ? itemCount : end) && minSpan <= end - start;
   }

   /**
    * Sets the range directly and picks the scale that fits exactly that many slots: scale = 2W /
    * (5N) with padding half of it, so each slot takes W / N. Example: W 500, N 50 gives scale 4,
    * padding 2, 10 px slots. Scaled widths use the first row's plot width.
    */
   final void applyRange(int nStart, int nEnd) {
      startIndex = nStart > 0 ? nStart : 0;
      endPos = nEnd;
      endIndex = nEnd > itemCount ? itemCount : nEnd;
      setScale(2.0 * getAvailableWidth() / (Math.abs(nEnd - nStart) * 5));    //use 5px/bar avg.
      if (isScaled()) {  itemSizes = computeWidths(startIndex, endPos, ((BaseIndicator)items.get(0)).getPlotWidth()); }
      needsRepaint = true;
   }

   /**
    * Animated moves hand MoveAnimator per-step deltas of one seventh of each edge's distance;
    * otherwise the range is applied at once and auto-scroll is turned off.
    */
   public void scrollRange(int nStart, int nEnd, boolean anim) {
      if (anim && animate) {
         //final target is 7 steps forward or back
         double st = (nStart - startIndex) / 7d;
         double ed = (endIndex - nEnd) / 7d;
         animating = false;        //cancel any preexisting animation
         new MoveAnimator(this, st, ed).start();
      } else {
         if (animating) {
            animating = false;
            synchronized (lock) {}
         }
         disableAutoScroll();
         applyRange(nStart, nEnd);
      }
   }

   /**
    * Restores the saved auto-scroll span and requests a layout. With auto-scroll off it fits the
    * whole series to the width and shows either the last widthHint slots (owner policy) or the end
    * of the data; otherwise autoScroll picks the range.
    */
   public void reload() {
      intervalMs = savedIntervalMs;
      needsLayout = true;
      if (animate) { animating = false;}
      if (intervalMs == -1) {
         fitToWidth(getAvailableWidth());
         if (isOwner(decodeText(""))) {
            applyRange(itemCount + extraSlots - widthHint > 0 ? itemCount + extraSlots - widthHint : 0, itemCount + extraSlots);
            updateScrollBar();
         } else {
            scrollTo(itemCount + extraSlots);
         }
      } else {
         autoScroll();
      }
   }//reload


   /**
    * Pane width minus the first row's left plot edge and right gutter; all rows are assumed to
    * share them.
    */
   public int getAvailableWidth() {
      return this.getSize().width - ((BaseIndicator)items.firstElement()).getPlotLeft() - ((BaseIndicator)items.firstElement()).getRightGutter();
   }

   /**
    * Renders the visible rows (all, or only the selected one) and the detail view into one RGB
    * image, stacked below a title band one font line high that shows the instrument name. The
    * width comes from the first image; returns null when nothing was rendered.
    */
   public Image createSnapshot() {
      List images = new ArrayList();
   
      int shotHeight = 0, rowCount = 0;
      int selectedIndex = getSelectedRow();
      // Runs under this object's monitor, the same one held by the synchronized setFillGaps and
      // setDataSource, so those cannot change the data mid-capture.
      synchronized (this) {
         if (selectedIndex == -1) {
            rowCount = this.getRowCount();
            for (int i = 0; i < rowCount; i++) {
               BaseIndicator row = getRow(i);
               Image image = row.renderImage();
               images.add(image);
               shotHeight += image.getHeight(null);
            }
         } else {
            BaseIndicator row = getRow(selectedIndex);
            Image image = row.renderImage();
            images.add(image);
            shotHeight = image.getHeight(null);
         }
         if (detailView != null) {
            Image image = detailView.renderImage();
            images.add(image);
            shotHeight += image.getHeight(null);
         }
      }
      rowCount = images.size();
      if (rowCount <= 0) {
         return null; 
      }
      
      Image image1 = (Image) images.get(0);
      FontMetrics fm = image1.getGraphics().getFontMetrics();
      int fontHeight = fm.getHeight();
      shotHeight += fontHeight;
      int shotWidth = image1.getWidth(null);
      BufferedImage ima = new BufferedImage(shotWidth, shotHeight, BufferedImage.TYPE_INT_RGB);
      Graphics g = ima.getGraphics();
      g.setColor(getColor((short)4));
      g.fillRect(0,0,shotWidth, fontHeight);
      g.setColor(getColor((short)1));
      if (dataSet.getInstrument() != null) {
         g.drawString(dataSet.getInstrument().getName(), this.getRow(0).getPlotLeft() - 1, fontHeight - fm.getDescent());
      }
      int y = fontHeight;
      for (int i = 0; i < rowCount; i++) {
         Image image = (Image) images.get(i);
         g.drawImage(image, 0, y, null);
         y += image.getHeight(null);
      }
      return ima;
   }

   /** Returns the row at the given index */
   public BaseIndicator getRow(int row_id) {
      return (BaseIndicator) items.elementAt(row_id);
   }

   public boolean isShowLabels() { return showLabels; }

   public boolean isShowTicks() { return showTicks; }

   public boolean isFillGaps() { return fillGaps; }

   /**
    * Switching fill-gaps moves entry positions, so every row's item definitions are saved, the
    * last visible bar and the empty slots after it are remembered, entries are rebuilt, and the
    * view is scrolled so that bar ends it again before the items are restored. Without data only
    * the flag is stored.
    */
   public synchronized void setFillGaps(boolean b) {
      if (!hasData() || itemCount <= 0) {
         fillGaps = b; return;
      }
      List defs = new ArrayList(items.size());
      for (int i = 0; i < items.size(); i++) {
         defs.add(((BaseIndicator)items.get(i)).saveItems());
      }      
      // Bar index of the last visible entry, and the number of slots from it up to endPos.
      int lastPosition = getEndTime() - 1;
      int absSize = endPos - endIndex + 1;
      fillGaps = b;
      rebuildEntries();
      itemCount = entries.size();
      // findVisibleIndex maps that bar back to its new entry position.
      int n = findVisibleIndex(lastPosition) + absSize;
      scrollTo(n);
      selected = n - absSize;
      anchorIndex = -1;
      for (int i = 0; i < items.size(); i++) {
         HashMap def = (HashMap) defs.get(i);
         if (def != null) {
            BaseIndicator row = (BaseIndicator) items.get(i);
            row.restoreItems(def, getTime(itemCount - 2));
            row.updateItems();
         }
      }      
      if (detailView != null) {
         detailView.markDirty();
      }
      repaint();
   }

   public boolean isShowMarkers() { return showMarkers; }
   
   public boolean isDayMode() { return dayMode; }
   
   public boolean isNeedsLayout() { return needsLayout; }
   
   public boolean isShowAxis() { return showAxis; }
   
   public boolean isShowMarks() { return showMarks; }
   
   /**
    * Parallel vectors for a choice control: index 0 holds values and index 1 labels at the same
    * positions.
    */
   private Vector[] buildScaleChoices() {
      MessageBundle textProvider = Messages.getProvider();
      Vector[] choices = new Vector[2];
      choices[0] = new Vector();      // values
      choices[1] = new Vector();      // descriptions  [text]
      choices[0].add(new Integer(0));
      choices[0].add(new Integer(1));
      choices[1].add(textProvider.getText(LabelKeys.SCALE_DEFAULT));
      choices[1].add(textProvider.getText(LabelKeys.SCALE_ALTERNATE));
      return choices;
   }  
    
    /**
     * Builds span values in milliseconds and their labels in parallel. Items are inserted at the
     * front, so the final order is off (-1), all (0), then spans from shortest to longest, leaving
     * out spans shorter than the bar period; buildSettings relies on off and all sitting at
     * positions 0 and 1.
     */
    private Vector[] buildIntervalChoices() {
       MessageBundle textProvider = Messages.getProvider();
       Vector[] choices = new Vector[2];
       choices[0] = new Vector();      // values
       choices[1] = new Vector();      // descriptions  [text]
       choices[0].add(0, new Long(90201600000L));
       choices[0].add(0, new Long(30067200000L));
       choices[0].add(0, new Long(15033600000L));
       choices[0].add(0, new Long(2505600000L));
       choices[1].add(0, textProvider.getText(LabelKeys.SPAN_36_MONTHS));
       choices[1].add(0, textProvider.getText(LabelKeys.SPAN_12_MONTHS));
       choices[1].add(0, textProvider.getText(LabelKeys.SPAN_6_MONTHS));
       choices[1].add(0, textProvider.getText(LabelKeys.SPAN_1_MONTH));
       if (getInterval() <= 604800) {
          choices[0].add(0, new Long(604800000L));
          choices[1].add(0, textProvider.getText(LabelKeys.SPAN_1_WEEK));
       }
       if (getInterval() <= 86400) {
          choices[0].add(0, new Long(86400000L));
          choices[1].add(0, textProvider.getText(LabelKeys.SPAN_1_DAY));
       }
       if (getInterval() <= 3600) {
          choices[0].add(0, new Long(3600000L));
          choices[1].add(0, textProvider.getText(LabelKeys.SPAN_1_HOUR));
       }
       if (getInterval() <= 600) {
          choices[0].add(0, new Long(600000L));
          choices[1].add(0, textProvider.getText(LabelKeys.SPAN_10_MINUTES));
       }
       if (getInterval() <= 60) {
          choices[0].add(0, new Long(60000L));
          choices[1].add(0, textProvider.getText(LabelKeys.SPAN_1_MINUTE));
       }
       choices[0].add(0, new Long(0));
       choices[0].add(0, new Long(-1));
       choices[1].add(0, textProvider.getText(LabelKeys.SPAN_ALL));
       choices[1].add(0, textProvider.getText(LabelKeys.SPAN_OFF));
       return choices;
    }   
    
    /**
     * Sets intervalMs to -1 and requests a layout; calling it again while off changes nothing.
     */
    public void disableAutoScroll() { //turn off auto-scroll
       if (intervalMs != -1) {
          intervalMs = -1;
          needsLayout = true;
       }
    }
    
    /**
     * Chooses the range for the current span. Off (-1) or no data does nothing; 0 shows all slots,
     * or only the last widthHint for owners. A span equal to the bar period shows just the last
     * bar; other spans step back calendar units from the last bar's time and start at the first
     * entry after that point. Example: one-hour span and last bar at 14:30 start at the first
     * entry after 13:30.
     */
    public void autoScroll() {
       if (intervalMs == -1 || noData)
          return;
       if (intervalMs != 0 && itemCount > 1) {
          int lastItem = itemCount - 1;                      //last bar
          int secondToLast = lastItem - 1;
          if (intervalMs / 1000 == getInterval()) {
             applyRange(lastItem, lastItem + 1);
          } else {
             long ltime       = getTime(lastItem);
             long secondToLastTime = getTime(secondToLast);    
             Calendar current = Calendar.getInstance();
             current.setTimeInMillis(ltime);
             // scrollTime is the same Calendar as current; the lenient Calendar rolls negative
             // fields over, e.g. minute 5 minus 10 becomes minute 55 of the previous hour.
             Calendar scrollTime = current;
             if (intervalMs == 60000) {
                scrollTime.set(Calendar.MINUTE, current.get(Calendar.MINUTE) - 1);
             } else if (intervalMs == 600000) {
                scrollTime.set(Calendar.MINUTE, current.get(Calendar.MINUTE) - 10);
             } else if (intervalMs == 3600000) {
                scrollTime.set(Calendar.HOUR, current.get(Calendar.HOUR) - 1);
             } else if (intervalMs == 86400000L) {
                scrollTime.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH) - 1);
             } else if (intervalMs == 604800000L) {
                scrollTime.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH) - 7);
             } else if (intervalMs == 2505600000L) {
                scrollTime.set(Calendar.MONTH, current.get(Calendar.MONTH) - 1);
             } else if (intervalMs == 15033600000L) {
                scrollTime.set(Calendar.MONTH, current.get(Calendar.MONTH) - 6);
             } else if (intervalMs == 30067200000L) {
                scrollTime.set(Calendar.MONTH, current.get(Calendar.MONTH) - 12);
             } else if (intervalMs == 90201600000L) {
                scrollTime.set(Calendar.MONTH, current.get(Calendar.MONTH) - 36);
             }
             // Walks back from the second-to-last entry until one lies at or before scrollTime,
             // then steps forward one so that entry is left out, unless the walk reached entry 0.
             Calendar calendarPrev = Calendar.getInstance();
             calendarPrev.setTimeInMillis(secondToLastTime);
             // find the bar previous to scrollTime
             while (calendarPrev.after(scrollTime) && secondToLast != 0) {
                secondToLast--;
                calendarPrev.setTimeInMillis(getTime(secondToLast));
             }
             if (secondToLast != 0) { secondToLast++;}
             applyRange(secondToLast, lastItem + 1);
          }
       } else { // show all bars
          if (isOwner(decodeText(""))) {
              applyRange(itemCount + extraSlots - widthHint > 0 ? itemCount + extraSlots - widthHint : 0, itemCount + extraSlots);
          } else {
              applyRange(0, itemCount + extraSlots);
          }
       }       
       updateScrollBar();
    }
        
   /**
    * Builds the settings dialog entries, each pairing a default value (saved* fields and colors)
    * with the current one. applySettings reads them back by position, so the order here, including
    * the conditional value-label colour, must match it exactly. The span choice defaults to index
    * 1 (all) and looks for the current span from index 2 on; auto-scroll off maps to 0.
    */
   public Vector buildSettings() { 
      MessageBundle textProvider = Messages.getProvider();
      Vector parameters = new Vector();
      Vector[] jVector = buildIntervalChoices();
      Vector vector1 = jVector[0];
      Vector vector2 = jVector[1];
      int last;
      if (intervalMs != -1) {
         last = 1;
         // An unmatched span, including 0, stays on index 1, show all.
         for (int k = 2; k < vector1.size(); k++) {
            if ( ((Long)vector1.elementAt(k)).longValue() == intervalMs) {
               last = k; break;
            }
         }
      } else {
         last = 0;
      }
      int scaleChoice = 0;
      for (int k = 0; k < scaleChoices[0].size(); k++) {
          if ( ((Integer)scaleChoices[0].elementAt(k)).intValue() == scaleIndex) {
              scaleChoice = k; break;
          }
      }
      int savedScaleChoice = 0;
      for (int k = 0; k < scaleChoices[0].size(); k++) {
          if ( ((Integer)scaleChoices[0].elementAt(k)).intValue() == savedScaleIndex) {
              savedScaleChoice = k; break;
          }
      }
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.DAY_MODE), BooleanValue.of(savedDayMode), BooleanValue.of(dayMode)));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.SHOW_LABELS), BooleanValue.of(savedLabels), BooleanValue.of(showLabels))); 
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.SHOW_MARKERS), BooleanValue.of(savedMarkers), BooleanValue.of(showMarkers)));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.FILL_GAPS), BooleanValue.of(savedFillGaps), BooleanValue.of(fillGaps)));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.SHOW_VALUES), BooleanValue.of(savedValues), BooleanValue.of(showValues)));  
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.ANIMATE), BooleanValue.of(savedAnimate), BooleanValue.of(animate)));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.SCROLL_SPAN), new ChoiceValue(vector2, vector1, 1), new ChoiceValue(vector2, vector1, last)));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.BACKGROUND_IMAGE), BooleanValue.of(savedBackground), BooleanValue.of(useBackgroundImage)));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.BACKGROUND_IMAGE_URL),  
      		new LocationValue(decodeText("")), new LocationValue(imageUrl)));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.DETAIL_VIEW), BooleanValue.of(savedUseDetail), BooleanValue.of(useDetail)));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.TOOLTIP), BooleanValue.of(savedTooltip), BooleanValue.of(tooltipEnabled)));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.SHOW_AXIS), BooleanValue.of(false), BooleanValue.of(showAxis)));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.SHOW_MARKS), BooleanValue.of(false), BooleanValue.of(showMarks)));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.SCALE), new ChoiceValue(scaleChoices[1], scaleChoices[0], savedScaleChoice), new ChoiceValue(scaleChoices[1], scaleChoices[0], scaleChoice)));
      Vector themeKeys = theme.getKeys();
      Vector tempVector = new Vector();
      for (int k = 0; k < themeKeys.size(); k++) {
         tempVector.addElement(new Integer(k));
      }
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.COLOR_SCHEME), 
              new ChoiceValue(themeKeys, tempVector, themeKeys.indexOf(themeName)), 
              new ChoiceValue(themeKeys, tempVector, themeKeys.indexOf(theme.getCurrentName()))));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.BACKGROUND_COLOR), new ColorProperty(colors[0]), new ColorProperty(getColor((short)4))));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.GRID_COLOR), new ColorProperty(colors[1]), new ColorProperty(getColor((short)3))));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.TEXT_COLOR), new ColorProperty(colors[2]), new ColorProperty(getColor((short)1))));
      if (!ExecutionPolicy.ZERO.equals(config.getByName(decodeText("")))) {
         parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.VALUE_LABEL_COLOR), new ColorProperty(colors[3]), new ColorProperty(getColor((short)51)))); 
      }
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.POINTER_COLOR), new ColorProperty(colors[4]), new ColorProperty(getColor((short)102))));
      parameters.addElement(new ParamDescriptor(textProvider.getText(LabelKeys.FRAME_COLOR), new ColorProperty(colors[5]), new ColorProperty(getColor((short)10))));
      needsLayout = false;
      return parameters;
   }

   /**
    * Reads dialog values back in the order buildSettings wrote them: flags at positions 0 to 13,
    * then the colour scheme at fixed position 14 and colours after it. Policy can veto labels,
    * fill-gaps and the detail view. The scheme is reapplied when regen is set or it changed,
    * before the individual colours so they override it; then autoScroll applies the new span and
    * row caches are cleared.
    */
   public void applySettings(Vector parameters, boolean regen) {
      int prefNo = 0;
      boolean newDayMode = ParamDescriptor.getBoolean(parameters, prefNo++);
      if (newDayMode != dayMode) {
         dayMode = newDayMode;
         layoutChanged = true;
      }
      showLabels = ParamDescriptor.getBoolean(parameters, prefNo++);
      showLabels = (showLabels && isPermitted(decodeText("")));
      if (!showLabels) {
         resetFirstRow();
      }
      showMarkers = ParamDescriptor.getBoolean(parameters, prefNo++);
      boolean newFillGaps = ParamDescriptor.getBoolean(parameters, prefNo++) && isPermitted(decodeText(""));
      if (newFillGaps != fillGaps) {
          setFillGaps(newFillGaps);
      }         
      showValues = ParamDescriptor.getBoolean(parameters, prefNo++);
      animate = ParamDescriptor.getBoolean(parameters, prefNo++);
      intervalMs = ParamDescriptor.getLong(parameters, prefNo++);
      savedIntervalMs = intervalMs;
      useBackgroundImage = ParamDescriptor.getBoolean(parameters, prefNo++);
      URL oldUrl = imageUrl;
      imageUrl = (URL) ((LocationValue)((ParamDescriptor)parameters.elementAt(prefNo++)).getActive()).getValue();
      if (!oldUrl.equals(imageUrl)) { imageSize = null;  }
      boolean detailViewFlag = ParamDescriptor.getBoolean(parameters, prefNo++);
      useDetail = (detailViewFlag && isPermitted(decodeText("")));
      if (useDetail) {
          if (detailView == null) {
              ((ChartPanel3)getParent()).showSplitLayout();
              //prime the detail view with some data
              detailView.onEvent(Series.EVENT_RESET);
          }
      } else {
          if (detailView != null) { detachDetail(); }
      }
      this.tooltipEnabled = ParamDescriptor.getBoolean(parameters, prefNo++);
      // Positions 11 and 12 (axis and marks) are read and ignored.
      ParamDescriptor.getBoolean(parameters, prefNo++);
      ParamDescriptor.getBoolean(parameters, prefNo++);
      int scaleChoice = ParamDescriptor.getInt(parameters, prefNo++);
      scaleIndex = scaleChoice;
      // Starts at the scheme position; each colour read pre-increments it.
      int temp = 14;
      String newTheme = (String) theme.getKeys().elementAt(ParamDescriptor.getInt(parameters, temp));
      if (regen || !theme.getCurrentName().equals(newTheme)) { applyTheme(newTheme); }
      Color newColor = ParamDescriptor.getColor(parameters, ++temp);
      // The chosen background also sets colour 109.
      theme.setColor((short)4, newColor);                //background
      theme.setColor((short)109, newColor);
      Color bColor = ParamDescriptor.getColor(parameters, ++temp);
      theme.setColor((short)3, bColor);
      Color sColor = ParamDescriptor.getColor(parameters, ++temp);
      theme.setColor((short)1, sColor);
      // The value-label colour is read only when buildSettings added it, which keeps the later
      // positions aligned.
      if (!ExecutionPolicy.ZERO.equals(config.getByName(decodeText("")))) {
          Color lvColor = ParamDescriptor.getColor(parameters, ++temp);
          theme.setColor((short)51, lvColor);
      }
      Color iColor = ParamDescriptor.getColor(parameters, ++temp);
      theme.setColor((short)102, iColor);
      Color wColor = ParamDescriptor.getColor(parameters, ++temp);
      theme.setColor((short)10, wColor);
      popup.setBackground(theme.getColor((short) 4));    //tooltip background
      dirty = true;
      autoScroll();
      needsRepaint = true;
      if (detailView != null) {
         detailView.markDirty();
      }
      for (int i = 0; i < items.size(); i++) {
         ((BaseIndicator)items.get(i)).clearCache();
      }
      repaint();
   }

   /**
    * Moves the first row's indent and offset back to its own top and left offsets.
    */
   public void resetFirstRow() {
      BaseIndicator row = (BaseIndicator) items.elementAt(0);
      row.setIndent(row.getTopOffset());
      row.setOffset(row.getLeftOffset());
   }

   /**
    * The owning ChartPanel3 is three parents above the detail view; its split is hidden before the
    * reference and flag are cleared, and updateScrollBar then looks for the slider in the layout
    * without the detail view.
    */
   public void detachDetail() {
      ChartPanel3 container = (ChartPanel3) detailView.getParent().getParent().getParent();
      container.hideSplit();
      setDetailView(null);
      setUseDetail(false);
   }

   public void clearRowStates() {
      for (int i = 0; i < this.getRowCount(); i++) {
         BaseIndicator row = getRow(i);
         row.updateItems();
      }
   }

   /**
    * Detail view first, then the row selected in rowPanel, then the last row; null only when there
    * are no rows.
    */
   public BaseIndicator getFocusedRow() {
      if (detailView != null) {
         return detailView;
      }
      if (items.size() > 0) {
         int selected = getSelectedRow();
         if (selected != -1 && selected < items.size()) {
            return (BaseIndicator)items.elementAt(getSelectedRow());
         }
         return (BaseIndicator)items.elementAt(items.size()-1);
      }
      return null;
   }

   public void setAllRowsActive(boolean b) {
      for (int i = 0; i < items.size(); i++) {
         ((BaseIndicator)items.elementAt(i)).setDragging(b);
      }
   }

   /** Marks all rows for repainting */
   public void redrawRows() {
      for (int i = 0; i < items.size(); i++) {
         ((BaseIndicator)items.elementAt(i)).markDirty();
      }
   }

   public String getTitle() { return title; }

   /**
    * isPermitted and isOwner both require the policy value ONE, while isVisibleFor accepts any
    * value except ZERO.
    */
   public boolean isPermitted(String tag) {
      return ExecutionPolicy.ONE.equals(config.getByName(tag));
   }

   public boolean isOwner(String tag) {
      return ExecutionPolicy.ONE.equals(config.getByName(tag));
   }

   public boolean isVisibleFor(String paramField) {
      return !ExecutionPolicy.ZERO.equals(config.getByName(paramField));
   }

   /**
    * Same rule as isVisibleFor, looked up by alternate code.
    */
   public boolean isAllowedIndex(int i) {
      return !ExecutionPolicy.ZERO.equals(config.getByAltCode(i));
   }
   
   public boolean isAllowedFlag(int i) {
      return checkFlag(i, false);
   }
   
   /**
    * useRefDate is passed through to the policy lookup.
    */
   public boolean checkFlag(int i, boolean useRefDate) {
      return !ExecutionPolicy.ZERO.equals(config.getByAttrFlag(i, useRefDate));
   }
   
   public int getItemCount() { return itemCount; }

   public boolean isTooltipShown() { return tooltipShown; }

   public void setTooltipShownFlag(boolean tooltipShown) { this.tooltipShown = tooltipShown; repaint(); }

   /**
    * Resets the first row's placement and reapplies the saved span through reload before
    * repainting.
    */
   public void reset() {
      resetFirstRow();
      reload();
      needsRepaint = true;
      repaint();
   }

   public boolean isUseDetail() { return useDetail; }

   public void setUseDetail(boolean b) { useDetail = b; }

   public boolean isTooltipHidden() { return !tooltipEnabled; }

   public int getScaleIndex() { return scaleIndex; }

   public void setThemeName(String themeName) {
      this.themeName = themeName;
   }

   public boolean isLocked() { return locked; }

   /**
    * Maximizing resets the offset and refreshes every row's items.
    */
   public void setMaximized(boolean newValue) {
      maximized = newValue;
      if (newValue) {
          setOffset(0);
          clearRowStates();
          needsRepaint = true;
          repaint();
      }
   }

   public boolean isMaximized() { return maximized; }

   /**
    * Applies a repeating five-value XOR key to each character, so applying it twice returns the
    * input; every policy tag and resource name in this class goes through it.
    */
   private static String decodeText(String text) {
       int[] keys = {49, 43, 120, 11, 38};
       char[] chunk = text.toCharArray();
       final int lk = keys.length;
       final int length = chunk.length;
       for (int i = 0; i < length; i++) {
           chunk[i] ^= keys[i % lk];
       }
       return new String(chunk);
   }
   
   
   /**
    * Creates the layered pane for symbol sym. The policy must be loaded before the permission
    * checks, and the theme and popup before the colour snapshot. The popup sits on layer 2 above
    * contentPanel on layer 1, rows go into rowPanel, and the pane subscribes to barAggregator and
    * to the resize listener before its first layout.
    */
   public ChartContext(Series barAggregator, String sym) {
      super();
      title  = sym;
      range = new SourceStatus(false, -1);
      dirty = false;
      theme  = new ColorScheme();
      themeName = theme.getDescription();
      popup = new LegendPanel();
      backgroundColor = SystemColor.control;
      config = ExecutionPolicy.getInstance(sym);
      String widthVal = StringTable.lookup(StringTable.key1100);
      // A non-numeric value makes Integer.parseInt throw out of the constructor.
      if (widthVal != null) { widthHint = Integer.parseInt(widthVal); }
      showGrid = isPermitted(decodeText(""));
      showTicks = isPermitted(decodeText(""));
      showLabels = isPermitted(decodeText(""));
      if (isPermitted(decodeText(""))) {
          useDetail = savedUseDetail;
      }
      if (isPermitted(decodeText(""))) {
          tooltipEnabled = savedTooltip;
      }
      applyTheme(themeName);
      // Initial defaults column for the settings dialog; snapshotFlags refreshes it later.
      colors = new Color[7];
      colors[0] = getColor((short)4);      //background
      colors[1] = getColor((short)3);
      colors[2] = getColor((short)1);
      colors[3] = getColor((short)51);
      colors[4] = getColor((short)102);
      colors[5] = getColor((short)10);
      colors[6] = getColor((short)109);
      contentPanel = new JPanel();
      rowPanel = new SplitPane(0, 4, false, contentPanel);
      rowPanel.setLayoutMode(0);
      add(popup, new Integer(2));
      add(contentPanel, new Integer(1));
      setLayout(new StackingBorderLayout(0, 0));
      add(rowPanel, decodeText(""));
      items = new Vector(3, 2);
      dataSet = new BarSeries(); 
      dataSet.refreshCount();
      dataSource = barAggregator;
      dataSource.subscribe(this);
      rangeFinder = DocumentSourceRegistry.acquire(sym, true);  
      scaleChoices = buildScaleChoices();
      resizeListener = new ChartResizeListener(this);
      addComponentListener(resizeListener);
      needsRepaint = true;
      // Initial size until the container lays the pane out.
      setSize(200, 200);
      // A numeric system property can override minSpan; a parse failure leaves it at 0.
      minSpan = 0;
      String span = decodeText("").length() == 0 ? null : System.getProperty(decodeText(""));
      if (span instanceof String) {
          try {
              minSpan = Integer.parseInt(span);
          } catch (Exception ex) {
          }
      }
   }

    public int getActiveTool() {
        return activeTool;
    }

    public void selectTool(int tool) {
        activeTool = tool;
    }

    public int getMinSpan() {
        return minSpan;
    }

    public BaseIndicator getDetailView() {
        return detailView;
    }

    /**
     * The detail view changes which row getFocusedRow returns, so margins are refreshed.
     */
    public void setDetailView(BaseIndicator detailView) {
        this.detailView = detailView;
        refreshLayout();
    }

    public boolean isNeedsRepaint() {
        return needsRepaint;
    }

    public void requestRepaint() { needsRepaint = true; }
   
}    //TimelineView
