/*
 * Keeps up to four simple moving averages of one price field and draws each as a colored line with
 * a labelled value row. Settings arrive through setData (the dialog) or restoreState (saved state)
 * and set the periods, the source dataset index and the colors. Each path ends in
 * onChanged(Series.EVENT_RESET), which builds or resets one SimpleMovingAverage calculator per
 * period. paintData, measureRow and getRowAt then read each calculator's first series, shifted by
 * period - 1 bars. A period of 0 marks a hidden line, and defaultPeriods keeps the value the user
 * entered for it.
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

public class MovingAverageIndicator3 extends BaseIndicator {

    /**
     * Sliding-window average: the first window is summed once, then each step adds the new value
     * and drops the one leaving the window. Returns null for null data, a period below 1, or fewer
     * values than the period. The result has data.length - period + 1 entries. Example: {1,2,3,4}
     * with period 2 gives sums 3, 5, 7 and returns {1.5, 2.5, 3.5}.
     */
    public static double[] movingAverage(double[] data, int period) {
        if ((data == null) || (data.length < period) || (period < 1)) {
            return null;
        } else {
            double[] fwdData = new double[data.length - period + 1];
            double sum = 0;

            for (int i = 0; i < period; i++) {
                sum += data[i];
            }

            fwdData[0] = sum / (double) period;

            for (int i = period; i < data.length; i++) {
                sum = sum + data[i] - data[i - period];
                fwdData[i - period + 1] = sum / (double) period;
            }

            return fwdData;
        }
    }

    /**
     * Built-in periods offered in the dialog as each period's fixed default, alongside the current
     * value.
     */
    private static final int[] periodChoices = {5, 10, 25, 50};
    /**
     * Index of the dataSource dataset that feeds every average; getSubItems maps 0 to 3 onto open,
     * high, low and close.
     */
    protected int datasetIndex;
    /**
     * Current period of each of the four lines; 0 means the line is hidden.
     */
    private int[] periods;
    /**
     * Period last entered for each line, kept even while that line is hidden so the dialog can
     * still show it.
     */
    private int[] defaultPeriods;

    /**
     * The arrays must be allocated before resetDefaults, because it writes into them and then
     * raises the reset event.
     */
    public MovingAverageIndicator3(ChartContext chart) {
        super(chart, 0);
        initColors();
        this.periods = new int[4];
        this.defaultPeriods = new int[4];
        resetDefaults();
    }

    @Override
    public double[] getDataRange() {
        double[] range = super.getDataRange();

        // In this mode both bounds are replaced by their natural logarithm; by Math.log, a zero
        // bound becomes -Infinity and a negative one NaN.
        if (chart.getMode() == ChartContext.MODE_NONE) {
            range[0] = Math.log(range[0]);
            range[1] = Math.log(range[1]);
        }

        return range;

    }

    /**
     * Restores periods 5, 10, 25 and 50 and dataset 3 (close), then rebuilds the averages through
     * the reset event.
     */
    public void resetDefaults() {
        this.periods[0] = this.defaultPeriods[0] = 5;
        this.periods[1] = this.defaultPeriods[1] = 10;
        this.periods[2] = this.defaultPeriods[2] = 25;
        this.periods[3] = this.defaultPeriods[3] = 50;
        this.datasetIndex = 3;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    protected void onDataChanged() {
        ;
    }

    @Override
    protected void onChanged(Object event) {
        // A null event only clears the empty flag and leaves the calculators untouched.
        if (event == null) {
            empty = false;
            return;
        }

        empty = true;

        // reset all calculators
        if (!allDatasetsReady()) {
            Dataset srcData = dataSource.getDataset(datasetIndex);

            calculators = new Calculator[periods.length];
            for (int i = 0; i < periods.length; i++) {
                calculators[i] = new SimpleMovingAverage(new Dataset[]{srcData},
                        periods[i]);
            }
        } else if (event.equals(Series.EVENT_RESET)) {
            Dataset srcData = dataSource.getDataset(datasetIndex);

            for (int i = 0; i < periods.length; i++) {
                calculators[i].reset(new Dataset[]{srcData});
            }
        } else if (event.equals(Series.EVENT_NEW_BAR)) {
            for (int i = 0; i < periods.length; i++) {
                calculators[i].add(new double []{dataSource.getValue(dataSource.getSize() - 1, datasetIndex)});

            }
        } else if (event.equals(Series.EVENT_UPDATE)) {
            for (int i = 0; i < periods.length; i++) {
                calculators[i].replaceLast(new double []{dataSource.getValue(dataSource.getSize() - 1, datasetIndex)});

            }
        }

        // The indicator counts as empty while any one of the four calculators is not ready.
        empty = !calculators[0].isReady() ||
                !calculators[1].isReady() ||
                !calculators[2].isReady() ||
                !calculators[3].isReady();
    }

    @Override
    protected void drawGrid(Graphics2D g2d) {
    }

    @Override
    protected int[] measureRow(Graphics2D g2d, int index, int x, int y) {
        // Counts the calculators that have a first series so the label arrays can be sized to
        // match.
        int smaCount = 0;
        if (calculators[0].getData()[0] != null) {
            smaCount++;
        }
        if (calculators[1].getData()[0] != null) {
            smaCount++;
        }
        if (calculators[2].getData()[0] != null) {
            smaCount++;
        }
        if (calculators[3].getData()[0] != null) {
            smaCount++;
        }

        String label = formatter.getText(LabelKeys.MOVING_AVERAGE);
        String[] indParamLabels = new String[smaCount];
        double[] indParamValues = new double[smaCount];
        // One slot longer than the value arrays, because slot 0 holds the title color and the
        // series colors follow it.
        Color[] indParamColors = new Color[smaCount + 1];
        indParamColors[0] = chart.getColor((short) 1);

        // With no series at all, only the title is drawn, with empty value arrays.
        if (smaCount == 0) {
            return new int[]{drawSeriesLabel(g2d, x, y, label, indParamLabels,
                    indParamValues, indParamColors, 3)};
        }

        int i = 0;
        // Each series begins at bar period - 1, so the value for a bar is at index - period + 1.
        // For example, period 5 at bar 4 reads entry 0. Earlier bars are skipped.
        if ((calculators[0].getData()[0] != null) && (index >= periods[0] - 1)) {
            indParamLabels[i] = String.valueOf(periods[0]);
            indParamValues[i] = calculators[0].getData()[0].get(index -
                    periods[0] + 1);
            // The pre-increment stores the line's color one slot after its label, past the title
            // color in slot 0.
            indParamColors[++i] = seriesColors[0];
        }

        if ((calculators[1].getData()[0] != null) && (index >= periods[1] - 1)) {
            indParamLabels[i] = String.valueOf(periods[1]);
            indParamValues[i] = calculators[1].getData()[0].get(index -
                    periods[1] + 1);
            indParamColors[++i] = seriesColors[1];
        }

        if ((calculators[2].getData()[0] != null) && (index >= periods[2] - 1)) {
            indParamLabels[i] = String.valueOf(periods[2]);
            indParamValues[i] = calculators[2].getData()[0].get(index -
                    periods[2] + 1);
            indParamColors[++i] = seriesColors[2];
        }

        if ((calculators[3].getData()[0] != null) && (index >= periods[3] - 1)) {
            indParamLabels[i] = String.valueOf(periods[3]);
            indParamValues[i] = calculators[3].getData()[0].get(index -
                    periods[3] + 1);
            indParamColors[++i] = seriesColors[3];
        }

        return new int[]{drawSeriesLabel(g2d, x, y, label, indParamLabels,
                indParamValues, indParamColors, 3)};
    }

    @Override
    protected void paintData(Graphics2D g2d) {
        // Each line starts at bar period - 1, where its first full window ends.
        if (calculators[0].getData()[0] != null) {
            drawSeries(g2d, calculators[0].getData()[0],
                    periods[0] - 1, seriesColors[0]);
        }
        if (calculators[1].getData()[0] != null) {
            drawSeries(g2d, calculators[1].getData()[0],
                    periods[1] - 1, seriesColors[1]);
        }
        if (calculators[2].getData()[0] != null) {
            drawSeries(g2d, calculators[2].getData()[0],
                    periods[2] - 1, seriesColors[2]);
        }
        if (calculators[3].getData()[0] != null) {
            drawSeries(g2d, calculators[3].getData()[0],
                    periods[3] - 1, seriesColors[3]);
        }
    }

    @Override
    public void initColors() {
        seriesColors = new Color[]{chart.getColor((short) 11),
                                   chart.getColor((short) 12),
                                   chart.getColor((short) 13),
                                   chart.getColor((short) 14)};

        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }


    @Override
    public void setData(Vector data) {
        defaultPeriods[0] = ParamDescriptor.getInt(data, 0);
        if (!ParamDescriptor.getBoolean(data, 5)) {
            periods[0] = defaultPeriods[0];
        } else {
            periods[0] = 0;
        }

        defaultPeriods[1] = ParamDescriptor.getInt(data, 1);
        if (!ParamDescriptor.getBoolean(data, 6)) {
            periods[1] = defaultPeriods[1];
        } else {
            periods[1] = 0;
        }

        defaultPeriods[2] = ParamDescriptor.getInt(data, 2);
        if (!ParamDescriptor.getBoolean(data, 7)) {
            periods[2] = defaultPeriods[2];
        } else {
            periods[2] = 0;
        }

        defaultPeriods[3] = ParamDescriptor.getInt(data, 3);
        if (!ParamDescriptor.getBoolean(data, 8)) {
            periods[3] = defaultPeriods[3];
        } else {
            periods[3] = 0;
        }

        datasetIndex = ParamDescriptor.getInt(data, 4);
        // The four calls at the same index 9 match the four color entries that getSubItems places
        // at positions 9 to 12.
        seriesColors[0] = ParamDescriptor.removeColor(data, 9);
        seriesColors[1] = ParamDescriptor.removeColor(data, 9);
        seriesColors[2] = ParamDescriptor.removeColor(data, 9);
        seriesColors[3] = ParamDescriptor.removeColor(data, 9);
        // Entries are removed from the highest index down, so each removal leaves the lower
        // indices still pointing at the same entries.
        data.removeElementAt(8);
        data.removeElementAt(7);
        data.removeElementAt(6);
        data.removeElementAt(5);
        data.removeElementAt(4);

        // Each calculator is configured from element 0, which holds its own period at this point.
        if (periods[0] != 0) {
            calculators[0].configure(data);
        } else {
            // For a hidden line, element 0 is replaced by a period descriptor with value 0 before
            // configuring.
            data.setElementAt(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD),
                    new IntRange(0, 1, Integer.MAX_VALUE)), 0);
            calculators[0].configure(data);
        }

        // Dropping the front entry moves the next line's period to index 0 for the following
        // calculator.
        data.removeElementAt(0);
        if (periods[1] != 0) {
            calculators[1].configure(data);
        } else {
            data.setElementAt(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD),
                    new IntRange(0, 1, Integer.MAX_VALUE)), 0);
            calculators[1].configure(data);
        }

        data.removeElementAt(0);
        if (periods[2] != 0) {
            calculators[2].configure(data);
        } else {
            data.setElementAt(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD),
                    new IntRange(0, 1, Integer.MAX_VALUE)), 0);
            calculators[2].configure(data);
        }

        data.removeElementAt(0);
        if (periods[3] != 0) {
            calculators[3].configure(data);
        } else {
            data.setElementAt(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD),
                    new IntRange(0, 1, Integer.MAX_VALUE)), 0);
            calculators[3].configure(data);
        }

        // An existing selection keeps the labels it was created with, so they are refreshed here
        // to show the new periods.
        if (selection != null) {
            String[] labels = new String[4];

            for (int i = 0; i < 4; i++) {
                labels[i] = new String(xorDecode("") + this.periods[i] +
                        xorDecode(""));
            }

            selection.setLabels(labels);
        }

        // The averages are recomputed over the whole dataset with the new periods and source.
        onChanged(Series.EVENT_RESET);
    }

    @Override
    public Vector getSubItems() {
        Vector data = new Vector();
        Vector choiceNames = new Vector();
        Vector choiceValues = new Vector();

        choiceNames.addElement(formatter.getText(LabelKeys.OPEN));
        choiceNames.addElement(formatter.getText(LabelKeys.HIGH));
        choiceNames.addElement(formatter.getText(LabelKeys.LOW));
        choiceNames.addElement(formatter.getText(LabelKeys.CLOSE));
        // Choice values 0 to 3 are dataset indices, in the same order as the names above.
        choiceValues.addElement(new Integer(0));
        choiceValues.addElement(new Integer(1));
        choiceValues.addElement(new Integer(2));
        choiceValues.addElement(new Integer(3));
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD_1),
                new IntRange(periodChoices[0], 1, Integer.MAX_VALUE),
                new IntRange(this.defaultPeriods[0], 1, Integer.MAX_VALUE)));
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD_2),
                new IntRange(periodChoices[1], 1, Integer.MAX_VALUE),
                new IntRange(this.defaultPeriods[1], 1, Integer.MAX_VALUE)));
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD_3),
                new IntRange(periodChoices[2], 1, Integer.MAX_VALUE),
                new IntRange(this.defaultPeriods[2], 1, Integer.MAX_VALUE)));
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD_4),
                new IntRange(periodChoices[3], 1, Integer.MAX_VALUE),
                new IntRange(this.defaultPeriods[3], 1, Integer.MAX_VALUE)));
        // The price field defaults to choice 3, close, which matches resetDefaults.
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PRICE_FIELD),
                new ChoiceValue(choiceNames, choiceValues, 3),
                new ChoiceValue(choiceNames, choiceValues, datasetIndex)));
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.HIDE),
                BooleanValue.of(false), BooleanValue.of(this.periods[0] == 0)));
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.HIDE),
                BooleanValue.of(false), BooleanValue.of(this.periods[1] == 0)));
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.HIDE),
                BooleanValue.of(false), BooleanValue.of(this.periods[2] == 0)));
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.HIDE),
                BooleanValue.of(false), BooleanValue.of(this.periods[3] == 0)));
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.COLOR_1),
                new ColorProperty(chart.getColor((short) 11),
                        true), new ColorProperty(seriesColors[0], true)));
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.COLOR_2),
                new ColorProperty(chart.getColor((short) 12),
                        true), new ColorProperty(seriesColors[1], true)));
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.COLOR_3),
                new ColorProperty(chart.getColor((short) 13),
                        true), new ColorProperty(seriesColors[2], true)));
        data.addElement(new ParamDescriptor(formatter.getText(LabelKeys.COLOR_4),
                new ColorProperty(chart.getColor((short) 14),
                        true), new ColorProperty(seriesColors[3], true)));

        return data;
    }

    @Override
    public void showPopup(BaseIndicator panel, boolean centered) {
        if (popupWindow == null) {
            popupWindow = new GroupedOptionsPanel(getParentFrame(), this,
                    panel, getSubItems());
        }
        popupWindow.setButtonsVisible(centered);
        popupWindow.setBackground(chart.getBackgroundColor());
        popupWindow.setVisible(true);
    }

    @Override
    protected JDialog getPopupDialog(BaseIndicator panel) {
        if (popupWindow == null) {
            popupWindow = new GroupedOptionsPanel(getParentFrame(), this,
                    panel, getSubItems());
        }
        // Unlike showPopup, this path refreshes the panel if it is marked dirty, and shows its
        // buttons only when the chart tooltip is hidden.
        popupWindow.refreshIfDirty();
        popupWindow.setButtonsVisible(chart.isTooltipHidden());
        return popupWindow;
    }

    @Override
    protected HashMap buildState() {
        HashMap serialized = new HashMap();
        List periodList = new ArrayList();

        for (int i = 0; i < this.periods.length; i++) {
            periodList.add(new Integer(this.periods[i]));
        }

        List defaultPeriodList = new ArrayList();

        for (int i = 0; i < this.defaultPeriods.length; i++) {
            defaultPeriodList.add(new Integer(this.defaultPeriods[i]));
        }

        serialized.put(ConfigKeys.settingCode20000, periodList);
        serialized.put(ConfigKeys.settingCode20001, new Byte((byte) datasetIndex));
        serialized.put(ConfigKeys.settingCode20002, defaultPeriodList);
        serialized.put(ConfigKeys.settingCode20003, Arrays.asList(seriesColors));

        return serialized;
    }

    @Override
    protected void restoreState(HashMap state) {
        List periodList = (List) state.get(ConfigKeys.settingCode20000);
        // Array lengths follow the stored lists, not the fixed size of four used by the
        // constructor.
        this.periods = new int[periodList.size()];

        for (int i = 0; i < this.periods.length; i++) {
            this.periods[i] = ((Integer) periodList.get(i)).intValue();
        }

        datasetIndex = ((Byte) state.get(ConfigKeys.settingCode20001)).intValue();

        List defaultPeriodList = (List) state.get(ConfigKeys.settingCode20002);
        this.defaultPeriods = new int[defaultPeriodList.size()];

        for (int i = 0; i < this.defaultPeriods.length; i++) {
            this.defaultPeriods[i] = ((Integer) defaultPeriodList.get(i)).intValue();
        }

        seriesColors = toColorArray(state.get(ConfigKeys.settingCode20003));
        // The calculators are cleared before the reset event, so onChanged works from the restored
        // periods and dataset.
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    @Override
    public PlotPoint getRowAt(int bar) {
        // The first call builds the full PlotPoint with titles and colors. Later calls only update
        // its values. A hidden line, or a bar before period - 1, shows NaN.
        if (selection == null) {
            String label = formatter.getText(LabelKeys.MOVING_AVERAGE);
            double[] indParamValues = new double[4];
            String[] indParamLabels = new String[4];
            Color[] indParamColors = new Color[5];
            indParamColors[0] = chart.getColor((short) 1);
            indParamColors[1] = seriesColors[0];
            indParamColors[2] = seriesColors[1];
            indParamColors[3] = seriesColors[2];
            indParamColors[4] = seriesColors[3];

            for (int i = 0; i < 4; i++) {
                // Each line's label is built from its current period.
                indParamLabels[i] = new String(xorDecode("") + periods[i] +
                        xorDecode(""));
                if ((this.periods[i] > 0) && (bar >= this.periods[i] - 1)) {
                    switch (i) {
                        case 0:
                            if (calculators[0].getData()[0] != null) {
                                indParamValues[i] =
calculators[0].getData()[0].get(bar - this.periods[i] +
                                        1);
                            } else {
                                indParamValues[i] = Double.NaN;
                            }

                            break;

                        case 1:
                            if (calculators[1].getData()[0] != null) {
                                indParamValues[i] =
calculators[1].getData()[0].get(bar - this.periods[i] +
                                        1);
                            } else {
                                indParamValues[i] = Double.NaN;
                            }

                            break;

                        case 2:
                            if (calculators[2].getData()[0] != null) {
                                indParamValues[i] =
calculators[2].getData()[0].get(bar - this.periods[i] +
                                        1);
                            } else {
                                indParamValues[i] = Double.NaN;
                            }

                            break;

                        case 3:
                            if (calculators[3].getData()[0] != null) {
                                indParamValues[i] =
calculators[3].getData()[0].get(bar - this.periods[i] +
                                        1);
                            } else {
                                indParamValues[i] = Double.NaN;
                            }

                            break;
                    }
                } else {
                    indParamValues[i] = Double.NaN;
                }
            }

            selection = new PlotPoint(label, indParamLabels,
                    formatLabels(indParamValues, 3), indParamColors);
        } else {
            double[] indParamValues = new double[4];

            for (int i = 0; i < 4; i++) {
                if ((this.periods[i] > 0) && (bar >= this.periods[i] - 1)) {
                    switch (i) {
                        case 0:
                            if (calculators[0].getData()[0] != null) {
                                indParamValues[i] =
calculators[0].getData()[0].get(bar - this.periods[i] +
                                        1);
                            } else {
                                indParamValues[i] = Double.NaN;
                            }

                            break;

                        case 1:
                            if (calculators[1].getData()[0] != null) {
                                indParamValues[i] =
calculators[1].getData()[0].get(bar - this.periods[i] +
                                        1);
                            } else {
                                indParamValues[i] = Double.NaN;
                            }

                            break;

                        case 2:
                            if (calculators[2].getData()[0] != null) {
                                indParamValues[i] =
calculators[2].getData()[0].get(bar - this.periods[i] +
                                        1);
                            } else {
                                indParamValues[i] = Double.NaN;
                            }

                            break;

                        case 3:
                            if (calculators[3].getData()[0] != null) {
                                indParamValues[i] =
calculators[3].getData()[0].get(bar - this.periods[i] +
                                        1);
                            } else {
                                indParamValues[i] = Double.NaN;
                            }

                            break;
                    }
                } else {
                    indParamValues[i] = Double.NaN;
                }
            }

            selection.setValues(formatLabels(indParamValues, 3));
        }

        return selection;
    }

    /**
     * Each char is XORed with one of five fixed keys, chosen by its position modulo 5. Applying
     * the method twice returns the input.
     */
    private static String xorDecode(String src) {
        char[] chars = src.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 8;
                    break;
                case 4:
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (c ^ (char) key);
        }

        return new String(chars);
    }

}
