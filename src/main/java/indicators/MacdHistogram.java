/*
 * Shows a histogram of a NormalizedSpread calculated from the selected price field with long,
 * medium and short periods. Its output begins lag = longPeriod-1 rows into the chart, so every
 * reader maps chart row i to output element i-lag. Each bar and label is colored by whether its
 * value stays inside [-90, 90]: seriesColors[0] inside, seriesColors[1] outside. onChanged keeps
 * the calculator in step with chart events, onDataChanged passes the output series to the overlay,
 * and drawGrid draws an axis with minimum, zero, maximum and the latest value. The data range is
 * widened so zero is always included.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Vector;

public class MacdHistogram extends BaseIndicator {
   /**
    * Always longPeriod-1; the default 50 gives 49, so chart row 49 is the first with output.
    */
   private int lag;

   private int shortPeriod;
   private int longPeriod;
   private int mediumPeriod;

   /**
    * 0 high, 1 low, 2 open, 3 close, as offered in getSubItems; defaults to close.
    */
   protected int datasetIndex = 3;

   public MacdHistogram(ChartContext context) {
     super(context, 222);
     initColors();
     resetDefaults();
   }

   @Override
   public double[] getDataRange() {
     final double[] range = super.getDataRange(); // range has two items: min and max
     // Pulls zero into the range so bars can grow from a zero base: [-3, -1] becomes [-3, 0], [2,
     // 5] becomes [0, 5], and a range crossing zero such as [-2, 3] stays as is.
     if (range[1] < 0 && range[0] < 0) { // all values are negative
       range[1] = 0d;
     }
     else if (range[1] > 0 && range[0] > 0) {// all values are positive
       range[0] = 0d;
     }

     return range;
   }

   @Override
   public PlotPoint getRowAt(final int index) {
     if (empty) {
       return null;
     }

     final String timeLabel = formatter.getText(LabelKeys.MACD_HISTOGRAM_TITLE);
     final String[] labels = new String[1];
     final double[] indicatorValues = new double[1];
     final Color[] clrs = new Color[2];

     clrs[0] = chart.getColor((short) 1);
     labels[0] = xorDecode("");
     // With lag 49, chart row 60 reads output element 11; rows below lag get NaN after the color
     // is chosen.
     indicatorValues[0] = calculators[0].getData()[0].get(index - lag);
     // Values above 90 or below -90 take the out-of-range color; the borders themselves count as
     // in range.
     if (calculators[0].getData()[0].get(index - lag) > 90d ||
         calculators[0].getData()[0].get(index - lag) < -90d) {
       clrs[1] = seriesColors[1];
     }
     else {
       clrs[1] = seriesColors[0];
     }
     if (index < lag) {
       indicatorValues[0] = Double.NaN;
     }

     return new PlotPoint(timeLabel, labels, formatLabels(indicatorValues, 3), clrs);
   }

   @Override
   public Vector getSubItems() {
     final Vector subitems = new Vector();
     final Vector coords = new Vector();
     final Vector vals = new Vector();
     coords.addElement(formatter.getText(LabelKeys.HIGH_LABEL));
     coords.addElement(formatter.getText(LabelKeys.LOW_LABEL));
     coords.addElement(formatter.getText(LabelKeys.OPEN_LABEL));
     coords.addElement(formatter.getText(LabelKeys.CLOSE_LABEL));
     vals.addElement(new Integer(0));
     vals.addElement(new Integer(1));
     vals.addElement(new Integer(2));
     vals.addElement(new Integer(3));
     // Descriptors are in the order setData reads them: long, medium and short periods at 0 to 2,
     // then price field, then the in-range and out-of-range colors.
     subitems.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD_LABEL
         ),
                                             new IntRange(50,
         1, Integer.MAX_VALUE),
                                             new IntRange(longPeriod, 1,
         Integer.MAX_VALUE)));
     subitems.addElement(new ParamDescriptor(formatter.getText(LabelKeys.MEDIUM_PERIOD_LABEL
         ),
                                             new IntRange(13,
         1, Integer.MAX_VALUE),
                                             new IntRange(mediumPeriod,
         1, Integer.MAX_VALUE)));
     subitems.addElement(new ParamDescriptor(formatter.getText(LabelKeys.SHORT_PERIOD_LABEL
         ),
                                             new IntRange(7,
         1, Integer.MAX_VALUE),
                                             new IntRange(shortPeriod,
         1, Integer.MAX_VALUE)));
     subitems.addElement(new ParamDescriptor(formatter.
                                             getText(LabelKeys.
         PRICE_FIELD),
                                             new ChoiceValue(coords, vals,
         3), new ChoiceValue(coords, vals, datasetIndex)));
     subitems.addElement(new ParamDescriptor(formatter.
                                             getText(LabelKeys.
         IN_RANGE_COLOR_LABEL),
                                             new ColorProperty(chart.
         getColor((short) 205), true), new ColorProperty(
         seriesColors[0], true)));
     subitems.addElement(new ParamDescriptor(formatter.
                                             getText(LabelKeys.
         OUT_OF_RANGE_COLOR_LABEL),
                                             new ColorProperty(chart.
         getColor((short) 206), true), new ColorProperty(
         seriesColors[1], true)));

     return subitems;
   }

   @Override
   protected void paintData(final Graphics2D g) {
     // The borders -90 and 90 match the coloring used in getRowAt, measureRow and drawGrid.
     drawColoredBars(g, lag, calculators[0].getData()[0], -90d, 90d, new Color[] {seriesColors[0], seriesColors[1]});
   }

   // Draws one bar per visible point from the base line; colors[0] inside [border1, border2], colors[1] outside.
   private void drawColoredBars(final Graphics2D g, final int paramLag, final Dataset data, final double border1,
                                final double border2, final Color[] colors) {
     // Pixel row of value zero: with topY 10, maxValue 2 and scale 20 it is 50, and a value of 1
     // ends its bar at 10 + (2-1)*20 = 30.
     final int yLevel = topY + (int) Math.round(maxValue * scale);
     int pIndex = 0;
     // pIndex counts the indexes before startIndex for which chart.isGap is true, so within the
     // loop below it is the position in the data series for that count of such indexes.
     for (int i = 0; i < startIndex; ++i) {
       if (chart.isGap(i)) {
         ++pIndex;
       }
     }
     for (int i = startIndex; i < endIndex; ++i) {
       if (chart.isGap(i)) {
         // Only points at or beyond the lag have output; each is read at pIndex-paramLag and drawn
         // as a vertical line from the zero level to its value.
         if (pIndex >= paramLag) {
           final int newYLevel = topY +
               (int) Math.round( (maxValue -
                                  data.get(pIndex - paramLag)) * scale);
           if (data.get(pIndex - paramLag) > border2 ||
               data.get(pIndex - paramLag) < border1) {
             g.setColor(colors[1]);
           }
           else {
             g.setColor(colors[0]);
           }
           g.drawLine(getPixelX(i), yLevel, getPixelX(i), newYLevel);
         }
         ++pIndex;
       }
     }
   }

   @Override
   public void initColors() {
     // Slot 0 is the in-range color and slot 1 the out-of-range color, defaulting to chart colors
     // 205 and 206.
     seriesColors = new Color[] {
         chart.getColor((short) 205),
         chart.getColor((short) 206)};
     if (popupWindow != null) {
       popupWindow.refresh();
     }
   }

   public void resetDefaults() {
    shortPeriod = 7;
    mediumPeriod = 13;
    longPeriod = 50;
    // Default periods 7, 13 and 50 give a lag of 49.
    lag = longPeriod - 1;
    datasetIndex = 3;
    onChanged(Series.EVENT_RESET);
   }

   @Override
   public void setData(final Vector v) {
     longPeriod = ParamDescriptor.getInt(v, 0);
     mediumPeriod = ParamDescriptor.getInt(v, 1);
     shortPeriod = ParamDescriptor.getInt(v, 2);
     // The three removals all use index 3 because each removal shifts the next item down: dataset
     // index first, then the in-range and out-of-range colors, leaving the three periods for
     // configure.
     datasetIndex = ParamDescriptor.removeInt(v, 3);
     seriesColors[0] = ParamDescriptor.removeColor(v, 3);
     seriesColors[1] = ParamDescriptor.removeColor(v, 3);
     // lag follows the new long period before the reset starts the calculation.
     lag = longPeriod - 1;
     onChanged(Series.EVENT_RESET);
     calculators[0].configure(v);
     empty = !calculators[0].isReady();
     onDataChanged();
   }

   @Override
   protected void onChanged(final Object eventType) {
     if (eventType == null) {
       empty = false;
       return;
     }
     empty = true;
     // A new NormalizedSpread is built only when allDatasetsReady reports false; otherwise the
     // existing one is reset, extended with the newest value of the selected field, or has its
     // last value replaced.
     if (!allDatasetsReady()) {
       final Dataset dataToCalc = dataSource.getDataset(datasetIndex);
       calculators = new Calculator[1];
       calculators[0] = new NormalizedSpread(new Dataset[] {dataToCalc},
                                        mediumPeriod, shortPeriod, longPeriod);
     }
     else {
       if (eventType.equals(Series.EVENT_RESET)) {
         final Dataset dataToCalc = dataSource.getDataset(datasetIndex);
         calculators[0].reset(new Dataset[] {dataToCalc});
       }
       else if (eventType.equals(Series.EVENT_NEW_BAR)) {
         calculators[0].add(new double[] {dataSource.getValue(
             dataSource.getSize() - 1, datasetIndex)
         });
       }
       else if (eventType.equals(Series.EVENT_UPDATE)) {
         calculators[0].replaceLast(new double[] { dataSource.getValue(
             dataSource.getSize() - 1, datasetIndex)
         });
       }
     }
     empty = !calculators[0].isReady();
     onDataChanged();
   }

   @Override
   protected void onDataChanged() {
     // Nothing is handed to the overlay while the chart has no data or no overlay exists.
     if (!chart.hasData()) { return; }
     if (overlay != null) {
       overlay.setData(calculators[0].getData()[0], null,
                              dataSource.getSize());
     }
   }

   @Override
   protected void drawGrid(final Graphics2D g) {
     // The latest value is read at lastIndex-lag-1, so with lag 49 the axis needs lastIndex of at
     // least 50, which reads output element 0.
     if (lag + 1 > lastIndex) {
       return;
     }
     g.setFont(Util.mediumFont);
     // Axis labels are minimum, zero and maximum, formatted with three decimals like the row
     // labels.
     final double[] allValues = new double[] {
         minValue, 0d, maxValue
     };
     final String minString = null;
     final String zeroString = null;
     final String[] allStrings = formatLabels(allValues, 3);
     final double[] premiumValue = new double[1];
     premiumValue[0] = calculators[0].getData()[0].get(lastIndex - lag - 1);
     final String[] premiumString = formatLabels(premiumValue, 3);
     Color premiumColor = null;
     // The latest-value marker uses the same ±90 rule as the bars.
     if (calculators[0].getData()[0].get(lastIndex - lag - 1) >
         90d ||
         calculators[0].getData()[0].get(lastIndex - lag - 1) <
         -90d) {
       premiumColor = seriesColors[1];
     }
     else {
       premiumColor = seriesColors[0];
     }
     super.drawPriceAxis(g, allValues, allStrings, premiumValue,
                         premiumString, new Color[] {premiumColor});
   }

   @Override
   protected int[] measureRow(final Graphics2D g, final int rowIndex,
                              final int xLeft, final int xRight) {

     final String timeLabel = formatter.getText(LabelKeys.MACD_HISTOGRAM_TITLE);
     final String[] labels = new String[1];
     final double[] indicatorValues = new double[1];
     final Color[] clrs = new Color[2];

     // Rows before lag leave label, value and colors at their array defaults.
     if (rowIndex >= lag) {
       clrs[0] = chart.getColor((short) 1);
       labels[0] = xorDecode("");
       indicatorValues[0] = calculators[0].getData()[0].get(rowIndex - lag);
       if (calculators[0].getData()[0].get(rowIndex - lag) > 90d ||
           calculators[0].getData()[0].get(rowIndex - lag) < -90d) {
         clrs[1] = seriesColors[1];
       }
       else {
         clrs[1] = seriesColors[0];
       }
     }

     return new int[] {
         drawSeriesLabel(g, xLeft, xRight, timeLabel,
                                labels,
                                indicatorValues, clrs, 3)};
   }

   @Override
   protected void restoreState(final HashMap hash) {
     // Keys mirror buildState: three periods as Integer, dataset index as Byte, colors as a list.
     longPeriod = ( (Integer) hash.get(ChartKeys.
                                       FIRST_SETTING)).intValue();
     mediumPeriod = ( (Integer) hash.get(ChartKeys.
                                       SECOND_SETTING)).intValue();
     shortPeriod = ( (Integer) hash.get(ChartKeys.
                                       THIRD_SETTING)).intValue();
     datasetIndex = ( (Byte) hash.get(ChartKeys.
                                      FOURTH_SETTING)).intValue();

     seriesColors = toColorArray(hash.get(ChartKeys.
                                          FIFTH_SETTING));
     // lag is not stored, so it is derived from the restored long period.
     lag = longPeriod - 1;
     // The existing calculator's reset takes only datasets, so restored periods can reach the
     // calculation only through a newly built calculator.
     calculators = null;
     onChanged(Series.EVENT_RESET);
   }

   @Override
   protected HashMap buildState() {
     final HashMap hash = new HashMap();
     hash.put(ChartKeys.FIRST_SETTING, new Integer(longPeriod));
     hash.put(ChartKeys.SECOND_SETTING, new Integer(mediumPeriod));
     hash.put(ChartKeys.THIRD_SETTING, new Integer(shortPeriod));
     hash.put(ChartKeys.FOURTH_SETTING, new Byte( (byte) datasetIndex));
     hash.put(ChartKeys.FIFTH_SETTING, java.util.Arrays.asList(seriesColors));
     return hash;
   }

   /**
    * Each character is XORed with the key character at its position modulo the key length; the
    * result has the input's length.
    */
   private static String xorDecode(String s)
   {
     char[] chars = s.toCharArray();
     int klen = UNIQUE.length();
     for(int i=0, len=chars.length; i<len; i++)
         chars[i] = (char) (chars[i] ^ UNIQUE.charAt(i%klen));
     return new String(chars);
   }
   private static final String UNIQUE = "I\025'\006t";
}
