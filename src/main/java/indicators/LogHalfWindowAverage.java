/*
 * Plots a weighted-style average of one chosen price field, computed by a DoubleSmoothedAverage
 * over halfPeriod bars, which is derived from the user's period. Chart events arrive in onChanged,
 * which either builds a new calculator or resets it, appends to it or replaces its last value, and
 * then sets the empty flag from the calculator's readiness. Painting, row measuring and getRowAt
 * all read the calculator's single output series shifted by 2*halfPeriod-2, so chart row i maps to
 * output element i-2*halfPeriod+2. setData, restoreState and resetDefaults each recompute
 * halfPeriod whenever period changes, keeping the two in step.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Vector;

public class LogHalfWindowAverage extends BaseIndicator {
   /**
    * Always ceil((period+1)*0.5): period 9 gives 5, period 10 gives ceil(5.5) = 6.
    */
   private int halfPeriod;
   private int period;

   /**
    * Selects the source dataset: 0 high, 1 low, 2 open, 3 close, matching the choice values built
    * in getSubItems; 3 is the default.
    */
   protected int datasetIndex = 3;

   public LogHalfWindowAverage(ChartContext context) {
     super(context, 30);
     // Colors are prepared before resetDefaults starts the first calculation.
     initColors();
     resetDefaults();
   }

   @Override
   public double[] getDataRange() {
     final double[] range = super.getDataRange(); // range has two items: min and max
     // Only in MODE_NONE are both ends replaced by their natural logarithms, e.g. [1, 100] becomes
     // about [0, 4.6]; Math.log turns zero into negative infinity and negative ends into NaN.
     if (chart.getMode() == ChartContext.MODE_NONE) {
       range[0] = Math.log(range[0]);
       range[1] = Math.log(range[1]);
     }

     return range;
   }

   public void resetDefaults() {
    period = 9;
    // With the default period 9 this gives 5, so the first plotted row is 2*5-2 = 8.
    halfPeriod = (int)Math.ceil((period + 1) * 0.5);
    datasetIndex = 3;
    onChanged(Series.EVENT_RESET);
   }

   @Override
   protected void onDataChanged() {

   }

   @Override
   protected void onChanged(final Object eventType) {
     // A null event only clears the empty flag and returns without touching the calculators.
     if (eventType == null) {
       empty = false;
       return;
     }
     empty = true;
     // When allDatasetsReady reports false, a fresh calculator is built over the selected dataset
     // with the current halfPeriod instead of updating the existing one.
     if (!allDatasetsReady()) {
       final Dataset dataToCalc = dataSource.getDataset(datasetIndex);
       calculators = new Calculator[1];
       calculators[0] = new DoubleSmoothedAverage(new Dataset[] {dataToCalc}, halfPeriod);
     }
     else {
       // Reset hands the whole dataset back to the calculator, a new bar appends the newest value
       // of the selected field, and an update overwrites the previous last value with it; any
       // other event changes nothing but still refreshes empty below.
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
   protected void drawGrid(final Graphics2D g) {

   }

   @Override
   public PlotPoint getRowAt(final int index) {
     if (empty) {
       return null;
     }

     final String timeLabel = formatter.getText(LabelKeys.HALF_WINDOW_AVERAGE_TITLE);
     final String[] labels = new String[1];
     final double[] indicatorValues = new double[1];
     final Color[] clrs = new Color[2];

     clrs[0] = chart.getColor((short) 1);
     labels[0] = String.valueOf(period + xorDecode(""));
     // Output element 0 belongs to chart row 2*halfPeriod-2: with halfPeriod 5, row 10 reads
     // element 2, and rows below 8 are set to NaN next.
     indicatorValues[0] = calculators[0].getData()[0].get(index - 2 * halfPeriod + 2);
     clrs[1] = seriesColors[0];
     if (index < 2 * halfPeriod - 2) {
       indicatorValues[0] = Double.NaN;
     }

     return new PlotPoint(timeLabel, labels, formatLabels(indicatorValues, 3), clrs);
   }

   @Override
   protected int[] measureRow(final Graphics2D g, final int rowIndex,
                              final int xLeft, final int xRight) {
     String time_label = formatter.getText(LabelKeys.HALF_WINDOW_AVERAGE_TITLE);
     final String[] labels = new String[1];
     final double[] indicatorValues = new double[1];
     final Color[] clrs = new Color[2];
     clrs[0] = chart.getColor((short) 1);

     // Rows before the first computed output keep null label and series color and a zero value
     // from the array defaults.
     if (rowIndex >= 2*halfPeriod-2) {
       labels[0] = String.valueOf(period);
       indicatorValues[0] = calculators[0].getData()[0].
           get(rowIndex - 2*halfPeriod+2);
       clrs[1] = seriesColors[0];
     }

     return new int[] {
         drawSeriesLabel(g, xLeft, xRight, time_label,
                                labels,
                                indicatorValues, clrs, 3)};
   }

   @Override
   protected void paintData(final Graphics2D g) {
     drawSeries(g, calculators[0].getData()[0], 2*halfPeriod-2, seriesColors[0]);
   }

   @Override
   public void initColors() {
     seriesColors = new Color[] {
         chart.getColor((short) 80)};
     if (popupWindow != null) {
       popupWindow.refresh();
     }
   }

   @Override
   public void setData(final Vector v) {
     // Element 0 is read in place and replaced by a descriptor holding halfPeriod; the dataset
     // index and color are both removed at index 1 because the first removal shifts the color into
     // that slot.
     period = ParamDescriptor.getInt(v, 0);
     halfPeriod = (int) Math.ceil((period + 1) * 0.5);
     v.setElementAt(new ParamDescriptor(
         formatter.getText(LabelKeys.PERIOD_LABEL), new IntRange(halfPeriod,
         1, Integer.MAX_VALUE)), 0);

     datasetIndex = ParamDescriptor.removeInt(v, 1);
     seriesColors[0] = ParamDescriptor.removeColor(v, 1);
     // The reset runs before configure receives the remaining vector, and empty is taken from the
     // calculator again afterwards.
     onChanged(Series.EVENT_RESET);
     calculators[0].configure(v);
     empty = !calculators[0].isReady();
     onDataChanged();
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
     // Values 0 to 3 pair with the high, low, open and close labels; each descriptor holds a
     // default (period 9, close, color 80) followed by the current value.
     vals.addElement(new Integer(0));
     vals.addElement(new Integer(1));
     vals.addElement(new Integer(2));
     vals.addElement(new Integer(3));
     subitems.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD_LABEL
         ),
                                             new IntRange(9,
         1, Integer.MAX_VALUE),
                                             new IntRange(period, 1,
         Integer.MAX_VALUE)));
     subitems.addElement(new ParamDescriptor(formatter.
                                             getText(LabelKeys.
         PRICE_FIELD),
                                             new ChoiceValue(coords, vals,
         3), new ChoiceValue(coords, vals, datasetIndex)));
     subitems.addElement(new ParamDescriptor(formatter.
                                             getText(LabelKeys.
         HALF_WINDOW_AVERAGE_COLOR_LABEL),
                                             new ColorProperty(chart.getColor((short) 80), true)
         , new ColorProperty(seriesColors[0], true)));

     return subitems;
   }

   @Override
   protected HashMap buildState() {
     final HashMap hash = new HashMap();
     // Keys must match restoreState; datasetIndex is narrowed to a Byte, which holds the 0 to 3
     // choice range.
     hash.put(ChartKeys.FIRST_SETTING, new Integer(period));
     hash.put(ChartKeys.SECOND_SETTING, new Byte( (byte) datasetIndex));
     hash.put(ChartKeys.THIRD_SETTING, java.util.Arrays.asList(seriesColors));
     return hash;
   }

   @Override
   protected void restoreState(final HashMap hash) {
     period = ( (Integer) hash.get(ChartKeys.FIRST_SETTING)).
         intValue();
     // Only period is stored, so halfPeriod is derived again the same way.
     halfPeriod = (int) Math.ceil((period + 1) * 0.5);
     datasetIndex = ( (Byte) hash.get(ChartKeys.SECOND_SETTING)).intValue();
     seriesColors = toColorArray(hash.get(ChartKeys.THIRD_SETTING));
     // The existing calculator's reset takes only datasets, so a restored halfPeriod can reach the
     // calculation only through a newly built calculator.
     calculators = null;
     onChanged(Series.EVENT_RESET);
   }

   /**
    * XORs each character with the key character at the same position modulo the key length,
    * returning a string as long as the input.
    */
   private static String xorDecode(String s)
   {
     char[] chars = s.toCharArray();
     int klen = UNIQUE.length();
     for(int i=0, len=chars.length; i<len; i++)
         chars[i] = (char) (chars[i] ^ UNIQUE.charAt(i%klen));
     return new String(chars);
   }
   private static final String UNIQUE = "^X\017\037l";
}
