/*
 * Draws an indicator of three line series computed by one SmoothedAverageCalculator from the high,
 * low and close datasets, indices 1, 2 and 3 of the data source. onChanged keeps that calculator
 * in step with data events by building, resetting, appending to or replacing its last bar, then
 * calls onDataChanged to pass the third series to the overlay. paintData, measureRow, getRowAt and
 * drawGrid read the three output arrays with offsets derived from period, since the first two
 * series begin period bars in and the third 2*period-1 bars in. Settings move through getSubItems
 * and setData for the dialog and through buildState and restoreState for storage.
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

/**
 * Позволяет использовать Indicator chart
 */
public class IndicatorChart extends BaseIndicator {
    /**
     * Период расчета
     */
    private int period;

    /**
     * Signal period
     */
    private int signalPeriod;

    /**
     * Создает новый экземпляр IndicatorChart
     *
     * @param context Chart, to which indicator belongs
     */
    public IndicatorChart(ChartContext context) {
        // Colors are set first, then resetParameters applies defaults and, through
        // onChanged(EVENT_RESET), creates the calculator.
        super(context, 2);
        initColors();
        resetParameters();
    }

    /**
     * Gets data range, need to chart for layouting.
     *
     * @return double[] range bounds
     */
    @Override
    public double[] getDataRange() {
        return super.getDataRange();
    }

