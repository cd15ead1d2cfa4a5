/*
 * Draws a compact overview of the whole series as a filled line along a time axis. It overlays the
 * currently visible range as a second filled line with marker lines and handles, and labels the
 * axis with dates or times spaced by pixel width. Painting runs through prepareBuffer, which
 * decides whether the back buffer needs redrawing, then paintData for the full series,
 * drawSelection for the visible range and markers, and the date-label, divider and year-marker
 * methods. Every x position comes from indexToX, which divides the width evenly over the item
 * count plus extra slots. The calendar and previousCalendar fields are scratch objects that each
 * label method and getLabelParts overwrite, so no value in them lasts between calls.
 */
package indicators;

import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import com.ixrilio.bean.data.Quote;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Time-axis overview panel with range selection markers.
 */
public class TimeAxisPanel extends BaseIndicator  {
   /**
    * Minimum pixel distance between two axis labels. Each label method also uses it to work out
    * how much time one label gap covers, which picks the label step.
    */
   private int minLabelGap = 80;
   private Calendar calendar;
   private Calendar previousCalendar;
   /**
    * Candidate label steps in seconds for drawMinuteLabels. It takes the first entry not below the
    * seconds covered by minLabelGap pixels, or the last entry if none qualifies.
    */
   private static long[] secondIntervals = new long[]{
      1, 5, 10, 15, 30, 60, 180, 300, 600, 900, 1800, 3600, 7200, 14400, 28800, 57600, 86400, 144000, 403200
      , 835200, 2505600};


   /**
    * Candidate label steps in seconds for intraday bars in drawDateLabels. An entry is chosen only
    * if it is at least both the per-gap time span and the bar interval.
    */
   private static long[] longIntervals = new long[]{60, 300, 600, 900, 1800, 3600, 7200, 14400, 21600, 28800, 57600, 86400, 144000
      , 403200, 835200, 2505600, 5011200, 10512000, 21024000, 31536000, 52560000};


   /**
    * Day steps for drawMonthLabels. When the bars per label gap exceed the last entry (15), that
    * method switches to month steps.
    */
   private static int[] dayIntervals = new int[]{1, 5, 10, 15};
   /**
    * Month steps for drawMonthLabels. Entries above 12 are checked against the year as well as the
    * month.
    */
   private static int[] monthIntervals = new int[]{1, 2, 3, 6, 12, 24, 36, 48, 60, 120, 180, 240, 300};
   /**
    * Pixel x positions of the two range markers. drawSelection reads them only when the matching
    * visible flag or markersLinked is set.
    */
   int firstMarkerX;
   int secondMarkerX;
   boolean firstMarkerVisible;
   boolean secondMarkerVisible;
   boolean zoomed;
   boolean ignoreClicks;
   boolean markersLinked;

   /**
    * Replaces the inherited mouseHandler with a RangeSelectionMouseListener for both click and
    * motion events, so the base mouse handling no longer reaches this panel. The calendars are
    * created here because every label method writes into them.
    */
   public TimeAxisPanel(ChartContext context) {
      super(context, 240);
      this.firstMarkerVisible = false;
      this.secondMarkerVisible = false;
      this.zoomed = false;
      this.ignoreClicks = false;
      this.markersLinked = false;
      removeMouseListener(this.mouseHandler);
      removeMouseMotionListener(this.mouseHandler);
      RangeSelectionMouseListener listener = new RangeSelectionMouseListener(this);
      this.addMouseListener(listener);
      this.addMouseMotionListener(listener);
      this.initColors();
      this.empty = false;
      this.calendar = Calendar.getInstance();
      this.previousCalendar = Calendar.getInstance();
      // The close buttons are placed at the left margin, 14 px above topY, using the base and
      // hover icon keys.
      Integer[] iconKeys = new Integer[]{super.iconKeyBase, super.iconKeyHover};
      super.buttonIcons = super.createButtons(iconKeys, super.leftMargin, this.topY - 12 - 2);
   }

   /**
    * Rows are not exposed for this panel, so this always returns null.
    */
   @Override
   public PlotPoint getRowAt(int row) {
      return null;
   }

   /**
    * Returns a one-element list holding the overview value (dataset 3) at the index, or null when
    * the source has no bars.
    */
   @Override
   protected List getItemsAt(int index) {
      List items = new ArrayList();
      if(this.dataSource.getSize() == 0) {
         return null;
      } else {
         double value = this.dataSource.getDataset(3).get(index);
         items.add(new Double(value));
         return items;
      }
   }

