/*
 * Plots the output of one SmoothedRatioIndicator as a line shifted right by lag, with each segment
 * colored by whether the step before it rose or fell. Settings arrive either from the dialog
 * Vector (getSubItems, then setData) or from the saved map (buildState, then restoreState). Each
 * of these paths recomputes lag and ends in onChanged, which builds, resets or feeds the
 * calculator from the dataset at seriesIndex. Painting, the axis marker and both legend rows read
 * that single output offset by lag.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class DirectionIndicator extends BaseIndicator {
   private int shortPeriod;
   private int longPeriod;
   private int signalPeriod;
   private int smoothPeriod;
   /**
    * Shift of the output in bars: the first bar plus each period minus one. The defaults give 1 +
    * 6 + 26 + 0 + 6 = 39, so chart index 39 shows output 0. Every change to a period must
    * recompute it.
    */
   private int lag;

   /**
    * Source dataset index, and also the selected code (0 to 3) of the dialog's choice entry;
    * resetDefaults leaves it as is.
    */
   protected int seriesIndex = 3;

   /**
    * initColors runs before resetDefaults so that seriesColors exists before setData writes into
    * its slots.
    */
   public DirectionIndicator(ChartContext chart) {
      super(chart, 220);

      initColors();
      resetDefaults();
   }

   /**
    * Tooltip row for chart index idx, or null while empty. The value is output idx - lag. It is
    * colored up when output idx - lag - 1 is above output idx - lag - 2, and down when below. With
    * lag 39 and idx 50, outputs 0.4 at 9 and 0.6 at 10 give the up color for output 11.
    */
   @Override
   public PlotPoint getRowAt(int idx) {
      if (empty) {
         return null;
      }

      String title = formatter.getText(LabelKeys.DIRECTION_NAME);

      String[] labels = new String[1];
      double[] data = new double[1];
      Color[] colors = new Color[2];
      colors[0] = chart.getColor((short) 1);
      labels[0] = decodeText("");
      data[0] = calculators[0].getData()[0].get(idx - lag);

      if (calculators[0].getData()[0].get(idx - lag - 1) > calculators[0].getData()[0].get(idx - lag - 2)) {
         if((idx - lag - 2) >= 0) {
            colors[1] = seriesColors[0];
         }
      }
      if (calculators[0].getData()[0].get(idx - lag - 1) < calculators[0].getData()[0].get(idx - lag - 2)) {
         if((idx - lag - 2) >= 0) {
            colors[1] = seriesColors[1];
         }
      }

      // A value equal to the one before it becomes NaN, since drawLineSeriesOffset draws no line
      // into such a value.
      if(idx >= lag && calculators[0].getData()[0].get(idx - lag) == calculators[0].getData()[0].get(idx - lag - 1)){
         data[0] = Double.NaN;
      }
      if(idx < lag){
         data[0] = Double.NaN;
      }

      return new PlotPoint(title, labels, formatLabels(data, 3), colors);
   }

   /**
    * setData reads these entries by position: periods at 0 to 3, the source choice at 4, and the
    * up and down colors at 5 and 6. Each entry pairs a value matching resetDefaults or initColors
    * with the current one.
    */
   @Override
   public Vector getSubItems() {
      Vector options = new Vector();
      Vector codes = new Vector();
      Vector values = new Vector();

      options.addElement(formatter.getText(LabelKeys.METHOD_OPTION_1));
      options.addElement(formatter.getText(LabelKeys.METHOD_OPTION_2));
      options.addElement(formatter.getText(LabelKeys.METHOD_OPTION_3));
      options.addElement(formatter.getText(LabelKeys.METHOD_OPTION_4));
      codes.addElement(new Integer(0));
      codes.addElement(new Integer(1));
      codes.addElement(new Integer(2));
      codes.addElement(new Integer(3));
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.SHORT_PERIOD_LABEL),
              new IntRange(7, 1, Integer.MAX_VALUE),
              new IntRange(shortPeriod, 1, Integer.MAX_VALUE)));
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.LONG_PERIOD_LABEL),
              new IntRange(27, 1, Integer.MAX_VALUE),
              new IntRange(longPeriod, 1, Integer.MAX_VALUE)));
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.SIGNAL_PERIOD_LABEL),
              new IntRange(1, 1, Integer.MAX_VALUE),
              new IntRange(signalPeriod, 1, Integer.MAX_VALUE)));
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.SMOOTH_PERIOD_LABEL),
              new IntRange(7, 1, Integer.MAX_VALUE),
              new IntRange(smoothPeriod, 1, Integer.MAX_VALUE)));
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.METHOD_LABEL),
              new ChoiceValue(options, codes, 3),
              new ChoiceValue(options, codes, seriesIndex)));
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.UP_COLOR_LABEL),
              new ColorProperty(chart.getColor((short) 219), true),
              new ColorProperty(seriesColors[0], true)));
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.DOWN_COLOR_LABEL),
              new ColorProperty(chart.getColor((short) 220), true),
              new ColorProperty(seriesColors[1], true)));

      return values;
   }

   @Override
   protected void paintData(Graphics2D g) {
      drawLineSeriesOffset(g, calculators[0].getData()[0],
              lag, 0, minValue, maxValue, new Color[] {seriesColors[0], seriesColors[1]});
   }

   /**
    * Walks chart slots j and data index i together. Only slots where chart.isGap is true advance i
    * and get a point at getPixelX(j) and dataset.get(i - offset). Each segment takes the color of
    * the step before it. When that step is flat nothing is drawn, and when the new value equals
    * the previous one only a dot is drawn at the previous point.
    */
   @Override
   protected void drawLineSeriesOffset(Graphics2D g, Dataset dataset,
                                       int offset, int valueOffset,
                                       double min, double max, Color[] colors) {
      if (lastIndex <= offset || dataset == null) {
         return;
      }

      int i = firstIndex;
      int j = startIndex;
      int x0 = 0;
      int y0 = 0;
      int n = 0;
      int left = plotLeft;
      int k;

      // The starting y reads value i - offset once i has reached offset + valueOffset, and
      // otherwise the value at valueOffset.
      if (i >= (offset + valueOffset)) {
         k = valueToY(dataset.get(i - offset));
      } else {
         k = valueToY(dataset.get(valueOffset));
      }

      // Moves to the first point-carrying slot whose data index has reached offset + valueOffset,
      // counting i at each such slot passed, or stops at endIndex.
      while (!chart.isGap(j) || (i < (valueOffset + offset))) {
         if (j >= endIndex) {
            break;
         }

         if (chart.isGap(j)) {
            i++;
         }

         j++;
      }

      int prevX = getPixelX(j);
      i++;
      j++;

      while (j < endIndex) {
         if (chart.isGap(j)) {
            // Points up to offset + valueOffset still consume a data index but draw nothing.
            if (i <= (offset + valueOffset)) {
               i++;
               j++;
               continue;
            }

            int l = getPixelX(j);
            int y = valueToY(dataset.get(i - offset));

            // For example, values 10, 12 and 11 at i-offset-2, i-offset-1 and i-offset draw the
            // segment into 11 in the up color, because 12 > 10.
            if (dataset.get(i-offset-1) > dataset.get(i-offset-2)) {
               if((i - offset - 2) >= 0){
                  g.setColor(colors[0]);
               }
            }
            if (dataset.get(i-offset-1) < dataset.get(i-offset-2)) {
               if((i - offset - 2) >= 0){
                  g.setColor(colors[1]);
               }
            }

            if (dataset.get(i-offset-1) != dataset.get(i-offset-2)) {
               if((i - offset - 2) >= 0 && dataset.get(i-offset) != dataset.get(i-offset-1)){
                  g.drawLine(prevX, k, l, y);
               } else if((i - offset - 2) >= 0 && dataset.get(i-offset) == dataset.get(i-offset-1)){
                  g.drawLine(prevX, k, prevX, k); //draw a dot
               }
            }

            prevX = l;
            k = y;
            i++;
         }

         j++;
      }
   }

   /**
    * Resets both colors to chart colors 219 and 220 and refreshes any existing popup so it shows
    * them.
    */
   @Override
   public void initColors() {
      // seriesColors[0] → UP colour
      // seriesColors[1] → DOWN colour
      seriesColors = new Color[] {
              chart.getColor((short) 219),
              chart.getColor((short) 220)
      };

      if (popupWindow != null) {
         popupWindow.refresh();
      }
   }

   /**
    * Restores the default periods and their lag of 39, then lets a reset event build or reset the
    * calculator.
    */
   public void resetDefaults() {
      shortPeriod = 7;
      longPeriod = 27;
      signalPeriod = 1;
      smoothPeriod = 7;
      lag = 1 + shortPeriod - 1 + longPeriod - 1 + signalPeriod - 1 + smoothPeriod - 1;

      onChanged(Series.EVENT_RESET);
   }

   /**
    * Reads the Vector in getSubItems order. The choice and both colors are all taken at index 4:
    * removing the choice moves the up color there, and removing that moves the down color there.
    * The four periods left over go to configure after the reset event.
    */
   @Override
   public void setData(Vector v) {
      shortPeriod = ParamDescriptor.getInt(v, 0);
      longPeriod = ParamDescriptor.getInt(v, 1);
      signalPeriod = ParamDescriptor.getInt(v, 2);
      smoothPeriod = ParamDescriptor.getInt(v, 3);
      seriesIndex = ParamDescriptor.removeInt(v, 4);
      seriesColors[0] = ParamDescriptor.removeColor(v, 4);  // UP colour
      seriesColors[1] = ParamDescriptor.removeColor(v, 4);  // DOWN colour
      lag = 1 + shortPeriod - 1 + longPeriod - 1 + signalPeriod - 1 + smoothPeriod - 1;
      onChanged(Series.EVENT_RESET);
      calculators[0].configure(v);
      empty = !calculators[0].isReady();
      onDataChanged();
   }

   /**
    * A null event only clears empty. When allDatasetsReady reports false, a new calculator is
    * built from the current periods. Otherwise a reset rebinds it to the dataset at seriesIndex, a
    * new bar appends the newest source value, and an update replaces its last value. empty then
    * follows the calculator's readiness.
    */
   @Override
   protected void onChanged(Object event) {
      if (event == null) {
         empty = false;
         return;
      }

      empty = true;

      if (!allDatasetsReady()) {
         Dataset currentSeries = dataSource.getDataset(seriesIndex);

         calculators =
                 new Calculator[1];
         calculators[0] = new SmoothedRatioIndicator(new Dataset[] {currentSeries},
                 shortPeriod, longPeriod, signalPeriod, smoothPeriod);
      } else if (event.equals(Series.EVENT_RESET)) {
         Dataset cSeries = dataSource.getDataset(seriesIndex);

         calculators[0].reset(new Dataset[] {cSeries});
      } else if (event.equals(Series.EVENT_NEW_BAR)) {
         calculators[0].add(new double[] {
                 dataSource.getValue(dataSource.getSize()-1, seriesIndex)});
      } else if (event.equals(Series.EVENT_UPDATE)) {
         calculators[0].replaceLast(new double[] {
                 dataSource.getValue(dataSource.getSize()-1, seriesIndex)});
      }

      empty = (!calculators[0].isReady());

      onDataChanged();
   }

   /**
    * Draws the axis with a marker for output lastIndex - lag - 1, colored by the two outputs
    * before it. With lag 39 and lastIndex 100 it shows output 60 and compares 59 with 58. Nothing
    * is drawn while lastIndex - 1 is below lag, or when that output equals the one before it.
    */
   @Override
   protected void drawGrid(Graphics2D g) {
      if((lastIndex - 1) < lag){
         return;
      }

      if(calculators[0].getData()[0].get(lastIndex - lag - 1) == calculators[0].getData()[0].get(lastIndex - lag - 2)){
         return;
      }

      g.setFont(Util.mediumFont);

      double[] minMax = new double[] {minValue, maxValue};

      double[] lastVal = new double[1];
      String[] lastValStr = null;

      lastVal[0] = calculators[0].getData()[0].get(lastIndex - lag - 1);
      lastValStr = formatLabels(lastVal, 3);

      Color lastColor = null;

      if(calculators[0].getData()[0].get(lastIndex - lag - 2) > calculators[0].getData()[0].get(lastIndex - lag - 3)){
         if((lastIndex - lag - 3) >= 0){
            lastColor = seriesColors[0];
         }
      }

      if(calculators[0].getData()[0].get(lastIndex - lag - 2) < calculators[0].getData()[0].get(lastIndex - lag - 3)){
         if((lastIndex - lag - 3) >= 0){
            lastColor = seriesColors[1];
         }
      }

      super.drawPriceAxis(g,minMax, formatLabels(minMax, 3),
              lastVal, lastValStr,
              new Color[] {lastColor});
   }

   /**
    * Before the lag, or on a flat value, only the title is drawn with empty slots; otherwise the
    * value and colors follow getRowAt.
    */
   @Override
   protected int[] measureRow(Graphics2D g, int idx, int x, int baseLineY) {
      String title = formatter.getText(LabelKeys.DIRECTION_NAME);

      String[] labels = new String[1];
      double[] data = new double[1];
      Color[] colors = new Color[2];

      if(idx < lag){
         return new int[] {drawSeriesLabel(g, x, baseLineY, title, labels, data, colors,3)};
      }

      if(calculators[0].getData()[0].get(idx - lag) == calculators[0].getData()[0].get(idx - lag - 1)){
         return new int[] {drawSeriesLabel(g, x, baseLineY, title, labels, data, colors,3)};
      }

      colors[0] = chart.getColor((short) 1);
      labels[0] = decodeText("");
      data[0] = calculators[0].getData()[0].get(idx - lag);

      if (calculators[0].getData()[0].get(idx - lag - 1) > calculators[0].getData()[0].get(idx - lag - 2)) {
         if((idx - lag - 2) >= 0){
            colors[1] = seriesColors[0];
         }
      }
      if (calculators[0].getData()[0].get(idx - lag - 1) < calculators[0].getData()[0].get(idx - lag - 2)) {
         if((idx - lag - 2) >= 0){
            colors[1] = seriesColors[1];
         }
      }

      return new int[] {drawSeriesLabel(g, x, baseLineY, title, labels, data, colors,3)};
   }

   /**
    * Reads buildState's keys with the same types. lag is recomputed and the old calculator is
    * dropped before the reset event.
    */
   @Override
   protected void restoreState(HashMap state) {
      // Restore config here
      shortPeriod = ((Integer) state.get(ConfigKeys.settingCode20000)).intValue();
      longPeriod = ((Integer) state.get(ConfigKeys.settingCode20001)).intValue();
      signalPeriod = ((Integer) state.get(ConfigKeys.settingCode20002)).intValue();
      smoothPeriod = ((Integer) state.get(ConfigKeys.settingCode20003)).intValue();

      lag = 1 + shortPeriod - 1 + longPeriod - 1 + signalPeriod - 1 + smoothPeriod - 1;

      seriesIndex = ((Byte) state.get(ConfigKeys.settingCode20004)).intValue();
      seriesColors = toColorArray(state.get(ConfigKeys.settingCode20005));

      calculators = null;
      onChanged(Series.EVENT_RESET);
   }

   /**
    * Keys 20000 to 20005 hold the four periods, the source index narrowed to a byte, and the
    * colors. Arrays.asList wraps seriesColors itself rather than copying it.
    */
   @Override
   protected HashMap buildState() {
      // Build config here

      HashMap state = new HashMap();

      state.put(ConfigKeys.settingCode20000, new Integer(shortPeriod));
      state.put(ConfigKeys.settingCode20001, new Integer(longPeriod));
      state.put(ConfigKeys.settingCode20002, new Integer(signalPeriod));
      state.put(ConfigKeys.settingCode20003, new Integer(smoothPeriod));
      state.put(ConfigKeys.settingCode20004, new Byte((byte) seriesIndex));
      state.put(ConfigKeys.settingCode20005, Arrays.asList(seriesColors));

      return state;
   }

   /**
    * Passes the output and the source size to the overlay, if one exists, once the chart has data.
    */
   @Override
   protected void onDataChanged() {
      if (!chart.hasData()) return;

      if (overlay != null) {
         overlay.setData(calculators[0].getData()[0], null, dataSource.getSize());
      }
   }

   /**
    * XORs each character with one of five key characters picked by position modulo 5; applying it
    * twice restores the input.
    */
   private static String decodeText(String t) {
      char[] chars = t.toCharArray();

      for (int i = 0, n = chars.length; i < n; i++) {
         switch (i%5) {
            case 0: chars[i] ^= '-'; break;
            case 1: chars[i] ^= '\n'; break;
            case 2: chars[i] ^= '\b'; break;
            case 3: chars[i] ^= '\\'; break;
            case 4: chars[i] ^= 'L'; break;
         }
      }

      return new String(chars);
   }

}
