package com.ixrilio.atc.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.ixrilio.bean.data.Quote;
import com.ixrilio.example.CsvQuote;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;
import indicators.BaseIndicator;
import indicators.ChartContext;

/**
 * Indicators and studies through IttChart: OnAddIndicator (every mapped id), removal, the settings
 * dialog, studies, main-series studies, panes, the crosshair tooltip, dividends and custom
 * indicators. Values are checked against values worked out by hand from daily bars with closes
 * 100, 101, 102..., highs close + 1, lows close - 1 and volumes 1000, 1001...
 */
public class IndicatorsTest {

    private ChartHarness h;

    @After
    public void tearDown() throws Exception {
        if (h != null) {
            h.close();
        }
    }

    // ----- helpers -----

    private ChartContext context() {
        return h.chart.chart.getContext();
    }

    private static void run(Runnable r) throws Exception {
        ChartHarness.onEdt(r);
        ChartHarness.flush();
    }

    /** The price row's overlays, then the rows, in the order they stand. */
    private List indicators() {
        List all = new ArrayList(context().getRow(0).getChildren());
        for (int i = 0; i < context().getRowCount(); i++) {
            all.add(context().getRow(i));
        }
        return all;
    }

    /** OnAddIndicator(id) as the host sends it; the row or overlay it added, or null. */
    private BaseIndicator add(final int id) throws Exception {
        List before = indicators();
        run(new Runnable() {
            public void run() {
                h.chart.OnAddIndicator(id);
            }
        });
        List added = indicators();
        added.removeAll(before);
        assertTrue("id " + id + " added " + added, added.size() <= 1);
        return added.isEmpty() ? null : (BaseIndicator) added.get(0);
    }

    /** Output d of calculator c of an indicator. */
    private static Dataset output(BaseIndicator ind, int c, int d) throws Exception {
        return ((Calculator[]) ChartHarness.field(ind, "calculators"))[c].getData()[d];
    }

    private static double last(Dataset ds) {
        return ds.get(ds.size() - 1);
    }

    /**
     * Builds the calculator over the first start bars and revises the newest of them, then feeds
     * the other bars one by one, each first as a copy of the bar before and then revised to its
     * own values, as a live feed does; every output must equal a build over all the bars at once.
     */
    private static void assertLiveMatchesFull(java.util.function.Function<Dataset[], Calculator> make, int start,
            double[]... inputs) {
        Dataset[] first = new Dataset[inputs.length];
        Dataset[] all = new Dataset[inputs.length];
        for (int k = 0; k < inputs.length; k++) {
            first[k] = new Dataset(Arrays.copyOf(inputs[k], start));
            all[k] = new Dataset(inputs[k].clone());
        }
        Calculator live = make.apply(first);
        for (int i = start - 1; i < inputs[0].length; i++) {
            double[] before = new double[inputs.length];
            double[] bar = new double[inputs.length];
            for (int k = 0; k < inputs.length; k++) {
                before[k] = inputs[k][Math.max(i - 1, 0)];
                bar[k] = inputs[k][i];
            }
            if (i < start) {
                live.replaceLast(before);
            } else {
                live.add(before);
            }
            live.replaceLast(bar);
        }
        Dataset[] expected = make.apply(all).getData();
        for (int d = 0; d < expected.length; d++) {
            String name = live.getClass().getSimpleName() + " output " + d;
            assertEquals(name, expected[d] == null, live.getData()[d] == null);
            if (expected[d] != null) {
                assertEquals(name, expected[d].size(), live.getData()[d].size());
                org.junit.Assert.assertArrayEquals(name, expected[d].toArray(), live.getData()[d].toArray(), 1e-9);
            }
        }
    }

