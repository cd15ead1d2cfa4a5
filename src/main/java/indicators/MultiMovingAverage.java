/*
 * Keeps one ExponentialMovingAverage calculator per line over the dataset at seriesIndex, and
 * draws, labels and saves their outputs. Each line carries two periods: periods holds what the
 * user entered, and activePeriods holds what is actually computed, which is 0 when the line is
 * disabled. setData strips the dialog Vector down so that each calculator's configure sees its own
 * period first. onChanged rebuilds, resets or feeds all calculators on chart events. showPopup and
 * getPopupDialog share one lazily built GroupedOptionsPanel.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;

/**
 * Chart overlay drawing four average lines over one shared price series.
 *
 * Each line has its own period and color and can be disabled individually.
 *
 * getSubItems() Vector order:
 *   [0..3]   period of line 1..4
 *   [4]      source series (shared)
 *   [5..8]   disable toggle of line 1..4
 *   [9..12]  color of line 1..4
 */
public class MultiMovingAverage extends BaseIndicator {
   /**
    * First values shown for the four period entries, the same as resetDefaults uses.
    */
   private static final int[] PERIOD_CHOICES = {5, 10, 25, 50};

   /**
    * Source dataset index, and also the selected choice code; resetDefaults sets it to 3.
    */
   protected int seriesIndex = 1;
   /**
    * Period each calculator uses, or 0 for a disabled line. onChanged sizes the calculator array
    * from its length.
    */
   private int[] activePeriods;
   /**
    * Periods as entered, kept while a line is disabled so the dialog still shows them.
    */
   private int[] periods;

   public MultiMovingAverage(ChartContext chart) {
      super(chart, 4);
      
      initColors();
      resetDefaults();
   }

   /**
    * In MODE_NONE both bounds become natural logs; for example, 100 and 200 become about 4.605 and
    * 5.298.
    */
   @Override
   public double[] getDataRange() {
      double[] range = super.getDataRange();
      if (chart.getMode() == ChartContext.MODE_NONE) {
         range[0] = (double) Math.log(range[0]);
         range[1] = (double) Math.log(range[1]);
      }

      return range;
   }

   /**
    * Resets all four lines to enabled with periods 5, 10, 25 and 50 and source 3, then lets a
    * reset event build or reset the calculators.
    */
   public void resetDefaults() {
      activePeriods = new int[4];
      periods = new int[4];
      activePeriods[0] = periods[0] = 5;
      activePeriods[1] = periods[1] = 10;
      activePeriods[2] = periods[2] = 25;
      activePeriods[3] = periods[3] = 50;
      seriesIndex  = 3;

      onChanged(Series.EVENT_RESET);
   }

   /**
    * Does nothing, so the call at the end of onChanged has no effect for this indicator.
    */
   @Override
   protected void onDataChanged() {
   }

   /**
    * A null event only clears empty. Otherwise each calculator is built with its active period
    * when allDatasetsReady reports false. If they are ready, each is reset, appended to, or has
    * its last value replaced, according to the event. empty reads calculators 0 to 3 directly, so
    * the array must hold at least four.
    */
   @Override
   protected void onChanged(Object event) {
      if (event == null) {
         empty = false;
         return;
      }

      empty = true;

      if (!allDatasetsReady()) {
         Dataset dataset = dataSource.getDataset(seriesIndex);

         calculators =
                 new Calculator[activePeriods.length];

         for (int i = 0; i < activePeriods.length; i++) {
            calculators[i] = new ExponentialMovingAverage(new Dataset[] {dataset}, activePeriods[i]);
         }
      } else if (event.equals(Series.EVENT_RESET)) {
         Dataset dataset = dataSource.getDataset(seriesIndex);

         for (int i = 0; i < activePeriods.length; i++) {
            calculators[i].reset(new Dataset[] {dataset});
         }
      } else if (event.equals(Series.EVENT_NEW_BAR)) {
         for (int i = 0; i < activePeriods.length; i++) {
            calculators[i].add(new double[] {
                    dataSource.getValue(dataSource.getSize()-1, seriesIndex)});
         }
      } else if (event.equals(Series.EVENT_UPDATE)) {
         for (int i = 0; i < activePeriods.length; i++) {
            calculators[i].replaceLast(new double[] {
                    dataSource.getValue(dataSource.getSize()-1, seriesIndex)});
         }
      }

      empty = (!calculators[0].isReady() ||
              !calculators[1].isReady() ||
              !calculators[2].isReady() ||
              !calculators[3].isReady());

      onDataChanged();
   }

