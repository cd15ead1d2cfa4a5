/*
 * Plots one line taken from the first output of an AverageTrueRangeCalculator, which is built on
 * datasets 1, 2 and 3 of the data source and configured with one period and one color. onChanged
 * creates or updates the calculator for each series event. The range, axis, legend and paint
 * methods all read calculators[0].getData()[0], so onChanged must have run first; the constructor
 * makes sure of this through resetDefaults. The value for bar i is read at dataset index i - 1, so
 * bar 0 has no value. The period and the color list are saved and restored under two setting keys.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import blue.util.Util;

import com.ixrilio.bean.data.Quote;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class HighLowCloseIndicator2 extends BaseIndicator {
    /**
     * Look-back length passed to the calculator when it is created: default 10, and the settings
     * editor keeps it at 1 or more.
     */
    private int period;

    public HighLowCloseIndicator2(ChartContext context) {
        // initColors runs before resetDefaults, so seriesColors already exists when the first
        // reset builds the calculator; setData, paintData and the legend methods all index into
        // it.
        super(context, 35);
        initColors();
        resetDefaults();
    }

    /**
     * Scans bars from firstIndex up to but not including lastIndex and returns {min, max} of the
     * line, reading bar i at index i - 1. Bar 0 is skipped, and so is every bar when the dataset
     * is null. If nothing is read, the result stays {Double.MAX_VALUE, -Infinity}. Example: with
     * firstIndex 0 and lastIndex 4, the indices 0, 1 and 2 are compared.
     */
    @Override
    public double[] getDataRange() {
        double[] ad15 = {
                Double.MAX_VALUE, Double.NEGATIVE_INFINITY
        };
        Dataset adataset[] = calculators[0].getData();
        Dataset dataset = adataset[0];
        for (int i = firstIndex; i < lastIndex; i++) {
            if (i >= 1 && dataset != null) {
                if (ad15[0] > dataset.get(i - 1)) {
                    ad15[0] = dataset.get(i - 1);
                }
                if (ad15[1] < dataset.get(i - 1)) {
                    ad15[1] = dataset.get(i - 1);
                }
            }
        }
        return ad15;
    }

    /**
     * Sets the period back to 10 and sends a reset event. On first use that event builds the
     * calculator; after that it refeeds the existing calculator from the data source.
     */
    public void resetDefaults() {
        period = 10;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Passes the line to the overlay, if one is attached, with the data source size as its length.
     * Does nothing when the chart has no data.
     */
    @Override
    protected void onDataChanged() {
        if (!chart.hasData()) {
            return;
        }
        if (overlay != null) {
            Dataset adataset[] = calculators[0].getData();
            overlay.setData(adataset[0], null, dataSource.getSize());
        }
    }

    /**
     * A null event only clears the empty flag and leaves the calculator untouched. For any other
     * event, a new calculator is built with the current period whenever allDatasetsReady() is
     * false. Otherwise, reset events refeed it with datasets 1 to 3, new-bar events append the
     * latest quote, and update events replace the last entry. empty then follows the calculator's
     * own ready state.
     */
    @Override
    protected void onChanged(Object obj) {
        if (obj == null) {
            empty = false;
            return;
        }
        empty = true;
        if (!allDatasetsReady()) {
            Dataset dataset = dataSource.getDataset(1);
            Dataset dataset1 = dataSource.getDataset(2);
            Dataset dataset2 = dataSource.getDataset(3);
            calculators = new Calculator[1];
            calculators[0] = new AverageTrueRangeCalculator(new Dataset[]{
                    dataset, dataset1, dataset2
            }, period);
        } else if (obj.equals(Series.EVENT_RESET)) {
            Dataset dataset3 = dataSource.getDataset(1);
            Dataset dataset4 = dataSource.getDataset(2);
            Dataset dataset5 = dataSource.getDataset(3);
            calculators[0].reset(new Dataset[]{
                    dataset3, dataset4, dataset5
            });
        } else if (obj.equals(Series.EVENT_NEW_BAR)) {
            Quote s3 = dataSource.getLatestQuote();
            // The values go in the order high, low, close, which are the positions the calculator
            // was given datasets 1, 2 and 3 in.
            calculators[0].add(new double[]{
                    s3.getHigh(), s3.getLow(), s3.getClose()
            });
        } else if (obj.equals(Series.EVENT_UPDATE)) {
            Quote s4 = dataSource.getLatestQuote();
            calculators[0].replaceLast(new double[]{
                    s4.getHigh(), s4.getLow(), s4.getClose()
            });
        }
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    /**
     * Draws the price axis with min and max labels and one marker for the line's value at the last
     * bar. That value is at index lastIndex - 2, because lastIndex is exclusive and bar i maps to
     * index i - 1. Example: lastIndex 5 marks index 3, which is bar 4. The early return below 2
     * keeps that index from going negative.
     */
    @Override
    protected void drawGrid(Graphics2D graphics2d) {
        if (2 > lastIndex)
            return;
        graphics2d.setFont(Util.mediumFont);
        double ad[] = {
                minValue, maxValue
        };
        String as[] = formatLabels(ad, 3);
        double ad2[] = new double[1];
        Dataset adataset[] = calculators[0].getData();
        Dataset dataset = adataset[0];
        ad2[0] = dataset.get(lastIndex - 2);
        String as2[] = formatLabels(ad2, 3);
        super.drawPriceAxis(graphics2d, ad, as, ad2, as2, seriesColors);
    }

    /**
     * Lays out the legend row for bar i at position j, k and returns drawSeriesLabel's result in a
     * one-element array. For bar 0 only the title and the first color are set, so the label, value
     * and line color keep their array defaults.
     */
    @Override
    protected int[] measureRow(Graphics2D graphics2d, int i, int j, int k) {
        String s10 = formatter.getText(LabelKeys.highLowCloseTitle);
        String as[] = new String[1];
        double ad[] = new double[1];
        Color acolor[] = new Color[2];
        acolor[0] = chart.getColor((short) 1);
        if (i >= 1) {
            as[0] = unscramble("");
            Dataset adataset[] = calculators[0].getData();
            Dataset dataset = adataset[0];
            ad[0] = dataset.get(i - 1);
            acolor[1] = seriesColors[0];
        }
        int l = drawSeriesLabel(graphics2d, j,
                k, s10, as, ad, acolor, 3);
        return new int[]{l};
    }

    /**
     * Draws the line from offset 1, which matches the one-bar lag used everywhere else; all three
     * colors given are the single series color.
     */
    @Override
    protected void paintData(Graphics2D graphics2d) {
        Dataset adataset[] = calculators[0].getData();
        Dataset dataset = adataset[0];
        drawLineSeries(graphics2d, dataset, 1, minValue,
                maxValue, new Color[]{
                        seriesColors[0], seriesColors[0], seriesColors[0]
                });
    }

    /**
     * Replaces seriesColors with a new one-element array holding chart color 63, then refreshes an
     * open popup so it shows the color.
     */
    @Override
    public void initColors() {
        seriesColors = (new Color[]{
                chart.getColor((short) 63)
        });
        if (popupWindow != null)
            popupWindow.refresh();
    }

    /**
     * Reads the period from position 0 and the color from position 1, the same order getSubItems
     * lists them, then hands the vector to the calculator. The calculator is not recreated here,
     * so the new period reaches it only as far as configure uses the vector.
     */
    @Override
    public void setData(Vector v) {
        period = ParamDescriptor.getInt(v, 0);
        seriesColors[0] = ParamDescriptor.removeColor(v, 1);
        calculators[0].configure(v);
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    /**
     * Builds the two editable settings, each with a default and a current value: the period,
     * bounded to 1 and above, and the line color, which defaults to chart color 63.
     */
    @Override
    public Vector getSubItems() {
        Vector descriptors = new Vector();
        descriptors.addElement(new ParamDescriptor(formatter.getText(LabelKeys.periodLabel),
                new IntRange(10, 1, Integer.MAX_VALUE), new IntRange(period, 1,
                Integer.MAX_VALUE)));
        descriptors.addElement(new ParamDescriptor(formatter.getText(LabelKeys.lineColorLabel),
                new ColorProperty(chart.getColor((short) 63), true),
                new ColorProperty(seriesColors[0], true)));
        return descriptors;
    }

    @Override
    protected HashMap buildState() {
        HashMap map = new HashMap();
        map.put(ChartKeys.settingCode20000, new Integer(period));
        map.put(ChartKeys.settingCode20001, Arrays.asList(seriesColors));
        return map;
    }

    /**
     * Restores the period and colors, then drops the calculator array before the reset event, so
     * no calculator built with the old period is reused.
     */
    @Override
    protected void restoreState(HashMap map) {
        period = ((Integer) map.get(ChartKeys.settingCode20000)).intValue();
        seriesColors = toColorArray(map.get(ChartKeys.settingCode20001));
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Returns null while the calculator is not ready. Otherwise it returns the title, one label,
     * the colors and the formatted value for bar i; bar 0 gets NaN because it has no calculated
     * value.
     */
    @Override
    public PlotPoint getRowAt(int i) {
        if (empty)
            return null;
        String s10 = formatter.getText(LabelKeys.highLowCloseTitle);
        String as[] = new String[1];
        double ad[] = new double[1];
        Color acolor[] = new Color[2];
        acolor[0] = chart.getColor((short) 1);
        as[0] = unscramble("");
        acolor[1] = seriesColors[0];
        if (i >= 1) {
            Dataset adataset[] = calculators[0].getData();
            Dataset dataset = adataset[0];
            ad[0] = dataset.get(i - 1);
        } else {
            ad[0] = (0.0D / 0.0D);
        }
        return new PlotPoint(s10, as, (formatLabels(ad, 3)), acolor);
    }

    // XORs each character with a repeating five-value key.
    private static String unscramble(String raw) {

        char[] chars = raw.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; i++) {

            int mod = i % 5;

            int key;
            switch (mod) {
                case 0: key = 0x3E; break;
                case 1: key = 0x7B; break;
                case 2: key = 0x30; break;
                case 3: key = 0x27; break;
                default: key = 0x60; break;
            }

            // XOR with the same key gives back the original character, so applying the method
            // twice returns its input.
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars);
    }

}