   @Override
   public Vector getSubItems() {
      Vector items = new Vector();
      items.addElement(new ParamDescriptor(super.formatter.getText(LabelKeys.OVERVIEW_LINE), new ColorProperty(super.chart.getColor((short)303), true), new ColorProperty(super.seriesColors[0], true)));
      items.addElement(new ParamDescriptor(super.formatter.getText(LabelKeys.SELECTION_LINE), new ColorProperty(super.chart.getColor((short)304), true), new ColorProperty(super.seriesColors[1], true)));
      items.addElement(new ParamDescriptor(super.formatter.getText(LabelKeys.OVERVIEW_AREA), new ColorProperty(super.chart.getColor((short)305), true), new ColorProperty(super.seriesColors[2], true)));
      items.addElement(new ParamDescriptor(super.formatter.getText(LabelKeys.SELECTION_AREA), new ColorProperty(super.chart.getColor((short)306), true), new ColorProperty(super.seriesColors[3], true)));
      return items;
   }

   /**
    * Returns the lowest and highest close over all bars as {min, max}. With no bars the pair keeps
    * its starting values.
    */
   @Override
   public double[] getDataRange() {
      double[] range = new double[]{Double.MAX_VALUE, Double.NEGATIVE_INFINITY};

      for(int i = 0; i < this.dataSource.getSize(); ++i) {
         double low = this.dataSource.getBar(i).getClose();
         double high = this.dataSource.getBar(i).getClose();
         if(range[0] > low) {
            range[0] = low;
         }

         if(range[1] < high) {
            range[1] = high;
         }
      }

      // In MODE_NONE both ends are converted to natural logs, so valueToY receives a log-scaled
      // range.
      if(this.getScaleMode() == ChartContext.MODE_NONE) {
         range[0] = Math.log(range[0]);
         range[1] = Math.log(range[1]);
      }

      return range;
   }