   @Override
   protected void drawGrid(Graphics2D g) {
   }

   @Override
   protected int[] measureRow(Graphics2D g, int idx, int x, int baseLineY) {
      String title = formatter.getText(LabelKeys.SERIES_NAME);
      int n = 0;

      if (calculators[0].getData()[0] != null) {
         n++;
      }

      if (calculators[1].getData()[0] != null) {
         n++;
      }

      if (calculators[2].getData()[0] != null) {
         n++;
      }

      if (calculators[3].getData()[0] != null) {
         n++;
      }

      String[] labels = new String[n];
      double[] data = new double[n];

      Color[] colors = new Color[n+1]; // +1 is for title color

      colors[0] = chart.getColor((short) 1);

      // No line has data, so only the title is drawn.
      if (n == 0) {
         return new int[] {drawSeriesLabel(g, x, baseLineY, title, labels, data, colors,3)};
      }

      int m = 0;

      if (calculators[0].getData()[0] != null
              && idx >= activePeriods[0]) {
         labels[m] = String.valueOf(activePeriods[0]);
         data[m] = calculators[0].getData()[0].get(idx);

         m++;
         colors[m] = seriesColors[0];
      }

      if (calculators[1].getData()[0] != null
              && idx >= activePeriods[1]) {
         labels[m] = String.valueOf(activePeriods[1]);
         data[m] = calculators[1].getData()[0].get(idx);

         m++;
         colors[m] = seriesColors[1];
      }

      if (calculators[2].getData()[0] != null
              && idx >= activePeriods[2]) {
         labels[m] = String.valueOf(activePeriods[2]);
         data[m] = calculators[2].getData()[0].get(idx);

         m++;
         colors[m] = seriesColors[2];
      }

      if (calculators[3].getData()[0] != null
              && idx >= activePeriods[3]) {
         labels[m] = String.valueOf(activePeriods[3]);
         data[m] = calculators[3].getData()[0].get(idx);

         m++;
         colors[m] = seriesColors[3];
      }

      return new int[] {drawSeriesLabel(g, x, baseLineY, title, labels, data, colors,3)};
   }


   /**
    * Draws each line that has data with offset 0 and its active period minus two as the value
    * offset, for example 3 for a period of 5.
    */
   @Override
   protected void paintData(Graphics2D g) {
      if (calculators[0].getData()[0] != null) {
         drawSeriesOffset(g, calculators[0].getData()[0],
                      0, activePeriods[0]-2, seriesColors[0]);
      }

      if (calculators[1].getData()[0] != null) {
         drawSeriesOffset(g, calculators[1].getData()[0],
                      0, activePeriods[1]-2, seriesColors[1]);
      }

      if (calculators[2].getData()[0] != null) {
         drawSeriesOffset(g, calculators[2].getData()[0],
                      0, activePeriods[2]-2, seriesColors[2]);
      }

      if (calculators[3].getData()[0] != null) {
         drawSeriesOffset(g, calculators[3].getData()[0],
                      0, activePeriods[3]-2, seriesColors[3]);
      }
   }

   /**
    * Line colors come from chart colors 15 to 18 in order; any existing popup is refreshed to show
    * them.
    */
   @Override
   public void initColors() {
      // seriesColors[0..3] indexed by line
      seriesColors = new Color[] {
              chart.getColor((short) 15),  // period 0
              chart.getColor((short) 16),  // period 1
              chart.getColor((short) 17),  // period 2
              chart.getColor((short) 18)   // period 3
      };

      if (popupWindow != null) {
         popupWindow.refresh();
      }
   }

