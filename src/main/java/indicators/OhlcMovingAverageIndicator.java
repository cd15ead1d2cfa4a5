/*
 * Plots up to three lines from a CumulativeMomentumCalculator, which is built on datasets 0 to 3
 * of the data source with a short and a long period. Output 0 lags bars by 1, output 1 by
 * shortPeriod and output 2 by longPeriod, and getRowAt, measureRow, drawGrid and paintData all
 * apply the same lags when reading bar i. onChanged builds or updates the calculator on each
 * series event, feeding it open, high, low and close from the latest quote. onDataChanged passes
 * only output 0 to the overlay. The periods and colors are saved under three setting keys.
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

public class OhlcMovingAverageIndicator extends BaseIndicator {
    /**
     * Lag of the second output, also shown as its legend label; default 9.
     */
    private int shortPeriod;
    /**
     * Lag of the third output; default 200, so that line only has values from bar 200 on.
     */
    private int longPeriod;

    public OhlcMovingAverageIndicator(ChartContext context) {
        super(context, 239);
        initColors();
        resetDefaults();
    }

    /**
     * Returns null while not ready. Each of the three values is read at i minus that output's lag,
     * or is NaN when bar i comes before the lag. Example: with periods 9 and 200, bar 50 shows
     * output 0 at index 49, output 1 at index 41, and NaN for the long line. The second and third
     * labels are the period numbers followed by a space.
     */
    @Override
    public PlotPoint getRowAt(int i) {
        if (empty)
            return null;
        String s10 = formatter.getText(LabelKeys.ohlcAverageTitle);
        String as[] = new String[3];
        double ad[] = new double[3];
        Color acolor[] = new Color[4];
        acolor[0] = chart.getColor((short) 1);
        String s3 = unscramble("");
        as[0] = String.valueOf(s3);
        acolor[1] = seriesColors[0];
        if (i >= 1) {
            Dataset adataset[] = calculators[0].getData();
            Dataset dataset = adataset[0];
            ad[0] = dataset.get(i - 1);
        } else {
            ad[0] = (0.0D / 0.0D);
        }
        String s5 = shortPeriod + " ";
        as[1] = String.valueOf(s5);
        acolor[2] = seriesColors[1];
        if (i >= shortPeriod) {
            Dataset adataset1[] = calculators[0].getData();
            Dataset dataset1 = adataset1[1];
            ad[1] = dataset1.get(i - shortPeriod);
        } else {
            ad[1] = (0.0D / 0.0D);
        }
        String s7 = longPeriod + " ";
        as[2] = String.valueOf(s7);
        acolor[3] = seriesColors[2];
        if (i >= longPeriod) {
            Dataset adataset2[] = calculators[0].getData();
            Dataset dataset2 = adataset2[2];
            ad[2] = dataset2.get(i - longPeriod);
        } else {
            ad[2] = (0.0D / 0.0D);
        }
        return new PlotPoint(s10, as, (formatLabels(ad, 3)), acolor);
    }

    /**
     * Lists three color settings, each with a default chart color and its current color, then
     * appends the calculator's own parameters. It reads calculators[0], so the calculator must
     * already exist.
     */
    @Override
    public Vector getSubItems() {
        Vector vector = new Vector();
        ParamDescriptor paramdescriptor = new ParamDescriptor(formatter
                .getText(LabelKeys.baseLineColorLabel), new ColorProperty(chart.getColor((short) 74), true),
                new ColorProperty(seriesColors[0], true));
        vector.addElement(paramdescriptor);
        ParamDescriptor paramdescriptor2 = new ParamDescriptor(formatter
                .getText(LabelKeys.shortPeriodColorLabel), new ColorProperty(chart.getColor((short) 73), true),
                new ColorProperty(seriesColors[1], true));
        vector.addElement(paramdescriptor2);
        ParamDescriptor paramdescriptor3 = new ParamDescriptor(formatter
                .getText(LabelKeys.longPeriodColorLabel), new ColorProperty(chart.getColor((short) 72), true),
                new ColorProperty(seriesColors[2], true));
        vector.addElement(paramdescriptor3);
        vector.addAll(calculators[0].getParameters());
        return vector;
    }

    /**
     * Draws each non-null output as a line starting at its own lag (1, shortPeriod or longPeriod),
     * which lines each value up with the bar it belongs to.
     */
    @Override
    protected void paintData(Graphics2D graphics2d) {
        if (calculators[0].getData()[0] != null) {
            Dataset adataset[] = calculators[0].getData();
            Dataset dataset = adataset[0];
            drawLineSeries(graphics2d, dataset, 1, minValue,
                    maxValue, new Color[]{
                            seriesColors[0]
                    });
        }
        if (calculators[0].getData()[1] != null) {
            Dataset adataset1[] = calculators[0].getData();
            Dataset dataset1 = adataset1[1];
            drawLineSeries(graphics2d, dataset1, shortPeriod, minValue,
                    maxValue, new Color[]{
                            seriesColors[1]
                    });
        }
        if (calculators[0].getData()[2] != null) {
            Dataset adataset2[] = calculators[0].getData();
            Dataset dataset2 = adataset2[2];
            drawLineSeries(graphics2d, dataset2, longPeriod, minValue,
                    maxValue, new Color[]{
                            seriesColors[2]
                    });
        }
    }

    /**
     * Three colors from chart colors 300 to 302, one for each output in order, then refreshes an
     * open popup.
     */
    @Override
    public void initColors() {
        seriesColors = (new Color[]{
                chart.getColor((short) 300), chart.getColor((short) 301), chart.getColor((short) 302)
        });
        if (popupWindow != null)
            popupWindow.refresh();
    }

    /**
     * Sets the periods to 9 and 200 and sends a reset event, which builds the calculator on first
     * use.
     */
    public void resetDefaults() {
        shortPeriod = 9;
        longPeriod = 200;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Reads the three colors, each at position 0 of the vector, then the short and long periods at
     * positions 0 and 1, and passes the vector to configure. The stored periods change the drawing
     * and legend lags at once, but the calculator is only reconfigured through configure, not
     * recreated.
     */
    @Override
    public void setData(Vector v) {
        seriesColors[0] = ParamDescriptor.removeColor(v, 0);
        seriesColors[1] = ParamDescriptor.removeColor(v, 0);
        seriesColors[2] = ParamDescriptor.removeColor(v, 0);
        shortPeriod = ParamDescriptor.getInt(v, 0);
        longPeriod = ParamDescriptor.getInt(v, 1);
        calculators[0].configure(v);
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    /**
     * Handles events the same way as the other indicators, but with four inputs. Building and
     * resetting use datasets 0 to 3. New-bar and update events use the latest quote's open, high,
     * low and close, in that order. A null event just clears empty.
     */
    @Override
    protected void onChanged(Object obj) {
        if (obj == null) {
            empty = false;
            return;
        }
        empty = true;
        if (!allDatasetsReady()) {
            Dataset dataset = dataSource.getDataset(0);
            Dataset dataset1 = dataSource.getDataset(1);
            Dataset dataset2 = dataSource.getDataset(2);
            Dataset dataset3 = dataSource.getDataset(3);
            calculators = new Calculator[1];
            calculators[0] = new CumulativeMomentumCalculator(new Dataset[]{
                    dataset, dataset1, dataset2, dataset3
            }, shortPeriod, longPeriod);
        } else if (obj.equals(Series.EVENT_RESET)) {
            Dataset dataset4 = dataSource.getDataset(0);
            Dataset dataset5 = dataSource.getDataset(1);
            Dataset dataset6 = dataSource.getDataset(2);
            Dataset dataset7 = dataSource.getDataset(3);
            calculators[0].reset(new Dataset[]{
                    dataset4, dataset5, dataset6, dataset7
            });
        } else if (obj.equals(Series.EVENT_NEW_BAR)) {
            Quote s3 = dataSource.getLatestQuote();
            calculators[0].add(new double[]{
                    s3.getOpen(), s3.getHigh(), s3.getLow(), s3.getClose()
            });
        } else if (obj.equals(Series.EVENT_UPDATE)) {
            Quote s4 = dataSource.getLatestQuote();
            calculators[0].replaceLast(new double[]{
                    s4.getOpen(), s4.getHigh(), s4.getLow(), s4.getClose()
            });
        }
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    /**
     * Draws the axis with min, 0 and max labels, plus one marker for each line that has a value at
     * the last bar. i counts the markers: 1 for output 0, plus one more for each of shortPeriod +
     * 1 and longPeriod + 1 that is within lastIndex. Each marker reads index lastIndex - (lag +
     * 1). Example: with periods 9 and 200 and lastIndex 50, i is 2, and the markers read output 0
     * at index 48 and output 1 at index 40.
     */
    @Override
    protected void drawGrid(Graphics2D graphics2d) {
        if (empty || 2 > lastIndex)
            return;
        graphics2d.setFont(Util.mediumFont);
        int i = 1;
        if (shortPeriod + 1 <= lastIndex)
            i++;
        if (longPeriod + 1 <= lastIndex)
            i++;
        double ad[] = {
                minValue, 0.0D, maxValue
        };
        String as[] = formatLabels(ad, 3);
        double ad3[] = new double[i];
        Dataset adataset[] = calculators[0].getData();
        Dataset dataset = adataset[0];
        ad3[0] = dataset.get(lastIndex - 2);
        int j = 1;
        Color acolor[] = new Color[i];
        acolor[j - 1] = seriesColors[0];
        // This uses the same test that raised i, so ++j <= i holds whenever the first part passes.
        // j therefore always names the slot just filled.
        if (shortPeriod + 1 <= lastIndex && ++j <= i) {
            Dataset adataset2[] = calculators[0].getData();
            Dataset dataset2 = adataset2[1];
            ad3[j - 1] = dataset2.get(lastIndex - (shortPeriod + 1));
            acolor[j - 1] = seriesColors[1];
        }
        if (longPeriod + 1 <= lastIndex && ++j <= i) {
            Dataset adataset3[] = calculators[0].getData();
            Dataset dataset5 = adataset3[2];
            ad3[j - 1] = dataset5.get(lastIndex - (longPeriod + 1));
            acolor[j - 1] = seriesColors[2];
        }
        String as2[] = formatLabels(ad3, 3);
        super.drawPriceAxis(graphics2d, ad, as, ad3, as2, acolor);
    }

    /**
     * Sets each label, value and color triple only once bar i reaches that output's lag, and
     * leaves the slots unset for earlier bars. The second and third labels are the plain period
     * numbers, without the trailing space getRowAt adds.
     */
    @Override
    protected int[] measureRow(Graphics2D graphics2d, int i, int j, int k) {
        String s10 = formatter.getText(LabelKeys.ohlcAverageTitle);
        String as[] = new String[3];
        double ad[] = new double[3];
        Color acolor[] = new Color[4];
        acolor[0] = chart.getColor((short) 1);
        if (i >= 1) {
            as[0] = String.valueOf("");
            Dataset adataset[] = calculators[0].getData();
            Dataset dataset = adataset[0];
            ad[0] = dataset.get(i - 1);
            acolor[1] = seriesColors[0];
        }
        if (i >= shortPeriod) {
            String s5 = String.valueOf(shortPeriod);
            as[1] = String.valueOf(s5);
            Dataset adataset1[] = calculators[0].getData();
            Dataset dataset1 = adataset1[1];
            ad[1] = dataset1.get(i - shortPeriod);
            acolor[2] = seriesColors[1];
        }
        if (i >= longPeriod) {
            String s7 = String.valueOf(longPeriod);
            as[2] = String.valueOf(s7);
            Dataset adataset2[] = calculators[0].getData();
            Dataset dataset2 = adataset2[2];
            ad[2] = dataset2.get(i - longPeriod);
            acolor[3] = seriesColors[2];
        }
        int l = drawSeriesLabel(graphics2d, j,
                k, s10, as, ad, acolor, 3);
        return new int[]{l};
    }

    /**
     * The unboxing casts throw if a key is missing or holds another type. Clearing calculators
     * before the reset keeps the old calculator from being reused with the restored periods.
     */
    @Override
    protected void restoreState(HashMap map) {
        shortPeriod = ((Integer) map.get(ChartKeys.settingCode20000)).intValue();
        longPeriod = ((Integer) map.get(ChartKeys.settingCode20001)).intValue();
        seriesColors = toColorArray(map.get(ChartKeys.settingCode20002));
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * The three keys hold the short period, long period and color list, the same keys restoreState
     * reads back.
     */
    @Override
    protected HashMap buildState() {
        HashMap map = new HashMap();
        map.put(ChartKeys.settingCode20000, new Integer(shortPeriod));
        map.put(ChartKeys.settingCode20001, new Integer(longPeriod));
        map.put(ChartKeys.settingCode20002, Arrays.asList(seriesColors));
        return map;
    }

    /**
     * Gives the overlay only output 0, the one-bar-lag line, with the data source size as its
     * length. Skipped when the chart has no data or there is no overlay.
     */
    @Override
    protected void onDataChanged() {
        if (!chart.hasData())
            return;
        if (overlay != null) {
            Dataset adataset[] = calculators[0].getData();
            overlay.setData(adataset[0], null, dataSource.getSize());
        }
    }

    // XORs each character with a repeating five-value key.
    private static String unscramble(String raw) {

        char[] chars = raw.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; i++) {

            int mod = i % 5;

            int key;
            switch (mod) {
                case 0: key = 0x7D; break;
                case 1: key = 0x6B; break;
                case 2: key = 0x52; break;
                case 3: key = 0x26; break;
                default: key = 0x7B; break;
            }

            // XOR is its own inverse, so applying the method twice returns the original string.
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars);
    }

}