   /**
    * Fills and outlines the visible slice, from chart start index to end index, of dataset 3 over
    * the overview, then draws the range markers. Dataset values are read through getPositionOf,
    * because chart indexes and dataset positions can differ.
    */
   @Override
   protected void drawSelection(Graphics2D g) {
      Dataset dataset = this.dataSource.getDataset(3);
      if(dataset != null && dataset.size() != 0) {
         int startIndex = this.chart.getStartIndex();
         // count begins one past firstIndex and stops the walk once it reaches the source size,
         // even if getEndIndex lies further on.
         int count = this.firstIndex;
         int x = this.indexToX(startIndex);
         int y = this.valueToY(dataset.get(this.chart.getPositionOf(startIndex)));
         ++count;
         Polygon area = new Polygon();
         Polygon line = new Polygon();
         // The area polygon begins on the plot baseline below the first point and, after the loop,
         // ends on the baseline below the last point, so the fill closes down to the bottom edge.
         area.addPoint(x, this.plotBounds.y + this.plotBounds.height);

         // Only indexes for which isGap returns true add vertices. Each one pushes the previous
         // point and then moves to the new one, and the last point is added after the loop.
         for(int i = startIndex + 1; i < this.chart.getEndIndex() && count < this.dataSource.getSize(); ++i) {
            if(this.chart.isGap(i)) {
               int nextX = this.indexToX(i);
               int nextY = this.valueToY(dataset.get(this.chart.getPositionOf(i)));
               area.addPoint(x, y);
               line.addPoint(x, y);
               x = nextX;
               y = nextY;
               ++count;
            }
         }

         area.addPoint(x, y);
         area.addPoint(x, this.plotBounds.y + this.plotBounds.height);
         line.addPoint(x, y);
         // The fill is drawn with antialiasing off and a 1 px stroke. A 2 px antialiased stroke is
         // used for the outline only when values are shown, and both settings are reset afterwards
         // for the markers.
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
         g.setStroke(new BasicStroke(1.0F));
         g.setColor(new Color(super.seriesColors[3].getRed(), super.seriesColors[3].getGreen(), super.seriesColors[3].getBlue(), super.seriesColors[3].getAlpha()));
         g.fillPolygon(area);
         if(this.chart.isShowValues()) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setStroke(new BasicStroke(2.0F));
         }

         g.setColor(super.seriesColors[1]);
         g.drawPolyline(line.xpoints, line.ypoints, line.npoints);
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
         g.setStroke(new BasicStroke(1.0F));
         int startX = this.indexToX(this.chart.getStartIndex());
         g.setColor(this.chart.getColor((short)313));
         // A marker is drawn at its stored x if it is visible. Otherwise, when the markers are not
         // linked, it is drawn at the edge of the visible range: the first at the start index, the
         // second at end index minus one.
         if(this.firstMarkerVisible) {
            g.drawLine(this.firstMarkerX, this.plotBounds.y, this.firstMarkerX, this.plotBounds.y + this.plotBounds.height);
            this.drawMarkerHandle(g, this.firstMarkerX, this.plotBounds.y + this.plotBounds.height / 2, this.firstMarkerX, this.plotBounds.y + this.plotBounds.height / 2);
            g.setColor(this.chart.getColor((short)313));
         } else if(!this.markersLinked) {
            g.drawLine(startX, this.plotBounds.y, startX, this.plotBounds.y + this.plotBounds.height);
            this.drawMarkerHandle(g, startX, this.plotBounds.y + this.plotBounds.height / 2, startX, this.plotBounds.y + this.plotBounds.height / 2);
            g.setColor(this.chart.getColor((short)313));
         }

         if(this.secondMarkerVisible) {
            g.drawLine(this.secondMarkerX, this.plotBounds.y, this.secondMarkerX, this.plotBounds.y + this.plotBounds.height);
            this.drawMarkerHandle(g, this.secondMarkerX, this.plotBounds.y + this.plotBounds.height / 2, this.secondMarkerX, this.plotBounds.y + this.plotBounds.height / 2);
            g.setColor(this.chart.getColor((short)313));
         } else if(!this.markersLinked) {
            int offset = this.indexToX(this.chart.getEndIndex() - 1) - startX;
            g.drawLine(startX + offset, this.plotBounds.y, startX + offset, this.plotBounds.y + this.plotBounds.height);
            this.drawMarkerHandle(g, startX + offset, this.plotBounds.y + this.plotBounds.height / 2, startX + offset, this.plotBounds.y + this.plotBounds.height / 2);
            g.setColor(this.chart.getColor((short)313));
         }

         // When linked, both markers are drawn at their stored positions whatever their visible
         // flags say.
         if(this.markersLinked) {
            g.setColor(this.chart.getColor((short)313));
            g.drawLine(this.firstMarkerX, this.plotBounds.y, this.firstMarkerX, this.plotBounds.y + this.plotBounds.height);
            g.drawLine(this.secondMarkerX, this.plotBounds.y, this.secondMarkerX, this.plotBounds.y + this.plotBounds.height);
            this.drawMarkerHandle(g, this.firstMarkerX, this.plotBounds.y + this.plotBounds.height / 2, this.firstMarkerX, this.plotBounds.y + this.plotBounds.height / 2);
            this.drawMarkerHandle(g, this.secondMarkerX, this.plotBounds.y + this.plotBounds.height / 2, this.secondMarkerX, this.plotBounds.y + this.plotBounds.height / 2);
         }

         // A visible first marker is measured against the end of the visible range, and a visible
         // second marker against its start. drawIconBetween checks the span between them.
         if(this.firstMarkerVisible) {
            this.drawIconBetween(g, this.firstMarkerX, this.indexToX(this.chart.getEndIndex() - 1));
         }

         if(this.secondMarkerVisible) {
            this.drawIconBetween(g, startX, this.secondMarkerX);
         }

      }
   }

   /**
    * Converts both x positions to indexes, with the smaller x taken as the first index. It draws
    * the watermark icon centred between the two x values and vertically in the plot. For example,
    * indexes 10 and 14 span 5 bars, so the icon appears when getMinSpan is 6 or more.
    */
   protected void drawIconBetween(Graphics2D g, int fromX, int toX) {
      int firstIndex;
      int lastIndex;
      if(toX > fromX) {
         firstIndex = this.indexAtX(fromX);
         lastIndex = this.indexAtX(toX);
      } else {
         firstIndex = this.indexAtX(toX);
         lastIndex = this.indexAtX(fromX);
      }

      // icon shown when the selected range is narrower than the minimum span
      if(this.chart.getMinSpan() > lastIndex - firstIndex + 1) {
         g.drawImage(super.watermarkIcon.getImage(), fromX + (toX - fromX) / 2 - super.watermarkIcon.getIconWidth() / 2, super.plotBounds.y + super.plotBounds.height / 2 - super.watermarkIcon.getIconHeight() / 2, null);
      }

   }

   /**
    * Every event forwarded to the base class also marks the panel for a repaint.
    */
   @Override
   public void onEvent(Object event) {
      super.onEvent(event);
      super.needsRepaint = true;
      this.repaint();
   }

   /**
    * No cursor lines are drawn on this panel.
    */
   @Override
   protected void drawCursorLines(Graphics2D g) {
   }

   /**
    * Returns true when the caller must redraw into the back buffer. A missing or stale buffer is
    * flushed and recreated at the current component size. An existing buffer is redrawn only when
    * needsRepaint is set, and the flag is cleared at that point.
    */
   @Override
   protected boolean prepareBuffer() {
      super.lastSize = this.getSize();
      if(super.backBuffer != null && !super.bufferStale) {
         if(super.backBuffer == null || super.needsRepaint) {
            super.needsRepaint = false;
            return true;
         } else {
            return false;
         }
      } else {
         if(super.backBuffer != null) {
            super.backBuffer.flush();
            super.backBuffer = null;
         }

         super.backBuffer = (BufferedImage)this.createImage(super.lastSize.width, super.lastSize.height);
         new WeakReference(super.backBuffer);
         super.bufferStale = false;
         return true;
      }
   }

   /**
    * Draws every item of dataset 3 as the overview area and line. Unlike drawSelection, it reads
    * the dataset sequentially: dataIndex advances by one per accepted index instead of using
    * getPositionOf.
    */
   @Override
   protected void paintData(Graphics2D g) {
      Dataset dataset = this.dataSource.getDataset(3);
      if(dataset != null && dataset.size() != 0) {
         int dataIndex = 0;
         int y = this.valueToY(dataset.get(dataIndex));
         int startIndex = 0;
         int count = this.chart.getItemCount();
         Polygon area = new Polygon();
         Polygon line = new Polygon();
         int x = this.indexToX(startIndex);
         ++dataIndex;
         area.addPoint(x, super.plotBounds.y + super.plotBounds.height);

         for(int i = startIndex + 1; i < count; ++i) {
            if(super.chart.isGap(i)) {
               int nextX = this.indexToX(i);
               int nextY = this.valueToY(dataset.get(dataIndex));
               area.addPoint(x, y);
               line.addPoint(x, y);
               x = nextX;
               y = nextY;
               ++dataIndex;
            }
         }

         area.addPoint(x, y);
         area.addPoint(x, super.plotBounds.y + super.plotBounds.height);
         line.addPoint(x, y);
         // seriesColors[2] fills and seriesColors[0] outlines, matching the overview entries in
         // getSubItems. Only the stroke is restored afterwards; the antialiasing hint is left as
         // set.
         g.setColor(super.seriesColors[2]);
         g.fillPolygon(area);
         Stroke oldStroke = g.getStroke();
         if(super.chart.isShowValues()) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setStroke(new BasicStroke(2.0F));
         }

         g.setColor(super.seriesColors[0]);
         g.drawPolyline(line.xpoints, line.ypoints, line.npoints);
         g.setStroke(oldStroke);
      }
   }

   private void drawMarkerHandle(Graphics2D g, int x, int y, int x2, int y2) {
      g.setColor(super.chart.getColor((short)307));
      g.fillRoundRect(x - 5, y - 10, 10, 20, 7, 7);
      g.setColor(super.chart.getColor((short)308));
      g.drawRoundRect(x - 5, y - 10, 10, 20, 7, 7);
      g.setColor(super.chart.getColor((short)315));
      g.drawLine(x - 1, y - 5, x2 - 1, y2 + 5);
      g.drawLine(x + 1, y - 5, x2 + 1, y2 + 5);
      g.setColor(super.chart.getColor((short)314));
      g.drawLine(x + 4, y2 - 8, x + 4, y2 + 8);
      g.drawLine(x - 3, y2 + 9, x + 3, y2 + 9);
   }

   /**
    * Chooses a labelling scheme by bar interval in seconds: 0 goes to drawMinuteLabels, a day
    * (86400) or more to drawMonthLabels, and anything else to the intraday logic below.
    */
   @Override
   protected void drawDateLabels(Graphics2D g) {
      int start = 0;
      int count = super.chart.getItemCount();
      if(super.chart.getInterval() == 0) {
         this.drawMinuteLabels(g);
         return;
      }
      if(super.chart.getInterval() >= 86400) {
         this.drawMonthLabels(g, super.chart.getInterval());
         return;
      }

      int pending = 0;
      // width is the pixel span from the first to the last item plus two item widths. minSpan is
      // the seconds covered by minLabelGap pixels. For example, 500 bars of 300 s over 1000 px
      // gives 150000 / 1000 * 80 = 12000 s, which selects 14400 from longIntervals, so barsPerStep
      // is 48.
      int width = (int)(this.indexToX(count - 1) - this.indexToX(start) + 2.0 * this.getItemWidth());
      long lastX = this.indexToX(start) - this.minLabelGap;
      long intervalMillis = 1000 * super.chart.getInterval();
      long span = (count - start) * super.chart.getInterval();
      g.setFont(Util.mediumFont);
      double minSpan = (double)span / width * this.minLabelGap;

      int step;
      for(step = 0; step < longIntervals.length - 1 && (longIntervals[step] < minSpan || longIntervals[step] < super.chart.getInterval()); ++step) {
      }

      long barsPerStep = longIntervals[step] / super.chart.getInterval();

      for(int i = start; i < count; ++i) {
         Quote quote = super.chart.getDataItem(i);
         // slot is the bar's ordinal counted in whole intervals since the epoch. A label is due
         // when slot is a multiple of barsPerStep.
         long slot = super.chart.getTime(i) / intervalMillis;
         // when the next bar skips past a step boundary, label this bar or the next one instead
         if(!super.chart.isFillGaps() && pending == 0 && i < this.dataSource.getSize() - 1) {
            Quote nextQuote = super.chart.getDataItem(i + 1);
            long nextSlot = super.chart.getTime(i + 1) / intervalMillis;
            // This applies when the next bar on the same day has a smaller non-zero phase than
            // this one, meaning a step boundary falls between them. If this bar is closer to the
            // boundary, pending is set and --i makes the loop revisit this bar. Otherwise the next
            // bar takes the label. For example, with phases 46 and 3 in a step of 48, the
            // distances are 2 and 3, so this bar is labelled.
            if(nextSlot % barsPerStep != 0L && nextSlot % barsPerStep < slot % barsPerStep && nextSlot % barsPerStep != 0L && quote.getDay() == nextQuote.getDay()) {
               if(barsPerStep - slot % barsPerStep < nextSlot % barsPerStep) {
                  pending = 1;
                  --i;
                  continue;
               }

               pending = 1;
               continue;
            }
         }

         if(pending != 0 || slot % barsPerStep == 0L) {
            // A due label that would sit closer than minLabelGap to the previous one is dropped
            // rather than carried forward.
            if(lastX + this.minLabelGap > this.indexToX(i)) {
               pending = 0;
            } else {
               lastX = this.indexToX(i);
               if(i >= start && i <= count - 1) {
                  String time = this.getLabelParts(i)[1];
                  // Drops the last five characters of the date part ("-" and a four-digit year)
                  // and the seconds from the time, giving a label like "dd-month hh:mm".
                  String label = this.getLabelParts(i)[0].substring(0, this.getLabelParts(i)[0].length() - 5) + " " + time.substring(0, time.length() - 3);
                  pending = 0;
                  this.drawLabel(g, i, label);
               } else {
                  pending = 0;
               }
            }
         }
      }
   }

   /**
    * Labels bars when the chart interval is 0. span estimates the seconds on screen from the
    * average spacing of the source's times times the item count plus one, and minSpan is the
    * seconds per minLabelGap pixels. Both are used to pick the step from secondIntervals.
    */
   private void drawMinuteLabels(Graphics2D g) {
      int start = 0;
      int count = super.chart.getItemCount();
      int width = (int)(this.indexToX(count - 1) - this.indexToX(start) + 2.0 * this.getItemWidth());
      long lastX = this.indexToX(0) - this.minLabelGap;
      long firstTime = super.chart.getTime(0);
      long span = (long)((double)((super.chart.getTime(this.dataSource.getSize() - 1) - firstTime) / 1000L) / this.dataSource.getSize() * (count - start + 1));
      long startTime = super.chart.getTime(0);
      this.calendar.setTimeInMillis(startTime);
      int lastMinute = this.calendar.get(12);
      int lastTenSeconds = this.calendar.get(13) / 10 * 10;
      this.previousCalendar.clear();
      g.setFont(Util.mediumFont);
      long minSpan = (int)((double)span / width * this.minLabelGap);

      int step;
      for(step = 0; minSpan > secondIntervals[step] && step < secondIntervals.length - 1; ++step) {
      }

      long stepSeconds = secondIntervals[step];
      this.calendar.setTimeInMillis(0L);

      for(int i = 0; i < this.dataSource.getSize(); ++i) {
         this.calendar.setTimeInMillis(super.chart.getTime(i));
         int draw;
         // For steps of a minute or more, a bar is labelled on a new minute whose minute * 60 is a
         // multiple of the step. For example, with a 300 s step, minutes 0, 5, 10 and so on
         // qualify.
         if(stepSeconds >= 60L) {
            if(lastMinute == this.calendar.get(12) || this.calendar.get(12) * 60 % stepSeconds != 0L || lastX + this.minLabelGap > this.indexToX(i)) {
               continue;
            }

            draw = 1;
         } else {
            // For sub-minute steps, a bar qualifies if its seconds are a multiple of the step. It
            // also qualifies if it opens a new ten-second bucket (relative to the last label)
            // whose floor is a multiple of the step. For example, with a 10 s step, a bar at :13
            // after a label at :05 is labelled. Pixel spacing is checked in both cases.
            if(this.calendar.get(13) % stepSeconds != 0L && (lastTenSeconds == this.calendar.get(13) / 10 * 10 && lastMinute == this.calendar.get(12) || this.calendar.get(13) / 10 * 10 % stepSeconds != 0L) || lastX + this.minLabelGap > this.indexToX(i)) {
               continue;
            }

            draw = 1;
         }

         if(draw != 0) {
            lastX = this.indexToX(i);
            // The last minute and ten-second bucket are recorded before getLabelParts overwrites
            // calendar. The next iteration sets the calendar again anyway.
            lastMinute = this.calendar.get(12);
            lastTenSeconds = this.calendar.get(13) / 10 * 10;
            if(i >= start && i <= count - 1) {
               String label = this.getLabelParts(i)[0].substring(0, this.getLabelParts(i)[0].length() - 5) + " " + this.getLabelParts(i)[1];
               this.drawLabel(g, i, label);
            }
         }
      }

   }

   /**
    * Labels daily and longer bars at day or month steps. step starts as the number of bars per
    * minLabelGap pixels, then becomes a day count or month count and is rounded up to the first
    * entry of the chosen table. If no entry is large enough, step stays unrounded.
    */
   private void drawMonthLabels(Graphics2D g, int interval) {
      int start = 0;
      int count = super.chart.getItemCount();
      int pending = 0;
      int width = (int)(this.indexToX(count - 1) - this.indexToX(start) + 2.0 * this.getItemWidth());
      int lastX = this.indexToX(0) - this.minLabelGap;
      double step = (double)(long)((count - start) * super.chart.getInterval()) / width * this.minLabelGap / super.chart.getInterval();
      this.calendar.clear();
      this.previousCalendar.clear();
      g.setFont(Util.mediumFont);
      int[] steps;
      int dayMode;
      // Above 15 bars per gap, the bar count is turned into months by dividing by an assumed
      // bars-per-month. This is 28 for intervals of a week or more, 29 when gaps are filled, and
      // 22 otherwise.
      if(step > dayIntervals[dayIntervals.length - 1]) {
         if(super.chart.getInterval() >= 604800) {
            step /= 28.0D;
         } else if(super.chart.isFillGaps()) {
            step /= 29.0D;
         } else {
            step /= 22.0D;
         }

         steps = monthIntervals;
         dayMode = 0;
      } else if(interval == 2505600) {
         steps = monthIntervals;
         dayMode = 0;
      } else {
         steps = dayIntervals;
         dayMode = 1;
      }

      for(int i = 0; i < steps.length; ++i) {
         if(!(step > steps[i])) {
            step = steps[i];
            break;
         }
      }

      // With gap filling the loop walks all chart entries, and otherwise all source bars. Labels
      // are still drawn only for indexes below the item count.
      int total;
      if(!super.chart.isFillGaps()) {
         total = this.dataSource.getSize();
      } else {
         total = super.chart.getEntries().size();
      }

      // For weekly bars in day mode, the day step is replaced by floor(step / 7) + 1.
      if(dayMode != 0 && interval == 604800) {
         step = (long)(step / 7.0D) + 1L;
      }

      for(int i = 0; i < total; ++i) {
         this.calendar.setTimeInMillis(super.chart.getTime(i));
         if(i != 0) {
            this.previousCalendar.setTimeInMillis(super.chart.getTime(i - 1));
         } else {
            // The first bar has no predecessor, so it is compared with a time one interval
            // earlier. That makes it count as a month change when that time falls in the previous
            // month.
            this.previousCalendar.setTimeInMillis(this.calendar.getTimeInMillis() - interval * 1000L);
         }

         if(dayMode == 0) {
            // In month mode, a month change labels months whose number (1 to 12) is a multiple of
            // step: step 3 gives Mar, Jun, Sep and Dec. Above 12, every bar in a year where year %
            // (step / 12) * 12 % step is 0 qualifies, for example even years for step 24, and
            // pixel spacing alone thins those out.
            if(this.calendar.get(2) != this.previousCalendar.get(2) && (this.calendar.get(2) + 1) % (int)step == 0 || step > 12.0D && this.calendar.get(1) % (step / 12.0D) * 12.0D % step == 0.0D) {
               pending = 1;
            }
         } else if(this.calendar.get(2) != this.previousCalendar.get(2) && this.calendar.get(5) % step == 0.0D || this.calendar.get(5) % step == 0.0D || this.calendar.get(2) == 1 && this.calendar.get(5) > 25 && step - this.calendar.get(5) % step < 3.0D) {
            pending = 1;
         }

         if(pending != 0) {
            pending = 0;
            if(lastX + this.minLabelGap <= this.indexToX(i)) {
               lastX = this.indexToX(i);
               if(i >= start && i <= count - 1) {
                  this.drawLabel(g, i, this.getLabelParts(i)[0]);
               }
            }
         }
      }
   }

   /**
    * In day mode, draws a dotted vertical line where the day changes from one item to the next,
    * for chart styles 1 and 2. x advances by two item widths plus spacing per item, the same pitch
    * as getPixelX, and the walk stops at the right plot edge.
    */
   @Override
   protected void drawDividers(Graphics2D g) {
      int start = 0;
      int count = super.chart.getItemCount();
      if(!super.chart.isDayMode()) {
         return;
      }

      int currentDay;
      if(start > 0) {
         currentDay = this.getQuote(start - 1).getDay();
      } else {
         currentDay = this.getQuote(start).getDay();
      }

      int currentMonth = -1;
      Color color = super.chart.getColor((short)51);
      double x = this.plotLeft;

      for(int i = start; i < count; ++i) {
         Quote quote = this.getQuote(i);
         double nextX = x + this.getItemWidth();
         if(nextX >= this.plotLeft + this.plotBounds.width + 1) {
            break;
         }

         if(quote.getDay() != currentDay) {
            g.setColor(color);
            if(super.chart.getStyle() == 1 || super.chart.getStyle() == 2) {
               this.drawDottedLine(g, (int)nextX + 1, this.topY, this.topY + this.plotBounds.height - 2, 10, 6);
            }

            currentDay = quote.getDay();
            if(quote.getMonth() != currentMonth) {
               currentMonth = quote.getMonth();
            }
         }

         x = nextX + (this.getItemWidth() + this.getItemSpacing());
      }
   }

   /**
    * In day mode, draws a dotted line at months that are a multiple of monthStep, counted from
    * January. monthCounter starts one below the first bar's month number and rises on every month
    * change. It is compared with nextMarker, which starts at the first qualifying month number and
    * then advances by monthStep.
    */
   @Override
   protected void drawYearMarkers(Graphics2D g, int monthStep) {
      int start = 0;
      int count = super.chart.getItemCount();
      if(!super.chart.isDayMode()) {
         return;
      }

      int currentMonth = -1;
      this.previousCalendar.clear();
      this.previousCalendar.setTimeInMillis(super.chart.getTime(start));
      int nextMarker = this.previousCalendar.get(2) + 1;
      int monthCounter = nextMarker - 1;

      // Moves nextMarker up until its zero-based month is divisible by monthStep. For example,
      // April with monthStep 3 stays at 4, giving markers in April, July, October and then 13
      // (January).
      while((nextMarker - 1) % monthStep != 0) {
         ++nextMarker;
      }

      Color color = super.chart.getColor((short)51);
      double lastX = this.plotLeft;

      for(int i = start; i < count; ++i) {
         double x = this.indexToX(i);
         if(x >= this.plotLeft + this.plotBounds.width + 1) {
            break;
         }

         this.calendar.clear();
         this.calendar.setTimeInMillis(super.chart.getTime(i));
         if(this.calendar.get(2) + 1 != currentMonth) {
            ++monthCounter;
            currentMonth = this.calendar.get(2) + 1;
            if(currentMonth == 0) {
               currentMonth = 12;
            }

            if(monthCounter == nextMarker) {
               nextMarker += monthStep;
               g.setColor(color);
               // A marker closer than 20 px to the previous one is skipped, but nextMarker has
               // already moved on.
               if(lastX + 20.0D <= x) {
                  lastX = x + 1.0D;
                  if(super.chart.getStyle() == 1 || super.chart.getStyle() == 2) {
                     this.drawDottedLine(g, (int)x + 1, this.topY, this.topY + this.plotBounds.height - 1, 10, 6);
                  }
               }
            }
         }
      }
   }

   /**
    * Style 2 draws a dotted tick line and style 1 a solid one at the item's x. The text is then
    * centred on that x just below the plot.
    */
   private void drawLabel(Graphics2D g, int index, String label) {
      if(super.chart.getStyle() == 2) {
         g.setColor(super.chart.getColor((short)3));
         this.drawDottedLine(g, this.indexToX(index), this.topY + 1, this.topY + this.plotBounds.height, 3, 0);
      } else if(super.chart.getStyle() == 1) {
         g.setColor(super.chart.getColor((short)3));
         g.drawLine(this.indexToX(index), this.topY + 1, this.indexToX(index), this.topY + this.plotBounds.height - 1);
      }

      g.setColor(super.chart.getColor((short)1));
      g.drawString(label, this.indexToX(index) - g.getFontMetrics().stringWidth(label) / 2, this.topY + this.plotBounds.height + g.getFontMetrics().getHeight() - 2);
   }

   /**
    * Returns {date, time} as "dd-<month text>-yyyy" and "hh:mm:ss", with each number passed
    * through padLabel. Indexes where isGap is true use the bar's own fields; others use the chart
    * time through calendar, converting the zero-based month to 1 to 12 for getTextById.
    */
   private String[] getLabelParts(int index) {
      String[] parts;
      if(super.chart.isGap(index)) {
         Bar bar = this.getQuote(index);
         parts = new String[2];
         parts[0] = this.padLabel(String.valueOf(bar.getDay())) + "-" + super.formatter.getTextById(bar.getMonth()) + "-" + String.valueOf(bar.getYear());
         parts[1] = this.padLabel(String.valueOf(bar.getHour())) + ":" + this.padLabel(String.valueOf(bar.getMinutes())) + ":" + this.padLabel(String.valueOf(bar.getSeconds()));
      } else {
         parts = new String[2];
         this.calendar.clear();
         this.calendar.setTimeInMillis(super.chart.getTime(index));
         parts[0] = this.padLabel(String.valueOf(this.calendar.get(5))) + "-" + super.formatter.getTextById(this.calendar.get(2) + 1) + "-" + String.valueOf(this.calendar.get(1));
         parts[1] = this.padLabel(String.valueOf(this.calendar.get(11))) + ":" + this.padLabel(String.valueOf(this.calendar.get(12))) + ":" + this.padLabel(String.valueOf(this.calendar.get(13)));
      }

      return parts;
   }

   /**
    * Centre of the item's slot: plot left plus the slot offset plus half an item width plus one
    * pixel. indexAtX inverts this.
    */
   public int indexToX(int index) {
      return this.plotLeft + this.getPixelX(index) + (int)this.getItemWidth() / 2 + 1;
   }

   /**
    * Slot pitch is two item widths plus one spacing. Indexes outside item count plus extra slots
    * return Integer.MIN_VALUE.
    */
   @Override
   public int getPixelX(int index) {
      return index >= 0 && index < super.chart.getItemCount() + super.chart.getExtraSlots()?(int)(index * (2.0 * this.getItemWidth() + this.getItemSpacing())):Integer.MIN_VALUE;
   }

   /**
    * Inverse of indexToX, rounded up. For example, with plotLeft 50, item width 2 and pitch 5, x =
    * 102 gives (102 - 50 - 1 - 1) / 5 = 10.
    */
   @Override
   public int indexAtX(int x) {
      return (int)Math.ceil((x - this.plotLeft - (int)this.getItemWidth() / 2 - 1) / (2.0 * this.getItemWidth() + this.getItemSpacing()));
   }

   /**
    * Item width is 2/5 and spacing 1/5 of width / slots, so the pitch 2w + s equals the available
    * width divided by the slot count exactly. For example, 1000 px over 200 slots gives w = 2, s =
    * 1 and a pitch of 5.
    */
   private double getItemWidth() {
      int slots = super.chart.getItemCount() + super.chart.getExtraSlots();
      return 2.0 * ((double)this.getContentHeight() / (slots * 5));
   }

   private double getItemSpacing() {
      int slots = super.chart.getItemCount() + super.chart.getExtraSlots();
      return (double)this.getContentHeight() / (slots * 5);
   }

   /**
    * Horizontal pixel span between the plot's left offset and the right gutter.
    */
   private int getContentHeight() {
      return this.getSize().width - this.getPlotLeft() - this.getRightGutter();
   }

   /**
    * The palette codes 303 to 306 fill seriesColors in the order of getSubItems: overview line,
    * selection line, overview area, selection area.
    */
   @Override
   public void initColors() {
      super.seriesColors = new Color[]{super.chart.getColor((short)303), super.chart.getColor((short)304), super.chart.getColor((short)305), super.chart.getColor((short)306)};
      if(super.popupWindow != null) {
         super.popupWindow.refresh();
      }

   }

   /**
    * The parameter vector is read in the same order as getSubItems, so index i of params maps to
    * seriesColors[i].
    */
   @Override
   public void setData(Vector params) {
      super.seriesColors[0] = ParamDescriptor.getColor(params, 0);
      super.seriesColors[1] = ParamDescriptor.getColor(params, 1);
      super.seriesColors[2] = ParamDescriptor.getColor(params, 2);
      super.seriesColors[3] = ParamDescriptor.getColor(params, 3);
      this.onDataChanged();
      super.needsRepaint = true;
   }

   @Override
   protected void onDataChanged() {
   }

   @Override
   protected void onChanged(Object value) {
   }

   @Override
   protected void drawGrid(Graphics2D g) {
   }

   /**
    * Draws the panel title, underlined across its trimmed length when underlined is set. It always
    * reports a measured width of 0.
    */
   @Override
   protected int[] measureRow(Graphics2D g, int row, int x, int y) {
      String title = super.formatter.getText(LabelKeys.TITLE);
      g.setColor(super.chart.getColor((short)1));
      if(!super.underlined) {
         g.drawString(title, x, y);
      } else {
         AttributedString text = new AttributedString(title);
         text.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, 0, title.trim().length());
         text.addAttribute(TextAttribute.FONT, g.getFont());
         g.drawString(text.getIterator(), x, y);
      }

      return new int[]{0};
   }

   /**
    * Reads back the color list stored under the same key by buildState.
    */
   @Override
   protected void restoreState(HashMap state) {
      super.seriesColors = this.toColorArray(state.get(ChartKeys.settingCode20000));
   }

   /**
    * Stores the series colors as a list view over the current array, under one settings key.
    */
   @Override
   protected HashMap buildState() {
      HashMap state = new HashMap();
      state.put(ChartKeys.settingCode20000, Arrays.asList(super.seriesColors));
      return state;
   }
}