    /**
     * Reset parameters to default
     */
    public void resetParameters() {
        // These defaults match the default values offered in getSubItems.
        period = 14;
        signalPeriod = 30;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Установка набора данных.
     */
    @Override
    protected void onDataChanged() {
        if (!chart.hasData()) {
            return;
        }

        if (overlay != null) {
            // Only the third output array goes to the overlay, with the data source size as the
            // length.
            overlay.setData(calculators[0].getData()[2], null, dataSource.getSize());
        }
    }

    /**
     * Рассчитывает метки для данного bar'а и рисует их
     *
     * @param graphics Контекст вывода
     * @param index    Index of interested bar
     * @param left     X позиция, с которой рисуются labels
     * @param top      Y позиция, с которой рисуются labels
     *
     * @return Массив с результатом отрисовки меток
     */
    @Override
    protected int[] measureRow(Graphics2D graphics, int index, int left,
                               int top) {
        String[] labels;
        String series = formatter.getText(LabelKeys.INDICATOR_NAME);
        Color[]  colors;

        labels = new String[3];

        double values[] = new double[3];
        colors    = new Color[4];
        colors[0] = chart.getColor((short) 1);

        // The first two outputs begin at bar period, so bar index reads output index - period;
        // e.g. with period 14, bar 20 reads output 6. Below that, labels, values and colors keep
        // their null or zero defaults.
        if (index >= period) {
            labels[0]    = decode("");
            values[0]    = calculators[0].getData()[1].get(index - period);
            // colors[0] is for the series name, so label i uses colors[i + 1]; the first label
            // shows output 1 and the second output 0.
            colors[1]    = seriesColors[1];
            labels[1]=decode("");
            values[1]    = calculators[0].getData()[0].get(index - period);
            colors[2] = seriesColors[0];

            // The third output starts at bar 2*period-1: with period 14 it first exists at bar 27,
            // which reads output 0.
            if (index >= (2 * period) - 1) {
                labels[2]    = decode("");
                values[2] =    calculators[0].getData()[2].get(index - (2 * period) + 1);

                colors[3]    = seriesColors[2];
            }
        }

        int[] left1 = new int[] { drawSeriesLabel(graphics, left, top, series,
                    labels, values, colors, 3) };

        return left1;
    }

    /**
     * Рисует указанный pack bar'ов.
     *
     * @param graphics Context
     */
    @Override
    protected void paintData(Graphics2D graphics) {
        // Each series is drawn from the bar where its data starts, period for the first two and
        // 2*period-1 for the third, matching the offsets in measureRow and getRowAt.
        drawLineSeries(graphics, calculators[0].getData()[0], period,
            minValue, maxValue, new Color[] { seriesColors[0] });
        drawLineSeries(graphics, calculators[0].getData()[1], period,
            minValue, maxValue, new Color[] { seriesColors[1] });
        drawLineSeries(graphics, calculators[0].getData()[2],
            (2 * period) - 1, minValue, maxValue,
            new Color[] { seriesColors[2] });
    }

    /**
     * Рисует labels on price axist
     *
     * @param graphics Graphic context of chart
     */
    @Override
    protected void drawGrid(Graphics2D graphics) {
        graphics.setFont(Util.mediumFont);

        // Axis marks at min, signal period and max; the middle label is then replaced by the
        // signal period as a plain integer string.
        double[] hiddenValues = new double[] { minValue, signalPeriod, maxValue };
        double[] visibleValues = new double[3];

        Color[] colors = seriesColors;

        String[] hiddenLabels = formatLabels(hiddenValues, 3);
        hiddenLabels[1] = String.valueOf(signalPeriod);

        String[] visibleLabels = null;

        // Latest values appear only once lastIndex passes period, and the third only when
        // lastIndex reaches 2*period; e.g. period 14, lastIndex 20 gives two values and two
        // colors, lastIndex 28 gives three.
        if (period < lastIndex) {
            if ((2 * period) <= lastIndex) {
                visibleValues[2] = calculators[0].getData()[2].get(lastIndex -
                        (2 * period));
            } else {
                visibleValues = new double[2];
                colors = new Color[2];
                colors[0] = seriesColors[0];
                colors[1] = seriesColors[1];
            }

            visibleValues[0] = calculators[0].getData()[0].get(lastIndex - 1 -
                    period);
            visibleValues[1] = calculators[0].getData()[1].get(lastIndex - 1 -
                    period);
            visibleLabels = formatLabels(visibleValues, 3);
        }

        super.drawPriceAxis(graphics, hiddenValues, hiddenLabels, visibleValues,
            visibleLabels, colors);
    }

    /**
     * Устанавливает data reference для данного индикатора,
     * в зависимости от получаемого события.
     * <p/>
     * Если событие равно null, то флаг empty сбрасывается и расчет не выполняется.
     * <p/>
     * Если событие равно Series.EVENT_ RESET, то сброс calculators
     * на основании содержимого datasets.
     *
     * @param event event
     */
    @Override
    protected void onChanged(Object event) {
        // A null event just clears empty and skips any recalculation.
        if (event == null) {
            empty = false;

            return;
        } else {
            empty = true;
        }

        // When allDatasetsReady() is false, a new calculator is built from high, low and close
        // with the current period, whatever the event.
        if (!allDatasetsReady()) {
            Dataset high = dataSource.getDataset(1);
            Dataset low = dataSource.getDataset(2);
            Dataset close = dataSource.getDataset(3);
            calculators = new Calculator[1];
            calculators[0] = new SmoothedAverageCalculator(new Dataset[] {
                        high, low, close
                    }, period);
        } else if (event.equals(Series.EVENT_RESET)) {
            // A reset feeds the full datasets back into the existing calculator.
            Dataset high = dataSource.getDataset(1);
            Dataset low = dataSource.getDataset(2);
            Dataset close = dataSource.getDataset(3);

            calculators[0].reset(new Dataset[] { high, low, close });
        } else if (event.equals(Series.EVENT_NEW_BAR)) {
            // A new bar appends the last bar's high, low and close; an update replaces the last
            // bar with them; other events leave the calculator unchanged.
            calculators[0].add(new double[] {
                    dataSource.getValue(dataSource.getSize() - 1, 1),
                    dataSource.getValue(dataSource.getSize() - 1, 2),
                    dataSource.getValue(dataSource.getSize() - 1, 3)
                });
        } else if (event.equals(Series.EVENT_UPDATE)) {
            calculators[0].replaceLast(new double[] {
                    dataSource.getValue(dataSource.getSize() - 1, 1),
                    dataSource.getValue(dataSource.getSize() - 1, 2),
                    dataSource.getValue(dataSource.getSize() - 1, 3)
                });
        }

        // empty follows calculator readiness, so getRowAt returns null until enough data is in.
        empty = !calculators[0].isReady();

        onDataChanged();
    }

    /**
     * Инициализация цветов
     */
    @Override
    public void initColors() {
        // Chart colors 26, 25 and 27 are the same defaults getSubItems offers for lines one to
        // three.
        seriesColors = new Color[] {
                chart.getColor((short) 26),
                chart.getColor((short) 25),
                chart.getColor((short) 27)
            };

        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }

    /**
     * Устанавливает настройки
     *
     * @param items List of setting items
     */
    @Override
    public void setData(Vector items) {
        // The reads follow getSubItems order: period, signal period, then three colors for
        // seriesColors 0, 1 and 2. Every call after the first reads index 1, so the order of these
        // calls must not change, and configure gets the list as it stands after them.
        period = ParamDescriptor.getInt(items, 0);
        signalPeriod = ParamDescriptor.removeInt(items, 1);
        seriesColors[0] = ParamDescriptor.removeColor(items, 1);
        seriesColors[1] = ParamDescriptor.removeColor(items, 1);
        seriesColors[2] = ParamDescriptor.removeColor(items, 1);
        calculators[0].configure(items);
        empty = !calculators[0].isReady();
        onDataChanged();
    }

    /**
     * Gets vector, containing item descriptors
     *
     * @return List of settings
     */
    @Override
    public Vector getSubItems() {
        Vector items = new Vector();
        // Each IntRange gives a default or current value with bounds 3 to Integer.MAX_VALUE; the
        // first descriptor holds the default, the second the current setting.
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD), new IntRange(
                    14, 3, Integer.MAX_VALUE), new IntRange(period, 3,
                    Integer.MAX_VALUE)));
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.SIGNAL_PERIOD), new IntRange(
                    30, 3, Integer.MAX_VALUE), new IntRange(signalPeriod, 3,
                    Integer.MAX_VALUE)));
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.FIRST_LINE_COLOR),
                new ColorProperty(chart.getColor((short) 26),
                    true), new ColorProperty(seriesColors[0], true)));
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.SECOND_LINE_COLOR),
                new ColorProperty(chart.getColor((short) 25),
                    true), new ColorProperty(seriesColors[1], true)));
        items.addElement(new ParamDescriptor(formatter.getText(LabelKeys.THIRD_LINE_COLOR),
                new ColorProperty(chart.getColor((short) 27),
                    true), new ColorProperty(seriesColors[2], true)));

        return items;
    }

    /**
     * Настройки, специфические для каждого индикатора
     *
     * @return Settings of an indicator
     */
    @Override
    protected HashMap buildState() {
        HashMap map = new HashMap();
        // These three keys are the ones restoreState reads back.
        map.put(ChartKeys.settingCode20000, new Integer(period));
        map.put(ChartKeys.settingCode20001, new Integer(signalPeriod));
        map.put(ChartKeys.settingCode20002, Arrays.asList(seriesColors));

        return map;
    }

    /**
     * Загружает настройки из specified map
     *
     * @param map Map with stored values
     */
    @Override
    protected void restoreState(HashMap map) {
        // Expects all three keys present with the types buildState writes; a missing period or
        // signal period fails on unboxing.
        period = ((Integer) map.get(ChartKeys.settingCode20000)).intValue();
        signalPeriod = ((Integer) map.get(ChartKeys.settingCode20001)).intValue();
        seriesColors = toColorArray(map.get(ChartKeys.settingCode20002));
        calculators = null;
        onChanged(Series.EVENT_RESET);
    }

    /**
     * Метки для указанного getElement
     *
     * @param i Element index
     *
     * @return Row, содержащая metki данного элементов
     */
    @Override
    public PlotPoint getRowAt(int i) {
        // Returns null while there is no data, so callers must handle null.
        if (empty) {
            return null;
        }

        Color[] colors;
        String[] labels;
        String series = formatter.getText(LabelKeys.INDICATOR_NAME);

        labels = new String[3];

        double[] values = new double[3];
        colors = new Color[4];
        colors[0] = chart.getColor((short) 1);

        // Same color layout as measureRow: colors[0] for the series name, then outputs 1, 0 and 2.
        colors[1] = seriesColors[1];
        colors[2] = seriesColors[0];

        colors[3] = seriesColors[2];

        labels[0] = decode("");
        labels[1] = decode("");
        labels[2] = decode("");

        // Bars before a series starts get NaN, not 0 as in measureRow; e.g. with period 14, bars
        // 0-13 are all NaN and bars 14-26 have only the third value as NaN.
        if (i >= period) {
            values[0] = calculators[0].getData()[1].get(i - period);
            values[1] = calculators[0].getData()[0].get(i - period);

            if (i >= (2 * period) - 1) {
                values[2] = calculators[0].getData()[2].get(i -
                        (2 * period) + 1);
            } else {
                values[2] = Double.NaN;
            }
        } else {
            values[2] = Double.NaN;
            values[1] = Double.NaN;
            values[0] = Double.NaN;
        }

        return new PlotPoint(series, labels, formatLabels(values, 3), colors);
    }

    /**
     * Returns a new string in which each char is XORed with one of five fixed values picked by its
     * position mod 5.
     */
    private static String decode(String str) {

        char[] arr = str.toCharArray();

        for (int i = 0, len = arr.length; i < len; i++)
            arr[i] ^= (char) (i % 5 == 0 ? 0x49 : i % 5 == 1 ? 0x75 : i % 5 == 2 ? 0x48 : i % 5 == 3 ? 0x26 : 0x33);

        return new String(arr);
    }
}