    /** Paints the whole chart into an image on the event thread; painting faults reach the caller. */
    private BufferedImage paint() throws Exception {
        final BufferedImage img = new BufferedImage(1000, 650, BufferedImage.TYPE_INT_RGB);
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                h.chart.getTopLevelAncestor().validate();
                Graphics2D g = img.createGraphics();
                h.chart.paint(g);
                g.dispose();
            }
        });
        return img;
    }

    /** Paints the chart and returns what painting printed (the rows catch their faults and print them). */
    private String paintErrors() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            paint();
        } finally {
            System.setErr(old);
        }
        return err.toString();
    }

    private static void mouse(final Component c, final int type, final int x, final int y, final int modifiers,
            final int clicks) throws Exception {
        run(new Runnable() {
            public void run() {
                int button = (modifiers & MouseEvent.BUTTON3_MASK) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
                c.dispatchEvent(new MouseEvent(c, type, System.currentTimeMillis(), modifiers, x, y, clicks,
                        false, type == MouseEvent.MOUSE_MOVED || type == MouseEvent.MOUSE_DRAGGED ? 0 : button));
            }
        });
    }

    /** A left click on a row's legend title, which opens the row's settings dialog. */
    private static Runnable titleClick(final BaseIndicator row) {
        return new Runnable() {
            public void run() {
                row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1_MASK,
                        21, 5, 1, false, MouseEvent.BUTTON1));
            }
        };
    }

    /** Starts r later on the event thread and waits for the modal dialog it opens. */
    private static JDialog openModal(Runnable r) throws Exception {
        SwingUtilities.invokeLater(r);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            Window[] windows = Window.getWindows();
            for (int k = 0; k < windows.length; k++) {
                if (windows[k] instanceof JDialog && windows[k].isShowing()) {
                    return (JDialog) windows[k];
                }
            }
        }
        return null;
    }

    private static void hide(final Window w) throws Exception {
        run(new Runnable() {
            public void run() {
                w.setVisible(false);
            }
        });
    }

    /** Daily bars whose closes swing around a rising line (period 20), so that pivots and cycles exist. */
    static Quote[] swingBars(int count) {
        Quote[] plain = ChartHarness.dailyBars(count);
        Quote[] bars = new Quote[count];
        for (int i = 0; i < count; i++) {
            float close = (float) (100 + 0.5 * i + 10 * Math.sin(2 * Math.PI * i / 20));
            bars[i] = new CsvQuote(day(plain[i]), close - 0.5f, close + 1, close - 1.5f, close, 1000 + 10 * (i % 7));
        }
        return bars;
    }

    private static Calendar day(Quote q) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(q.getYear(), q.getMonth() - 1, q.getDay());
        return c;
    }

    /** Chart properties: tooltip shown, alternate scale (a right-click then opens the settings). */
    private void rightClickOpensSettings() throws Exception {
        run(new Runnable() {
            public void run() {
                java.util.Vector settings = context().buildSettings();
                ((indicators.ParamDescriptor) settings.get(10)).setCurrent(indicators.BooleanValue.of(true));
                indicators.ChoiceValue scale = (indicators.ChoiceValue) ((indicators.ParamDescriptor) settings.get(13)).getActive();
                ((indicators.ParamDescriptor) settings.get(13)).setCurrent(new indicators.ChoiceValue(scale.getLabels(),
                        new java.util.Vector(Arrays.asList(new Integer[] {new Integer(0), new Integer(1)})), 1));
                context().applySettings(settings, false);
            }
        });
    }

    /** Right-clicks a row and closes the settings dialog it opens (with a tab per overlay if the row has some). */
    private static void rightClick(final BaseIndicator row) throws Exception {
        JDialog dialog = openModal(new Runnable() {
            public void run() {
                row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON3_MASK, 300, 10, 1,
                        false, MouseEvent.BUTTON3));
            }
        });
        assertNotNull(row.getClass().getSimpleName() + " settings", dialog);
        hide(dialog);
    }

    // ----- C1 / C2: every mapped id -----

    @Test
    public void everyMappedIdAddsOneRowOrOverlayThatComputesPaintsAndUnticks() throws Exception {
        h = ChartHarness.open("ind-sweep");
        h.load(swingBars(160));
        rightClickOpensSettings();
        rightClick(context().getRow(0));
        for (int id = 0; id <= 73; id++) {
            final int fid = id;
            List before = indicators();
            BaseIndicator added = add(id);
            assertNotNull("id " + id, added);
            boolean overlay = id <= 11 || id >= 32 && id <= 49;
            assertEquals("id " + id, overlay, context().getRow(0).getChildren().contains(added));
            assertFalse("id " + id + " computed nothing", ((Boolean) ChartHarness.field(added, "empty")).booleanValue());
            String err = paintErrors();
            assertEquals("id " + id + " " + added.getClass().getSimpleName(), "", err);
            rightClick(overlay ? context().getRow(0) : added);
            run(new Runnable() {
                public void run() {
                    h.chart.comm.setSelected(fid);
                }
            });
            assertEquals("id " + id, before, indicators());
        }
        assertTrue(h.errors.isEmpty());
        // ids whose type has no class add nothing and report nothing; ids outside the map report an error
        int rows = indicators().size();
        for (int id = 74; id <= 86; id++) {
            add(id);
        }
        add(100);
        assertEquals(rows, indicators().size());
        assertEquals(3, h.errors.size());
    }

    // ----- C1: values, by hand, from closes 100..159 -----

    @Test
    public void overlaysComputeOnThePriceRow() throws Exception {
        h = ChartHarness.open("ind-overlays");
        h.load(ChartHarness.dailyBars(60));
        int rows = context().getRowCount();
        BaseIndicator sma = add(3);
        BaseIndicator bollinger = add(0);
        BaseIndicator keltner = add(6);
        assertEquals(rows, context().getRowCount());
        assertEquals(Arrays.asList(new Object[] {sma, bollinger, keltner}), context().getRow(0).getChildren());
        // SMA 5, 10, 25, 50 of the last closes: 155..159, 150..159, 135..159, 110..159
        assertEquals(157.0, last(output(sma, 0, 0)), 1e-9);
        assertEquals(154.5, last(output(sma, 1, 0)), 1e-9);
        assertEquals(147.0, last(output(sma, 2, 0)), 1e-9);
        assertEquals(134.5, last(output(sma, 3, 0)), 1e-9);
        // Bollinger 20, 2: centre 149.5, population deviation of 20 steps of 1 is sqrt(399 / 12)
        double sigma = Math.sqrt(399.0 / 12);
        assertEquals(149.5 + 2 * sigma, last(output(bollinger, 0, 0)), 1e-9);
        assertEquals(149.5, last(output(bollinger, 0, 1)), 1e-9);
        assertEquals(4 * sigma, last(output(bollinger, 0, 0)) - last(output(bollinger, 0, 2)), 1e-9);
        // Keltner 10, 1.5: SMA 10 of closes 154.5 plus or minus 1.5 times the mean true range (2)
        assertEquals(154.5, last(output(keltner, 0, 0)), 1e-9);
        assertEquals(151.5, last(output(keltner, 0, 1)), 1e-9);
        assertEquals(157.5, last(output(keltner, 0, 2)), 1e-9);
        assertEquals("", paintErrors());
        // the price row and its overlays share one scale
        BaseIndicator price = context().getRow(0);
        assertEquals(price.valueToY(157.0), sma.valueToY(157.0), 1);
        assertEquals(price.valueToY(120.0), sma.valueToY(120.0), 1);
    }

    @Test
    public void ownRowIndicatorsComputeInNewRows() throws Exception {
        h = ChartHarness.open("ind-rows");
        h.load(ChartHarness.dailyBars(60));
        int rows = context().getRowCount();
        BaseIndicator rsi = add(24);
        BaseIndicator momentum = add(19);
        BaseIndicator atr = add(12);
        assertEquals(rows + 3, context().getRowCount());
        assertSame(atr, context().getRow(rows + 2));
        assertTrue(context().getRow(0).getChildren().isEmpty());
        // a steady rise has no losses: RSI 100, and its 14-bar average too
        assertEquals(100.0, last(output(rsi, 0, 0)), 1e-9);
        assertEquals(100.0, last(output(rsi, 0, 1)), 1e-9);
        // momentum 14: 159 - 145
        assertEquals(14.0, last(output(momentum, 0, 0)), 1e-9);
        // true range: max(high, previous close) - min(low, previous close) = 160 - 158
        assertEquals(2.0, last(output(atr, 0, 0)), 1e-9);
        assertEquals("", paintErrors());
    }

    @Test
    public void dualSmoothedAxisValueKeepsTheLineColourBeforeTheSignalStarts() throws Exception {
        h = ChartHarness.open("ind-dual");
        // with the defaults the line starts at bar 29 and the signal at bar 38
        h.load(ChartHarness.dailyBars(35));
        BaseIndicator dual = add(59);
        java.awt.Color signal = new java.awt.Color(1, 2, 3);
        ((java.awt.Color[]) ChartHarness.field(dual, "seriesColors"))[1] = signal;
        BufferedImage img = paint();
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                assertTrue("signal colour at " + x + "," + y, (img.getRGB(x, y) & 0xffffff) != 0x010203);
            }
        }
    }

    @Test
    public void moneyFlowWeighsEachBarByItsOwnFlow() throws Exception {
        h = ChartHarness.open("ind-mfi");
        Quote[] plain = ChartHarness.dailyBars(17);
        Quote[] bars = new Quote[17];
        for (int i = 0; i < 17; i++) {
            // typical price = close; bars 1..14 rise by 1 on volume 100, bar 15 falls to 110 on 1000, bar 16 rises to 112 on 500
            float close = i == 15 ? 110 : i == 16 ? 112 : 100 + i;
            bars[i] = new CsvQuote(day(plain[i]), close, close + 1, close - 1, close, i == 15 ? 1000 : i == 16 ? 500 : 100);
        }
        h.load(Arrays.copyOf(bars, 16));
        BaseIndicator mfi = add(20);
        // period 14, flows of bars 1..15: up 100 * (101 + ... + 114) = 150500, down 110 * 1000
        assertEquals(100 - 100 / (1 + 150500.0 / 110000), last(output(mfi, 0, 0)), 1e-9);
        h.chart.addQuote(bars[16]);
        ChartHarness.flush();
        // bars 2..16: up 150500 - 10100 + 112 * 500 = 196400, down 110000
        assertEquals(100 - 100 / (1 + 196400.0 / 110000), last(output(mfi, 0, 0)), 1e-9);
        // closes rising on every bar: no money flows out, so the index is 100
        h.load(ChartHarness.dailyBars(20));
        assertEquals(100, last(output(mfi, 0, 0)), 1e-9);
    }

    @Test
    public void liveBarsAndRevisionsMatchAFullBuild() throws Exception {
        int n = 80;
        double[] close = new double[n];
        double[] high = new double[n];
        double[] low = new double[n];
        for (int i = 0; i < n; i++) {
            close[i] = 100 + 0.5 * i + 10 * Math.sin(2 * Math.PI * i / 20);
            high[i] = close[i] + 1 + i % 3;
            low[i] = close[i] - 1 - i % 2;
        }
        assertLiveMatchesFull(d -> new indicators.KaufmanAdaptiveCalculator(d, 5, 3, 2, 6), 7, close);
        assertLiveMatchesFull(d -> new indicators.AdaptiveMovingAverage(d, 3), 5, high, low);
        assertLiveMatchesFull(d -> new indicators.AroonOscillator(d, 3, 4), 7, high, low);
        assertLiveMatchesFull(d -> new indicators.VolatilityAdjustedAverage(d, 5, 3), 5, close);
        assertLiveMatchesFull(d -> new indicators.CrossTrendIndicator(d, 5, 15), 15, close);
        assertLiveMatchesFull(d -> new indicators.PercentOscillator(d, 12, 26), 13, close);
        // the settings let the fast period be the longer one
        assertLiveMatchesFull(d -> new indicators.CrossoverSignal(d, 5, 20), 6, close);
        assertLiveMatchesFull(d -> new indicators.DecibelFilter(d, 20), 20, close, high, low);
        assertLiveMatchesFull(d -> new indicators.SineWaveIndicator(d), 60, high, low);
        assertLiveMatchesFull(d -> new indicators.DirectionalIndicator2(d, 3, 3), 11, close);
        // peaks every fifth bar: the newest bar is no pivot, then it confirms the newest peak
        double[] peaks = new double[n];
        for (int i = 0; i < n; i++) {
            peaks[i] = i % 5 == 2 ? 105 + i / 5 : 100;
        }
        assertLiveMatchesFull(d -> new indicators.PivotTrendLines(d, 1, 2, 5, true), 42, peaks);
        assertLiveMatchesFull(d -> new indicators.PivotTrendLines(d, 1, 2, 5, true), 45, peaks);
        // a revision right after a full build starts from the state before the newest bar (a peak at bar 7)
        assertLiveMatchesFull(d -> new indicators.PeakTroughCalculator(d), 9, high, low);
        // flat bars have no range, so the first ratio comes with the first bar that has one
        double[] flat = close.clone();
        Arrays.fill(flat, 0, 8, 100);
        double[] flatHigh = high.clone();
        Arrays.fill(flatHigh, 0, 8, 100);
        double[] flatLow = low.clone();
        Arrays.fill(flatLow, 0, 8, 100);
        assertLiveMatchesFull(d -> new indicators.RatioOscillator(d, 5), 8, flatHigh, flatLow, flat, flat);
        // nor has a flat stretch of 34 bars (the true range's period): its strength is 0, live too
        Arrays.fill(flat, 100);
        assertLiveMatchesFull(d -> new indicators.TrendStrengthCalculator(d), 67, flat, flat, flat);
    }

    @Test
    public void revisingTheNewestBarOfAShortChartKeepsItsIndicators() throws Exception {
        h = ChartHarness.open("ind-short");
        Quote[] bars = ChartHarness.dailyBars(9);
        // the peaks and troughs (id 49) have their first value on the third bar
        h.load(Arrays.copyOf(bars, 2));
        add(49);
        h.chart.addQuote(bars[1]);
        ChartHarness.flush();
        // the envelope of the high and low averages (id 8, period 9) starts on the ninth bar
        h.load(bars);
        BaseIndicator envelope = add(8);
        h.chart.addQuote(bars[8]);
        ChartHarness.flush();
        assertFalse(((Boolean) ChartHarness.field(envelope, "empty")).booleanValue());
        assertTrue(h.errors.isEmpty());
    }

    @Test
    public void averagesAndFitsFollowTheirFormulas() throws Exception {
        double[] line = new double[20];
        double[] parabola = new double[10];
        for (int i = 0; i < 20; i++) {
            line[i] = 100 + i;
        }
        // y = 2 + 3x + 0.5x^2 with x the bars back from the newest, so the fit at x = 0 is 2
        for (int i = 0; i < 10; i++) {
            parabola[i] = 2 + 3 * (9 - i) + 0.5 * (9 - i) * (9 - i);
        }
        // an even period: the Hull average of a straight line is the line
        assertEquals(119, last(new indicators.HullMovingAverage(new Dataset[] {new Dataset(line)}, 4).getData()[0]), 1e-9);
        assertEquals(2, last(new indicators.RegressionForecast(new Dataset[] {new Dataset(parabola)}, 10, 0).getData()[0]), 1e-9);
        // period 4 takes angles 0, 90, 180 and 270; the last window 25, 16, 9, 4 gives sumCos 16 and sumSin 12
        Calculator phase = new indicators.CyclePhase(new Dataset[] {new Dataset(new double[] {1, 4, 9, 16, 25})}, 4);
        assertEquals(90 + Math.toDegrees(Math.atan(12.0 / 16)), last(phase.getData()[0]), 1e-9);
    }

    // ----- C2: other ways to remove -----

    @Test
    public void closeIconAndDialogRemoveButtonRemoveWhatWasAdded() throws Exception {
        h = ChartHarness.open("ind-remove");
        h.load(ChartHarness.dailyBars(60));
        final BaseIndicator rsi = add(24);
        final BaseIndicator sma = add(3);
        BaseIndicator bollinger = add(0);
        paint();
        // the close icon left of a row's title
        mouse(rsi, MouseEvent.MOUSE_RELEASED, 8, 5, MouseEvent.BUTTON1_MASK, 1);
        assertFalse(indicators().contains(rsi));
        // the Remove button of an overlay's settings dialog, opened from its title in the price row's legend
        final BaseIndicator price = context().getRow(0);
        final int y = 13 + 5;
        JDialog dialog = openModal(new Runnable() {
            public void run() {
                price.dispatchEvent(new MouseEvent(price, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1_MASK, 21, y,
                        1, false, MouseEvent.BUTTON1));
            }
        });
        assertSame(ChartHarness.field(sma, "popupWindow"), dialog);
        final javax.swing.JButton remove = button(dialog, indicators.Messages.getProvider().getText(indicators.LabelKeys.REMOVE));
        run(new Runnable() {
            public void run() {
                remove.doClick();
            }
        });
        assertFalse(dialog.isVisible());
        assertEquals(Arrays.asList(new Object[] {bollinger}), price.getChildren());
        assertEquals("", paintErrors());
    }

    private static javax.swing.JButton button(JDialog dialog, String text) {
        List buttons = ChartHarness.components(dialog.getContentPane(), javax.swing.JButton.class);
        for (int i = 0; i < buttons.size(); i++) {
            if (text.equals(((javax.swing.JButton) buttons.get(i)).getText())) {
                return (javax.swing.JButton) buttons.get(i);
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Types a value into a text field of a dialog (if one is given) and clicks the button that has the label key. */
    private static void type(JDialog dialog, final javax.swing.JTextField field, final String text, Long labelKey)
            throws Exception {
        final javax.swing.JButton button = button(dialog, indicators.Messages.getProvider().getText(labelKey));
        run(new Runnable() {
            public void run() {
                if (text != null) {
                    field.setText(text);
                    field.postActionEvent();
                }
                button.doClick();
            }
        });
    }

    // ----- C3: settings dialogs -----

    @Test
    public void settingsDialogOpensFromTheLegendTitleAndItsButtonsApply() throws Exception {
        h = ChartHarness.open("ind-settings");
        h.load(ChartHarness.dailyBars(60));
        final BaseIndicator momentum = add(19);
        paint();
        Runnable title = titleClick(momentum);
        JDialog dialog = openModal(title);
        assertTrue(dialog instanceof indicators.SeriesDialog);
        // period, price field (close), line colour
        javax.swing.JTextField period = (javax.swing.JTextField) ChartHarness.components(dialog.getContentPane(),
                javax.swing.JTextField.class).get(0);
        assertEquals("14", period.getText());
        // momentum 5: 159 - 154
        type(dialog, period, "5", indicators.LabelKeys.OK_BUTTON);
        assertFalse(dialog.isShowing());
        assertEquals(5.0, last(output(momentum, 0, 0)), 1e-9);
        assertSame(dialog, openModal(title));
        // the colour button opens its palette; a release on the palette's right edge takes the last
        // column's colour (its top one, 0xF7A200)
        final indicators.ColorButton2 colour = (indicators.ColorButton2) ChartHarness.components(
                dialog.getContentPane(), indicators.ColorButton2.class).get(0);
        run(new Runnable() {
            public void run() {
                colour.doClick();
            }
        });
        Component palette = colour.getPopup().getComponent(0);
        mouse(palette, MouseEvent.MOUSE_RELEASED, palette.getWidth() - 1, 1, MouseEvent.BUTTON1_MASK, 1);
        assertEquals(new java.awt.Color(0xF7A200), colour.getColor());
        type(dialog, period, null, indicators.LabelKeys.DEFAULTS_BUTTON);
        assertEquals(14.0, last(output(momentum, 0, 0)), 1e-9);
        assertEquals("14", period.getText());
        // a value typed, then Cancel pressed with the mouse (the field loses the focus to it): a later OK
        // keeps the period the chart had
        final javax.swing.JButton cancel = button(dialog, indicators.Messages.getProvider().getText(indicators.LabelKeys.CANCEL_BUTTON));
        run(new Runnable() {
            public void run() {
                period.setText("7");
            }
        });
        mouse(cancel, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1_MASK, 1);
        mouse(cancel, MouseEvent.MOUSE_RELEASED, 5, 5, MouseEvent.BUTTON1_MASK, 1);
        assertFalse(dialog.isShowing());
        openModal(title);
        type(dialog, period, null, indicators.LabelKeys.OK_BUTTON);
        assertEquals(14.0, last(output(momentum, 0, 0)), 1e-9);
        assertEquals("14", period.getText());
        openModal(title);
        type(dialog, period, "7", indicators.LabelKeys.CLOSE);
        assertFalse(dialog.isShowing());
        assertEquals(7.0, last(output(momentum, 0, 0)), 1e-9);
        assertEquals("", paintErrors());
        // the levels row (id 52): period, source, upper level, lower level, colour
        BaseIndicator levels = add(52);
        paint();
        JDialog levelsDialog = openModal(titleClick(levels));
        javax.swing.JTextField lower = (javax.swing.JTextField) ChartHarness.components(levelsDialog.getContentPane(),
                javax.swing.JTextField.class).get(3);
        type(levelsDialog, lower, "-30", indicators.LabelKeys.OK_BUTTON);
        assertEquals(-30.0, (Double) ChartHarness.field(levels, "lowerLevel"), 1e-9);
        assertEquals(100.0, (Double) ChartHarness.field(levels, "upperLevel"), 1e-9);
        // the volume row's (id 27) bar style list: a repaint of its right half paints there what a
        // whole repaint does
        BaseIndicator volume = add(27);
        paint();
        JDialog volumeDialog = openModal(titleClick(volume));
        javax.swing.JComboBox colours = null;
        for (Object c : ChartHarness.components(volumeDialog.getContentPane(), javax.swing.JComboBox.class)) {
            if (((javax.swing.JComboBox) c).getRenderer() instanceof indicators.ColorListCellRenderer) {
                colours = (javax.swing.JComboBox) c;
            }
        }
        final javax.swing.JComboBox list = colours;
        final BufferedImage whole = new BufferedImage(list.getWidth(), list.getHeight(), BufferedImage.TYPE_INT_RGB);
        final BufferedImage half = new BufferedImage(list.getWidth(), list.getHeight(), BufferedImage.TYPE_INT_RGB);
        final Rectangle right = new Rectangle(list.getWidth() / 2, 0, list.getWidth() - list.getWidth() / 2, list.getHeight());
        run(new Runnable() {
            public void run() {
                list.paint(whole.createGraphics());
                Graphics2D g = half.createGraphics();
                g.clip(right);
                list.paint(g);
            }
        });
        assertEquals(0, ChartHarness.differing(whole, half, right));
        hide(volumeDialog);
    }

    @Test
    public void rightClickOnARowWithOverlaysOpensATabPerIndicator() throws Exception {
        h = ChartHarness.open("ind-tabs");
        h.load(ChartHarness.dailyBars(60));
        add(3);
        add(6);
        rightClickOpensSettings();
        paint();
        final BaseIndicator price = context().getRow(0);
        JDialog dialog = openModal(new Runnable() {
            public void run() {
                price.dispatchEvent(new MouseEvent(price, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON3_MASK, 300,
                        200, 1, false, MouseEvent.BUTTON3));
            }
        });
        assertTrue(String.valueOf(dialog), dialog instanceof indicators.TabbedDialog);
        assertEquals(3, ((indicators.TabbedDialog) dialog).getTabs().getTabCount());
        // its close box, then the tooltip off again: an overlay's legend title opens its own dialog, filled
        final JDialog tabbed = dialog;
        run(new Runnable() {
            public void run() {
                tabbed.dispatchEvent(new java.awt.event.WindowEvent(tabbed, java.awt.event.WindowEvent.WINDOW_CLOSING));
                java.util.Vector settings = context().buildSettings();
                ((indicators.ParamDescriptor) settings.get(10)).setCurrent(indicators.BooleanValue.of(false));
                context().applySettings(settings, false);
            }
        });
        paint();
        dialog = openModal(new Runnable() {
            public void run() {
                price.dispatchEvent(new MouseEvent(price, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1_MASK, 21, 18,
                        1, false, MouseEvent.BUTTON1));
            }
        });
        assertSame(ChartHarness.field(price.getChildren().get(0), "popupWindow"), dialog);
        assertTrue(button(dialog, indicators.Messages.getProvider().getText(indicators.LabelKeys.OK_BUTTON)).isShowing());
        hide(dialog);
    }

    // ----- C4 / C5: studies -----

    private void study(final int id) throws Exception {
        run(new Runnable() {
            public void run() {
                h.chart.OnAddStudy(id);
            }
        });
    }

    private List rowClasses() {
        List names = new ArrayList();
        for (int i = 0; i < context().getRowCount(); i++) {
            names.add(context().getRow(i).getClass().getSimpleName());
        }
        return names;
    }

    @Test
    public void studiesReplaceTheRowsWithTheirPreset() throws Exception {
        h = ChartHarness.open("ind-studies");
        h.load(ChartHarness.dailyBars(60));
        add(3);
        add(24);
        study(150);
        assertEquals(Arrays.asList(new String[] {"BaseIndicator2", "StochasticIndicator2", "VolumeIndicator"}), rowClasses());
        assertTrue(context().getRow(0).getChildren().isEmpty());
        // slow stochastic 5, 3: close 159 between the lowest low 154 and the highest high 160 of 5 bars
        assertEquals(500.0 / 6, last(output(context().getRow(1), 0, 0)), 1e-9);
        study(152);
        assertEquals(Arrays.asList(new String[] {"BaseIndicator2", "PriceVolumeIndicator", "VolumeMaIndicator"}), rowClasses());
        // on-balance volume adds each rising bar's volume: 1000 + 1001 + ... + 1059
        assertEquals(60 * 1000 + 59 * 60 / 2, last(output(context().getRow(1), 0, 0)), 1e-9);
        // volume averages 7 and 14: of 1053..1059 and 1046..1059
        assertEquals(1056.0, last(output(context().getRow(2), 0, 0)), 1e-9);
        assertEquals(1052.5, last(output(context().getRow(2), 1, 0)), 1e-9);
        assertEquals("", paintErrors());
        assertTrue(h.errors.isEmpty());
    }

    @Test
    public void mainSeriesStudiesReplaceThePriceRowAndKeepItsOverlays() throws Exception {
        h = ChartHarness.open("ind-main-studies");
        // the swing points (102) mark nothing under forty bars
        h.load(ChartHarness.dailyBars(30));
        study(102);
        assertEquals("", paintErrors());
        h.load(ChartHarness.dailyBars(60));
        BaseIndicator sma = add(3);
        study(100);
        BaseIndicator main = context().getRow(0);
        assertEquals("BollingerIndicator", main.getClass().getSimpleName());
        assertEquals(Arrays.asList(new Object[] {sma}), main.getChildren());
        // momentum 5 of the closes (5) averaged over 10 bars; an unchanged average counts as not rising (2)
        assertEquals(5.0, last(output(main, 0, 0)), 1e-9);
        assertEquals(2.0, last(output(main, 0, 1)), 1e-9);
        assertEquals("", paintErrors());
        study(101);
        main = context().getRow(0);
        assertEquals("HistogramIndicator", main.getClass().getSimpleName());
        // averages 9 and 18 of the closes: 155 and 150.5; the fast one above the slow one (signal 1)
        assertEquals(4.5, last(output(main, 0, 0)), 1e-9);
        assertEquals(155.0, last(output(main, 0, 1)), 1e-9);
        assertEquals(150.5, last(output(main, 0, 2)), 1e-9);
        assertEquals(1.0, last(output(main, 0, 3)), 1e-9);
        assertEquals("", paintErrors());
        study(102);
        main = context().getRow(0);
        assertEquals("SwingPointIndicator", main.getClass().getSimpleName());
        assertEquals(Arrays.asList(new Object[] {sma}), main.getChildren());
        assertEquals("", paintErrors());
        // 103 names a main row (type 18) that has no class: the row stays
        study(103);
        assertSame(main, context().getRow(0));
        assertTrue(h.errors.isEmpty());
    }

    @Test
    public void tdLinesJudgeABreakAgainstTheLinesOwnSlope() throws Exception {
        h = ChartHarness.open("ind-td-lines");
        // lows fall to 110 on bar 19 and 100 on bar 20, rise to 130 on bar 29 and stand at 105 on
        // bar 30: an up line from (20, 100) through (30, 105), 0.5 a bar. Bar 33 breaks it (low 100
        // under 106.5); as 2 x 112.5 (close 32) - 120 (high 32) = 105 is not above the line one bar
        // back, 106.5 - 0.5, that rule leaves the break unflagged and the line takes style 1.
        double[] lows = new double[40];
        double[] highs = new double[40];
        double[] closes = new double[40];
        for (int i = 0; i < 40; i++) {
            lows[i] = i < 20 ? 129 - i : i < 30 ? 100 + (i - 20) * 10 / 3.0 : 133 - i;
        }
        lows[30] = 105;
        lows[31] = 108;
        lows[32] = 110;
        lows[33] = 100;
        for (int i = 0; i < 40; i++) {
            highs[i] = lows[i] + 10;
            closes[i] = lows[i] + 5;
        }
        highs[32] = 120;
        closes[32] = 112.5;
        highs[33] = 111;
        closes[33] = 101;
        Quote[] plain = ChartHarness.dailyBars(40);
        Quote[] bars = new Quote[40];
        for (int i = 0; i < 40; i++) {
            float open = i == 33 ? 110 : (float) closes[i];
            bars[i] = new CsvQuote(day(plain[i]), open, (float) highs[i], (float) lows[i], (float) closes[i], 1000);
        }
        h.load(bars);
        run(new Runnable() {
            public void run() {
                h.chart.OnCommand(41);
            }
        });
        List lines = (List) ChartHarness.field(context().getRow(0), "upSegments");
        assertEquals(1, lines.size());
        assertEquals(20.0, ChartHarness.field(lines.get(0), "x1"));
        assertEquals(1, ChartHarness.field(lines.get(0), "style"));
    }

    // ----- C6: panes -----

    @Test
    public void dividerDragResizesRowsAndDoubleClickMaximisesAndRestores() throws Exception {
        h = ChartHarness.open("ind-panes");
        h.load(ChartHarness.dailyBars(60));
        BaseIndicator rsi = add(24);
        paint();
        BaseIndicator price = context().getRow(0);
        indicators.SplitPane rows = (indicators.SplitPane) ChartHarness.field(context(), "rowPanel");
        int priceHeight = price.getHeight();
        int rsiHeight = rsi.getHeight();
        // drag the divider below the price row 100 pixels up
        int y = rows.getSizes()[0] + 1;
        mouse(rows, MouseEvent.MOUSE_PRESSED, 400, y, MouseEvent.BUTTON1_MASK, 1);
        mouse(rows, MouseEvent.MOUSE_DRAGGED, 400, y - 100, MouseEvent.BUTTON1_MASK, 1);
        mouse(rows, MouseEvent.MOUSE_RELEASED, 400, y - 100, MouseEvent.BUTTON1_MASK, 1);
        paint();
        assertEquals(priceHeight - 100, price.getHeight(), 1);
        assertEquals(rsiHeight + 100, rsi.getHeight(), 1);
        int dragged = rsi.getHeight();
        // a double-click in a row maximises it, a second one restores the rows
        mouse(rsi, MouseEvent.MOUSE_CLICKED, 300, 50, MouseEvent.BUTTON1_MASK, 2);
        paint();
        assertEquals(0, price.getHeight());
        assertEquals(rows.getHeight(), rsi.getHeight());
        mouse(rsi, MouseEvent.MOUSE_CLICKED, 300, 50, MouseEvent.BUTTON1_MASK, 2);
        paint();
        assertEquals(dragged, rsi.getHeight());
        assertEquals(priceHeight - 100, price.getHeight(), 1);
    }

    // ----- E1: crosshair tooltip -----

    @Test
    public void crosshairTooltipShowsTheBarAndTheOverlayValues() throws Exception {
        h = ChartHarness.open("ind-tooltip");
        h.load(ChartHarness.dailyBars(60));
        add(3);
        run(new Runnable() {
            public void run() {
                h.chart.OnCommand(4);
            }
        });
        paint();
        BaseIndicator price = context().getRow(0);
        Component popup = (Component) ChartHarness.field(context(), "popup");
        mouse(price, MouseEvent.MOUSE_MOVED, price.getPixelX(57), 200, 0, 0);
        assertTrue(popup.isVisible());
        List lines = (List) ChartHarness.field(popup, "lines");
        // bar 57: open 156.5, high 158, low 156, close 157, volume 1057
        assertEquals(Arrays.asList(new String[] {"156.50", "158.00", "156.00", "157.00", "1057"}),
                Arrays.asList(((indicators.PlotPoint) lines.get(0)).getValues()).subList(2, 7));
        assertEquals(1, lines.size());
        // with the tooltip switched on in the chart properties, the overlays' values follow: SMA 5, 10, 25, 50
        run(new Runnable() {
            public void run() {
                java.util.Vector settings = context().buildSettings();
                ((indicators.ParamDescriptor) settings.get(10)).setCurrent(indicators.BooleanValue.of(true));
                context().applySettings(settings, false);
            }
        });
        mouse(price, MouseEvent.MOUSE_MOVED, price.getPixelX(57), 201, 0, 0);
        lines = (List) ChartHarness.field(popup, "lines");
        assertEquals(Arrays.asList(new String[] {"155.00", "152.50", "145.00", "132.50"}),
                Arrays.asList(((indicators.PlotPoint) lines.get(1)).getValues()));
        // the Hull average 21 (id 34) has its first value on bar 25
        add(34);
        mouse(price, MouseEvent.MOUSE_MOVED, price.getPixelX(24), 202, 0, 0);
        lines = (List) ChartHarness.field(popup, "lines");
        assertEquals("", ((indicators.PlotPoint) lines.get(2)).getValues()[0]);
        // the calendar forecast (id 11) has no value before its first period ends
        h.load(ChartHarness.dailyBars(3));
        add(11);
        mouse(price, MouseEvent.MOUSE_MOVED, price.getPixelX(1), 203, 0, 0);
        assertTrue(popup.isVisible());
        // prices above 500000 show in millions (the unit is hidden), still to the 0.01 tick, as far
        // as six places go: an open of 1234567.25 is 1.234567
        Quote[] large = ChartHarness.dailyBars(3);
        for (int i = 0; i < large.length; i++) {
            large[i] = new CsvQuote(day(large[i]), 1234567.25f, 1234568f, 1234567f, 1234567.5f, 1000);
        }
        h.load(large);
        mouse(price, MouseEvent.MOUSE_MOVED, price.getPixelX(1), 204, 0, 0);
        lines = (List) ChartHarness.field(popup, "lines");
        assertEquals("1.234567", ((indicators.PlotPoint) lines.get(0)).getValues()[2]);
    }

    @Test
    public void rowLegendLeavesOutValuesBeforeTheirFirstBar() throws Exception {
        h = ChartHarness.open("ind-legend");
        h.load(ChartHarness.dailyBars(60));
        // the averages (id 4) start on bar periods[0]-1, the channel (id 5) and the slow stochastic
        // (study 150) on bar period-1; before that the legend shows no value, so it is narrower
        study(150);
        final BaseIndicator stochastic = context().getRow(1);
        final BaseIndicator averages = add(4);
        final BaseIndicator channel = add(5);
        paint();
        BaseIndicator price = context().getRow(0);
        mouse(price, MouseEvent.MOUSE_MOVED, price.getPixelX(57), 200, 0, 0);
        int first = ((int[]) ChartHarness.field(averages, "periods"))[0] - 1;
        assertTrue(legendWidth(averages, 0) < legendWidth(averages, first));
        first = ((Integer) ChartHarness.field(channel, "period")).intValue() - 1;
        assertTrue(legendWidth(channel, 0) < legendWidth(channel, first));
        first = ((Integer) ChartHarness.field(stochastic, "period")).intValue() - 1;
        assertTrue(legendWidth(stochastic, 0) < legendWidth(stochastic, first));
    }

    /** How far the row's legend reaches when it is drawn for the bar. */
    private static int legendWidth(final BaseIndicator row, final int bar) throws Exception {
        final int[] width = new int[1];
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                try {
                    java.lang.reflect.Method m = row.getClass().getDeclaredMethod("measureRow", Graphics2D.class,
                            int.class, int.class, int.class);
                    m.setAccessible(true);
                    Graphics2D g = new BufferedImage(1000, 50, BufferedImage.TYPE_INT_RGB).createGraphics();
                    width[0] = ((int[]) m.invoke(row, g, bar, 0, 20))[0];
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return width[0];
    }

    // ----- E3: dividend details -----

    /** A daily bar that carries dividend details (test-only ExtendedQuote); -1 is no dividend. */
    static class DividendQuote extends CsvQuote implements com.ixrilio.bean.data.ExtendedQuote {
        private final double dividend;

        DividendQuote(Quote q, double dividend) {
            super(day(q), q.getOpen(), q.getHigh(), q.getLow(), q.getClose(), q.getVolume());
            this.dividend = dividend;
        }

        public String getDividendType() {
            return "cash";
        }

        public String getDividendCurrency() {
            return "EUR";
        }

        public double getDividendValue() {
            return dividend;
        }

        public double getDividendYield() {
            return dividend < 0 ? -1 : 0.5;
        }

        public java.util.Date getDividendDeclaredDate() {
            return null;
        }

        public java.util.Date getDividendExpireDate() {
            return dividend < 0 ? null : day(this).getTime();
        }

        public java.util.Date getDividendPaymentDate() {
            return null;
        }

        public java.util.Date getDividendRecordDate() {
            return null;
        }

        public float getTarget() {
            return 0;
        }

        public float getStop() {
            return 0;
        }

        public int getColor() {
            return 0;
        }
    }

    @Test
    public void dividendMarkerShowsItsValueAndOpensTheDetailsOnAClick() throws Exception {
        h = ChartHarness.open("ind-dividends");
        Quote[] plain = ChartHarness.dailyBars(40);
        Quote[] bars = new Quote[plain.length];
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new DividendQuote(plain[i], i == 30 ? 0.75 : -1);
        }
        h.load(bars);
        BaseIndicator dividends = add(32);
        assertTrue(context().getRow(0).getChildren().contains(dividends));
        assertEquals("", paintErrors());
        assertEquals(Arrays.asList(new String[] {"0.75000"}), Arrays.asList(dividends.getRowAt(30).getValues()));
        assertEquals(Arrays.asList(new String[] {""}), Arrays.asList(dividends.getRowAt(29).getValues()));
        // the marker is drawn over bar 30; a click on it opens the details (their template is hidden: no text)
        final Rectangle marker = ((java.awt.Polygon) ChartHarness.field(((List) ChartHarness.field(dividends,
                "dividends")).get(30), "shape")).getBounds();
        final BaseIndicator price = context().getRow(0);
        assertEquals(price.getPixelX(30), marker.getCenterX(), 1);
        JDialog details = openModal(new Runnable() {
            public void run() {
                price.dispatchEvent(new MouseEvent(price, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_MASK,
                        (int) marker.getCenterX(), (int) marker.getCenterY(), 1, false, MouseEvent.BUTTON1));
            }
        });
        assertTrue(String.valueOf(details), details instanceof indicators.ReportDialog);
        assertEquals("", ((javax.swing.JEditorPane) ChartHarness.components(details.getContentPane(),
                javax.swing.JEditorPane.class).get(0)).getText());
        hide(details);
    }

    // ----- C7: custom indicator -----

    @Test
    public void customIndicatorRunsUpToTheClassLoadAndIsRefusedThere() throws Exception {
        java.io.File base = new java.io.File(System.getProperty("java.io.tmpdir"), "ind-custom-" + System.nanoTime());
        java.io.File file = new java.io.File(new java.io.File(base, "indicators"), "Level.txt");
        file.getParentFile().mkdirs();
        java.io.FileWriter out = new java.io.FileWriter(file);
        out.write("public class Level extends blue.chart.custom.indicator.data.CustomCalculator {\n"
                + "  public Level() { super(new int[] {0}); }\n"
                + "  protected void compute(boolean newBar) { values[0].plot(0, 1.0, 0, 0); }\n"
                + "  protected void resetMemory(int startBar) { }\n"
                + "}\n");
        out.close();
        String oldFolder = System.getProperty("customobjects.dir");
        System.setProperty("customobjects.dir", base.getPath());
        try {
            h = ChartHarness.open("ind-custom");
            h.load(ChartHarness.dailyBars(60));
            final com.ixrilio.interpreter.iomanager.source.CustomIndicator custom =
                    (com.ixrilio.interpreter.iomanager.source.CustomIndicator) com.ixrilio.interpreter.iomanager
                            .CustomObjectsManager.getInstance().toCustomObject(file.getPath());
            assertEquals("Level", custom.getName());
            List before = indicators();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            PrintStream old = System.err;
            System.setErr(new PrintStream(err, true));
            Object message;
            try {
                // the toolbar's indicator menu item (its tags are stripped): as a row
                JDialog error = openModal(new Runnable() {
                    public void run() {
                        h.chart.comm.removeIndicator(custom);
                    }
                });
                message = ((javax.swing.JOptionPane) ChartHarness.components(error.getContentPane(),
                        javax.swing.JOptionPane.class).get(0)).getMessage();
                hide(error);
            } finally {
                System.setErr(old);
            }
            // the source went through the engine to janino, whose class load fails on the hidden class name;
            // the error names the indicator
            assertTrue(err.toString(), err.toString().startsWith("java.lang.ClassNotFoundException"));
            assertTrue(String.valueOf(message), String.valueOf(message).endsWith("Level"));
            assertEquals(before, indicators());
            assertEquals("", paintErrors());
        } finally {
            file.delete();
            file.getParentFile().delete();
            base.delete();
            if (oldFolder == null) {
                System.clearProperty("customobjects.dir");
            } else {
                System.setProperty("customobjects.dir", oldFolder);
            }
        }
    }
}