   /**
    * Reads every setting by its getSubItems index, then trims the Vector so each calculator's
    * configure sees its own period at index 0. A disabled line keeps its entered period in periods
    * but gets 0 in activePeriods.
    */
   @Override
   public void setData(Vector values) {
      // ── periods and disable toggles ────────────────────────────────────────
      periods[0] = ParamDescriptor.getInt(values, 0);
      if (!ParamDescriptor.getBoolean(values, 5)) {
         activePeriods[0] = periods[0];
      } else {
         activePeriods[0] = 0;
      }

      periods[1] = ParamDescriptor.getInt(values, 1);
      if (!ParamDescriptor.getBoolean(values, 6)) {
         activePeriods[1] = periods[1];
      } else {
         activePeriods[1] = 0;
      }

      periods[2] = ParamDescriptor.getInt(values, 2);
      if (!ParamDescriptor.getBoolean(values, 7)) {
         activePeriods[2] = periods[2];
      } else {
         activePeriods[2] = 0;
      }

      periods[3] = ParamDescriptor.getInt(values, 3);
      if (!ParamDescriptor.getBoolean(values, 8)) {
         activePeriods[3] = periods[3];
      } else {
         activePeriods[3] = 0;
      }

      // ── shared source series ───────────────────────────────────────────────
      // Vector index 4: SERIES (shared)
      seriesIndex = ParamDescriptor.getInt(values, 4);

      // ── line colors ────────────────────────────────────────────────────────
      // each call takes the element at index 9, so the four colors come in order
      seriesColors[0] = ParamDescriptor.removeColor(values, 9); // Color1
      seriesColors[1] = ParamDescriptor.removeColor(values, 9); // Color2
      seriesColors[2] = ParamDescriptor.removeColor(values, 9); // Color3
      seriesColors[3] = ParamDescriptor.removeColor(values, 9); // Color4

      // Removing from index 8 down to 4 keeps the lower indices valid; removing index 4 first
      // would shift the toggles. After the color removals and these, the Vector holds just the
      // four periods.
      values.removeElementAt(8); // DISABLED4
      values.removeElementAt(7); // DISABLED3
      values.removeElementAt(6); // DISABLED2
      values.removeElementAt(5); // DISABLED1
      values.removeElementAt(4); // SERIES (shared)

      // a disabled line is configured with a period of 0
      if (activePeriods[0] != 0) {
         calculators[0].configure(values);
      } else {
         values.setElementAt(new ParamDescriptor(
                 formatter.getText(LabelKeys.PERIOD_LABEL),
                 new IntRange(0, 1, Integer.MAX_VALUE)), 0);
         calculators[0].configure(values);
      }
      // Dropping the head entry moves the next line's period to index 0 for the following
      // configure. The fourth line's entry is left in place.
      values.removeElementAt(0); // PERIOD (for periods[0])

      if (activePeriods[1] != 0) {
         calculators[1].configure(values);
      } else {
         values.setElementAt(new ParamDescriptor(
                 formatter.getText(LabelKeys.PERIOD_LABEL),
                 new IntRange(0, 1, Integer.MAX_VALUE)), 0);
         calculators[1].configure(values);
      }
      values.removeElementAt(0); // PERIOD (for periods[1])

      if (activePeriods[2] != 0) {
         calculators[2].configure(values);
      } else {
         values.setElementAt(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD_LABEL),
               new IntRange(0, 1, Integer.MAX_VALUE)), 0);
         calculators[2].configure(values);
      }
      values.removeElementAt(0); // PERIOD (for periods[2])

      if (activePeriods[3] != 0) {
         calculators[3].configure(values);
      } else {
         values.setElementAt(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD_LABEL),
               new IntRange(0, 1, Integer.MAX_VALUE)), 0);
         calculators[3].configure(values);
      }

      onChanged(Series.EVENT_RESET);
   }

   /**
    * Period entries show periods rather than activePeriods, so a disabled line still offers its
    * last entered value. The disable toggles are checked exactly when the active period is 0.
    * setData reads every entry by its position here.
    */
   @Override
   public Vector getSubItems() {
      Vector values = new Vector();
      Vector strings = new Vector();
      Vector codes = new Vector();

      // Vector index 0
      strings.addElement(formatter.getText(LabelKeys.METHOD_OPTION_1));
      codes.addElement(new Integer(0));
      // Vector index 1
      strings.addElement(formatter.getText(LabelKeys.METHOD_OPTION_2));
      codes.addElement(new Integer(1));
      // Vector index 2
      strings.addElement(formatter.getText(LabelKeys.METHOD_OPTION_3));
      codes.addElement(new Integer(2));
      // Vector index 3
      strings.addElement(formatter.getText(LabelKeys.METHOD_OPTION_4));
      codes.addElement(new Integer(3));

      // Vector index 0: PERIOD_1
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.PERIOD_1_LABEL),
              new IntRange(PERIOD_CHOICES[0], 1, Integer.MAX_VALUE),
              new IntRange(periods[0], 1, Integer.MAX_VALUE)));

      // Vector index 1: PERIOD_2
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.PERIOD_2_LABEL),
              new IntRange(PERIOD_CHOICES[1], 1, Integer.MAX_VALUE),
              new IntRange(periods[1], 1, Integer.MAX_VALUE)));

      // Vector index 2: PERIOD_3
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.PERIOD_3_LABEL),
              new IntRange(PERIOD_CHOICES[2], 1, Integer.MAX_VALUE),
              new IntRange(periods[2], 1, Integer.MAX_VALUE)));

      // Vector index 3: PERIOD_4
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.PERIOD_4_LABEL),
              new IntRange(PERIOD_CHOICES[3], 1, Integer.MAX_VALUE),
              new IntRange(periods[3], 1, Integer.MAX_VALUE)));

      // Vector index 4: SERIES (shared)
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.METHOD_LABEL),
              new ChoiceValue(strings, codes, 3),
              new ChoiceValue(strings, codes, seriesIndex)));

      // Vector index 5: DISABLED1
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.DISABLE_LABEL),
              BooleanValue.of(false),
              BooleanValue.of(activePeriods[0] == 0)));
      // Vector index 6: DISABLED2
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.DISABLE_LABEL),
              BooleanValue.of(false),
              BooleanValue.of(activePeriods[1] == 0)));
      // Vector index 7: DISABLED3
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.DISABLE_LABEL),
              BooleanValue.of(false),
              BooleanValue.of(activePeriods[2] == 0)));
      // Vector index 8: DISABLED4
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.DISABLE_LABEL),
              BooleanValue.of(false),
              BooleanValue.of(activePeriods[3] == 0)));

      // Vector index 9: COLOR1 (period 0)
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.COLOR_1_LABEL),
              new ColorProperty(chart.getColor((short) 15), true),
              new ColorProperty(seriesColors[0], true)));

      // Vector index 10: COLOR2 (period 1)
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.COLOR_2_LABEL),
              new ColorProperty(chart.getColor((short) 16), true),
              new ColorProperty(seriesColors[1], true)));

      // Vector index 11: COLOR3 (period 2)
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.COLOR_3_LABEL),
              new ColorProperty(chart.getColor((short) 17), true),
              new ColorProperty(seriesColors[2], true)));

      // Vector index 12: COLOR4 (period 3)
      values.addElement(new ParamDescriptor(
              formatter.getText(LabelKeys.COLOR_4_LABEL),
              new ColorProperty(chart.getColor((short) 18), true),
              new ColorProperty(seriesColors[3], true)));

      return values;
   }

   /**
    * Saves both period arrays as Integer lists, the source index narrowed to a byte, and the
    * colors; restoreState reads the same keys and types. Saving activePeriods is what keeps a
    * disabled line disabled after a restore.
    */
   @Override
   protected HashMap buildState() {
      HashMap state = new HashMap();

      ArrayList active = new ArrayList();

      for (int i = 0; i < activePeriods.length; i++) {
         active.add(new Integer(activePeriods[i]));
      }

      state.put(ConfigKeys.settingCode20000, active);
      state.put(ConfigKeys.settingCode20001, new Byte((byte) seriesIndex));

      ArrayList allPeriods = new ArrayList();

      for (int i = 0; i < periods.length; i++) {
         allPeriods.add(new Integer(periods[i]));
      }

      state.put(ConfigKeys.settingCode20002, allPeriods);
      state.put(ConfigKeys.settingCode20003, Arrays.asList(seriesColors));

      return state;
   }

   /**
    * Array lengths follow the stored lists, while onChanged needs at least four activePeriods
    * entries. The old calculators are dropped before the reset event.
    */
   @Override
   protected void restoreState(HashMap state) {
      List active = (List) state.get(ConfigKeys.settingCode20000);

      activePeriods = new int[active.size()];

      for (int i = 0; i < activePeriods.length; i++) {
         activePeriods[i] = ((Integer) active.get(i)).intValue();
      }

      seriesIndex = ((Byte) state.get(ConfigKeys.settingCode20001)).intValue();

      List allPeriods = (List) state.get(ConfigKeys.settingCode20002);

      periods = new int[allPeriods.size()];


      for (int i = 0; i < periods.length; i++) {
         periods[i] = ((Integer) allPeriods.get(i)).intValue();
      }

      seriesColors = toColorArray(state.get(ConfigKeys.settingCode20003));

      calculators = null;
      onChanged(Series.EVENT_RESET);
   }

   /**
    * The panel is built once, from the getSubItems result at that moment, and reused on later
    * calls; autoHide only toggles its buttons.
    */
   @Override
   public void showPopup(BaseIndicator caller, boolean autoHide) {
      if (popupWindow == null) {
         popupWindow =
                 new GroupedOptionsPanel(getParentFrame(), this, caller, getSubItems());
      }

      popupWindow.setButtonsVisible(autoHide);
      popupWindow.setBackground(chart.getBackgroundColor());
      popupWindow.setVisible(true);
   }

   /**
    * Uses the same lazily built panel, lets refreshIfDirty update it before returning it, and
    * shows its buttons when the chart's tooltip is hidden.
    */
   @Override
   protected JDialog getPopupDialog(BaseIndicator caller) {
      if (popupWindow == null) {
         popupWindow =
                 new GroupedOptionsPanel(getParentFrame(), this, caller, getSubItems());
      }

      popupWindow.refreshIfDirty();
      popupWindow.setButtonsVisible(chart.isTooltipHidden());
      return popupWindow;
   }

   @Override
   public PlotPoint getRowAt(int idx) {
      if (empty) {
         return null;
      }

      String title = formatter.getText(LabelKeys.SERIES_NAME);
      String[] labels = new String[4];

      // Each label contains the line's active period, so a disabled line's label contains 0.
      for (int i = 0; i < 4; i++) {
         labels[i] = decodeText("")
                 + String.valueOf(activePeriods[i])
                 + decodeText("");
      }

      double[] data = new double[4];
      Color[] colors = new Color[5]; // +1 is for title color
      colors[0] = chart.getColor((short) 1);
      colors[1] = seriesColors[0];
      colors[2] = seriesColors[1];
      colors[3] = seriesColors[2];
      colors[4] = seriesColors[3];

      for (int i = 0; i < 4; i++) {
         if (activePeriods[i] > 0 && idx >= activePeriods[i]) {
            switch (i) {
               case 0 :
                  if (calculators[0].getData()[0] != null) {
                     data[i] = calculators[0].getData()[0].get(idx);
                  }
                  break;
               case 1 :
                  if (calculators[1].getData()[0] != null){
                     data[i] = calculators[1].getData()[0].get(idx);
                  }
                  break;
               case 2 :
                  if (calculators[2].getData()[0] != null) {
                     data[i] = calculators[2].getData()[0].get(idx);
                  }
                  break;
               case 3 :
                  if (calculators[3].getData()[0] != null) {
                     data[i] = calculators[3].getData()[0].get(idx);
                  }
                  break;
            }
         } else {
            data[i] = Double.NaN;
         }
      }

      return new PlotPoint(title, labels, formatLabels(data, 3), colors);
   }


   /**
    * XORs each character with one of five key characters picked by position modulo 5; applying it
    * twice restores the input.
    */
   private static String decodeText(String t) {
      char[] chars = t.toCharArray();

      for (int i = 0, n = chars.length; i < n; i++) {
         switch (i%5) {
            case 0: chars[i] ^= 'c'; break;
            case 1: chars[i] ^= '*'; break;
            case 2: chars[i] ^= '1'; break;
            case 3: chars[i] ^= '#'; break;
            case 4: chars[i] ^= 'g'; break;
         }
      }

      return new String(chars);
   }
}
