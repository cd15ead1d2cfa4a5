package com.ixrilio.atc.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import com.ixrilio.bean.data.Quote;
import com.ixrilio.example.CsvQuote;

import blue.chart.calculator.data.Dataset;
import blue.chart.strategy.data.Order;
import indicators.AboutDialog;
import indicators.ChartContext;
import indicators.ChartPanel;
import indicators.ControlListener;
import indicators.LabelKey;
import indicators.LabelKeys;
import indicators.MainWindow;
import indicators.Messages;
import indicators.OptimizerPanel;
import indicators.OrderDialog;
import indicators.OrderOverlay;
import indicators.OrderPair;
import indicators.Page;
import indicators.ParamDescriptor;
import indicators.ParameterRowPanel;
import indicators.PriceOverlay;
import indicators.SeriesKind;
import indicators.SeriesStrategy;
import indicators.SignalIndicator;
import indicators.SweepRunner;
import indicators.TradeStatistics;

/**
 * The strategy window (OnCommand 42): picking a strategy, its parameters, running it on the chart,
 * the report, the equity curve, the optimiser, the custom signal and the about box.
 *
 * The runs use the moving-average cross of kind 104 (StopRule) with close prices and EMA periods
 * fast 1, medium 3, slow 7 (smoothing 1, 1/2 and 1/4), on bars whose open is the close before.
 * The rule reads the closes up to the bar before and fills at the bar's open: long when fast
 * crosses above medium while medium is above slow, short on the mirror cross, and a long (short)
 * is closed when fast falls below (rises above) medium. Worked out by hand (averages as of each
 * bar's close; fast is the close):
 *
 *   bar     0-4   5      6      7       8        9       10     11     12     13      14      15
 *   close   100   110    120    120     116      100     90     90     90     94      84      89
 *   medium  100   105    112.5  116.25  116.125  108.06  99.03  94.52  92.26  93.129  88.564  88.782
 *   slow    100   102.5  106.9  110.16  111.62   108.71  104.0  100.5  97.89  96.92   93.69   92.52
 *
 * - bar 5 closes at 110: fast 110 > medium 105 > slow 102.5 -> buy at bar 6's open, 110;
 * - bar 8 closes at 116 < medium 116.125 -> sell at bar 9's open, 116: +6;
 * - bar 13 closes at 94 >= medium 93.129, bar 14 at 84 < medium 88.564 < slow 93.69 -> short at
 *   bar 15's open, 84;
 * - bar 15 closes at 89 > medium 88.782 -> cover at bar 16's open, 89: -5.
 */
public class StrategyWindowTest {

    private static final float[] CLOSES = {100, 100, 100, 100, 100, 110, 120, 120, 116, 100, 90, 90, 90, 94, 84, 89, 89};

    private static final int MA_CROSS = 3; // selector index of kind 104

    private ChartHarness h;
    private MainWindow window;

    @After
    public void tearDown() throws Exception {
        if (window != null) {
            ChartHarness.onEdt(new Runnable() {
                public void run() {
                    window.setVisible(false);
                }
            });
        }
        if (h != null) {
            h.close();
        }
    }

    /** Bars on weekdays from 2025-01-02, each opening at the close before. */
    private static Quote[] bars(float[] closes) {
        List out = new ArrayList();
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.clear();
        c.set(2025, Calendar.JANUARY, 2);
        float open = closes[0];
        while (out.size() < closes.length) {
            int dow = c.get(Calendar.DAY_OF_WEEK);
            if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY) {
                float close = closes[out.size()];
                out.add(new CsvQuote((Calendar) c.clone(), open, Math.max(open, close) + 1, Math.min(open, close) - 1,
                        close, 1000));
                open = close;
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return (Quote[]) out.toArray(new Quote[out.size()]);
    }

    private void openWindow(String source) throws Exception {
        if (h == null) {
            h = ChartHarness.open(source);
            h.load(bars(CLOSES));
        }
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                h.chart.OnCommand(42);
            }
        });
        ChartHarness.flush();
        window = (MainWindow) ChartHarness.field(h.chart.comm, "chartPanel");
    }

    private Page page(int kind) {
        return h.chart.chart.getSettings().findPage(kind);
    }

    private ParamDescriptor item(int kind, int id) {
        return page(kind).getItem(new Integer(id));
    }

    private Object get(String name) throws Exception {
        return ChartHarness.field(window, name);
    }

    /** The window's text field that edits a page item. */
    private JTextField fieldFor(ParamDescriptor item) throws Exception {
        List fields = ChartHarness.components(window.getContentPane(), JTextField.class);
        for (int i = 0; i < fields.size(); i++) {
            ActionListener[] listeners = ((JTextField) fields.get(i)).getActionListeners();
            for (int j = 0; j < listeners.length; j++) {
                if (listeners[j] instanceof ControlListener && ChartHarness.field(listeners[j], "model") == item) {
                    return (JTextField) fields.get(i);
                }
            }
        }
        return null;
    }

    private static void type(final JTextField field, final String text, final boolean enter) throws Exception {
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                field.setText(text);
                if (enter) {
                    field.postActionEvent();
                }
            }
        });
    }

    /** Clicks one of the window's buttons, named by the field that holds it. */
    private void click(String button) throws Exception {
        final JButton b = (JButton) get(button);
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    private void showTab(final int index) throws Exception {
        final javax.swing.JTabbedPane tabs = (javax.swing.JTabbedPane) get("tabs");
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                tabs.setSelectedIndex(index);
            }
        });
    }

    private void pick(final int index) throws Exception {
        final JComboBox selector = (JComboBox) get("selector");
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                selector.setSelectedIndex(index);
            }
        });
    }

    /** Clicks Run/Stop and waits for the run's thread to hand the button back. */
    private void clickRunStop() throws Exception {
        click("actionButton");
        waitForRun();
    }

    private void waitForRun() throws Exception {
        JButton action = (JButton) get("actionButton");
        for (int i = 0; i < 200 && !action.isEnabled(); i++) {
            Thread.sleep(50);
        }
        ChartHarness.flush();
    }

    /**
     * Runs the moving-average cross (its OK and Cancel work while it runs), sets it to close, 1, 3, 7
     * in the Inputs tab, OK, reopens, stops and runs it again.
     */
    private OrderOverlay runMovingAverageCross(String source) throws Exception {
        openWindow(source);
        pick(MA_CROSS);
        clickRunStop();
        type(fieldFor(item(104, 14)), "1", true);
        type(fieldFor(item(104, 15)), "3", true);
        type(fieldFor(item(104, 16)), "7", true);
        click("stopButton"); // OK
        openWindow(source);
        clickRunStop();
        clickRunStop();
        return ((SeriesStrategy) h.chart.chart.getEntry()).getOutput();
    }

    /** Hands the strategy page's items to the running strategy, as its window does on a change. */
    private void applyStrategyPage() throws Exception {
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                ((SeriesStrategy) h.chart.chart.getEntry()).setInputs(page(104));
            }
        });
    }

    /** The host adds two more daily bars, both closing at 80, after the run's bars. */
    private void addTwoBarsAt80() throws Exception {
        addBars(new float[] {80, 80}, 0, 1);
    }

    /** The host adds bars with these closes after the run's bars, in this order; a bar added again is revised. */
    private void addBars(float[] after, int... order) throws Exception {
        float[] closes = java.util.Arrays.copyOf(CLOSES, CLOSES.length + after.length);
        System.arraycopy(after, 0, closes, CLOSES.length, after.length);
        final Quote[] more = bars(closes);
        for (int i : order) {
            final Quote quote = more[CLOSES.length + i];
            ChartHarness.onEdt(new Runnable() {
                public void run() {
                    h.chart.addQuote(quote);
                }
            });
            ChartHarness.flush();
        }
    }

    /** Waits for a save dialog that a background action opens and approves it with the file. */
    private static void approve(Object owner, String chooserField, final File file) throws Exception {
        JFileChooser chooser = null;
        for (int i = 0; i < 200 && (chooser == null || !chooser.isShowing()); i++) {
            Thread.sleep(50);
            chooser = (JFileChooser) ChartHarness.field(owner, chooserField);
        }
        final JFileChooser shown = chooser;
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                shown.setSelectedFile(file);
                shown.approveSelection();
            }
        });
        for (int i = 0; i < 200 && !file.exists(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void assertTrade(OrderPair trade, int type, int entryBar, double entry, int exitBar, double exit) {
        assertEquals(type, trade.getFirst().getType());
        assertEquals(entryBar, trade.getFirst().getBar());
        assertEquals(entry, trade.getFirst().getPrice(), 1e-9);
        assertEquals(1, trade.getFirst().getQuantity());
        assertEquals(exitBar, trade.getSecond().getBar());
        assertEquals(exit, trade.getSecond().getPrice(), 1e-9);
    }

    /** Adds day i of 2025 (UTC), opening 1 above the close and spanning 2 either side of it. */
    private static void addDay(indicators.MarketStatusImpl market, int i, double close) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.clear();
        day.set(2025, 0, 1 + i);
        market.addQuote(new indicators.Candle(new CsvQuote(day, (float) close + 1, (float) close + 2,
                (float) close - 2, (float) close, 1000), TimeZone.getTimeZone("UTC"), true));
    }

    @Test
    public void rulesWaitForTheBarsTheyRead() throws Exception {
        // break-even with range length 1 reads four bars back; its first bars fall
        indicators.BreakEvenRule breakEven = new indicators.BreakEvenRule();
        Vector parameters = breakEven.getParameters();
        ((ParamDescriptor) parameters.get(0)).setCurrent(new indicators.IntRange(1, 1, Integer.MAX_VALUE));
        breakEven.setParameters(parameters);
        // the profit target's first order waits for its breakout levels, seeded on the first bar it reads
        indicators.ProfitTargetRule profitTarget = new indicators.ProfitTargetRule();
        indicators.MarketStatusImpl market = new indicators.MarketStatusImpl();
        breakEven.reset();
        profitTarget.reset();
        for (int i = 0; i < 40; i++) {
            double close = i < 4 ? 100 - i : 100 + 0.5 * i + 10 * Math.sin(Math.PI * i / 10);
            addDay(market, i, close);
            if (market.getSize() > 1) {
                breakEven.update(market);
                profitTarget.update(market);
                if (market.getSize() == 13) {
                    assertNull(profitTarget.getOrders());
                }
            }
        }
    }

    @Test
    public void exitOrdersFillOnTheirSideOfThePriceAndEndTheOpenProfit() throws Exception {
        // an exit long at a limit sells at the limit or higher, an exit short at a stop buys at the stop or higher
        Order exitLong = new Order(Order.EXIT_LONG);
        exitLong.setExecutionMethod(Order.PRICE_LIMIT);
        exitLong.setPrice(100);
        assertFalse(exitLong.execute(99, new java.util.Date(), 1));
        assertTrue(exitLong.execute(101, new java.util.Date(), 1));
        Order exitShort = new Order(Order.EXIT_SHORT);
        exitShort.setExecutionMethod(Order.PRICE_STOP);
        exitShort.setPrice(100);
        assertFalse(exitShort.execute(99, new java.util.Date(), 1));

        // one bought at 10 stands 20 % up at the close of 12; sold at 13 on the live bar, 30 % are realised
        Order buy = new Order(Order.BUY);
        buy.setPrice(10);
        buy.setQuantity(1);
        Order exit = new Order(Order.EXIT_LONG);
        exit.setPrice(13);
        indicators.EquityTracker equity = new indicators.EquityTracker();
        equity.setup(new List[] {java.util.Arrays.asList(buy), null}, new Dataset(new double[] {10, 12}));
        assertEquals(20, equity.getActiveDataset().get(1), 1e-9);
        equity.updateLast(java.util.Arrays.asList(exit), 13);
        assertEquals(30, equity.getActiveDataset().get(1), 1e-9);
    }

    @Test
    public void entryRuleReadsTheBandPeriodItWasSetTo() throws Exception {
        indicators.EntryRule set = new indicators.EntryRule();
        Vector parameters = set.getParameters();
        ((ParamDescriptor) parameters.get(4)).setCurrent(new indicators.IntRange(3, 1, 1000));
        set.setParameters(parameters);
        indicators.EntryRule built = new indicators.EntryRule(0.5, 0.5, 1, 1, 3);
        indicators.MarketStatusImpl market = new indicators.MarketStatusImpl();
        set.reset();
        built.reset();
        String ordersSet = "", ordersBuilt = "";
        for (int i = 0; i < 40; i++) {
            double close = 100 + 10 * Math.sin(Math.PI * i / 6);
            addDay(market, i, close);
            set.update(market);
            built.update(market);
            set.onBar(market);
            built.onBar(market);
            ordersSet += describe(set.getOrders());
            ordersBuilt += describe(built.getOrders());
        }
        assertTrue(ordersBuilt, ordersBuilt.length() > 0);
        assertEquals(ordersBuilt, ordersSet);
    }

    private static String describe(List orders) {
        String text = "";
        for (int i = 0; orders != null && i < orders.size(); i++) {
            Order order = (Order) orders.get(i);
            text += order.getType() + "@" + order.getPrice() + " ";
        }
        return text + "| ";
    }

    @Test
    public void windowListsTheStrategiesAndShowsThePickedOnesParameters() throws Exception {
        openWindow("strategy-window-pick");
        assertTrue(window.isVisible());
        JComboBox selector = (JComboBox) get("selector");
        int[] kinds = {101, 102, 103, 104, 106, 105, 107, 108, 109, 110, 111, 112, 113, 115, 114};
        assertEquals(15, selector.getItemCount());
        List entries = (List) get("entries");
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(page(kinds[i]).getTitle(), selector.getItemAt(i).toString());
            assertEquals(kinds[i], ((SeriesStrategy) entries.get(i)).getId());
        }

        // the Parameters tab holds items 0-9 of the picked page, the Inputs tab its flags and
        // its own parameters (items 13 on)
        pick(MA_CROSS);
        assertTrue(fieldFor(item(104, 0)).isShowing());
        assertFalse(fieldFor(item(113, 0)).isShowing());
        showTab(1);
        assertTrue(fieldFor(item(104, 14)).isShowing());
        pick(12);
        assertTrue(fieldFor(item(113, 13)).isShowing());
        assertFalse(fieldFor(item(104, 14)).isShowing());

        // the custom signal's bar count: Fixed leaves the focus on the button the user pressed
        pick(14);
        indicators.IntSettingPanel bars = (indicators.IntSettingPanel) get("chartView");
        final List radios = ChartHarness.components(bars, javax.swing.JRadioButton.class);
        final JTextField count = (JTextField) ChartHarness.components(bars, JTextField.class).get(0);
        click((javax.swing.AbstractButton) radios.get(1));
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                ((javax.swing.JRadioButton) radios.get(0)).requestFocusInWindow();
            }
        });
        click((javax.swing.AbstractButton) radios.get(0));
        java.awt.KeyboardFocusManager focus = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager();
        for (int i = 0; i < 40 && focus.getFocusOwner() != radios.get(0); i++) {
            Thread.sleep(50);
        }
        ChartHarness.flush();
        assertFalse(count.isEnabled());
        assertSame(radios.get(0), focus.getFocusOwner());
    }

    @Test
    public void okKeepsTheParametersCancelDropsThemResetRestoresTheDefaults() throws Exception {
        runMovingAverageCross("strategy-window-params");
        JTextField fast = fieldFor(item(104, 14));
        type(fast, "3", true);
        click("pauseButton"); // Cancel
        assertFalse(window.isVisible());
        assertEquals("1", item(104, 14).toText());
        assertEquals("1", fast.getText());

        openWindow("strategy-window-params");
        type(fast, "3", true);
        click("stepButton"); // OK
        assertFalse(window.isVisible());
        openWindow("strategy-window-params");
        clickRunStop();
        clickRunStop(); // fast 3 runs with medium 3: they never cross
        assertTrue(((SeriesStrategy) h.chart.chart.getEntry()).getOutput().getSeries().getPendingOrders().isEmpty());

        click("resetButton"); // the page's defaults
        waitForRun();
        assertEquals("6", item(104, 14).getActive().toString());
        assertEquals("6", fast.getText());
    }

    @Test
    public void runPutsOrdersAndEquityOnTheChartAndStopRestoresTheLayout() throws Exception {
        OrderOverlay orders = runMovingAverageCross("strategy-window-run");
        ChartContext context = h.chart.chart.getContext();

        assertEquals(2, context.getRowCount());
        assertTrue(context.getRow(0) instanceof SignalIndicator);
        assertSame(orders, context.getRow(0).getChildAt(0));
        assertTrue(context.getRow(1) instanceof PriceOverlay);
        List trades = orders.getSeries().getPendingOrders();
        assertEquals(2, trades.size());
        assertTrade((OrderPair) trades.get(0), 1, 6, 110, 9, 116);
        assertTrade((OrderPair) trades.get(1), -1, 15, 84, 16, 89);
        List[] byBar = orders.getOrderLists();
        int[] marked = {6, 9, 15, 16};
        byte[] types = {1, 2, -1, -2};
        for (int i = 0; i < marked.length; i++) {
            assertEquals(types[i], ((Order) byBar[marked[i]].get(0)).getType());
        }
        assertNull(byBar[7]);
        // items 10 to 12 of the page are the overlay's sound, new orders and existing orders, as it lists them
        item(104, 10).setCurrent(indicators.BooleanValue.of(false));
        applyStrategyPage();
        assertFalse((Boolean) ChartHarness.field(orders, "audioEnabled"));
        assertTrue((Boolean) ChartHarness.field(orders, "drawExistingOrders"));
        assertEquals(Messages.getProvider().getText(indicators.TextKeys.STOP_LABEL), ((JButton) get("actionButton")).getText());
        Container output = (Container) get("outputCards"); // the message, then the report
        Container results = (Container) get("resultCards"); // the message, then the equity curve
        assertTrue(output.getComponent(1).isVisible() && results.getComponent(1).isVisible());

        clickRunStop();
        assertTrue(output.getComponent(0).isVisible() && results.getComponent(0).isVisible());
        assertNull(h.chart.chart.getEntry());
        int[] preset = SeriesKind.KIND_ONE.getValues(); // price, stochastic, volume
        assertEquals(preset.length, context.getRowCount());
        for (int i = 0; i < preset.length; i++) {
            assertEquals(preset[i], context.getRow(i).getIndex());
        }
        assertEquals(Messages.getProvider().getText(indicators.TextKeys.RUN_LABEL), ((JButton) get("actionButton")).getText());
        assertTrue(h.errors.isEmpty());
    }

    @Test
    public void reportIsBuiltFromTheTradesAndTheTradeListExports() throws Exception {
        OrderOverlay orders = runMovingAverageCross("strategy-window-report");

        // +6 and -5 per contract; the drawdown is the worst fall of closed profit plus the open
        // trade's extreme: the short (entered at 84 after +6 was banked) sees a high of 90.
        TradeStatistics all = new TradeStatistics(orders.getSeries(), (byte) 0);
        assertEquals(1, all.getNetProfit(), 1e-9);
        assertEquals(2, all.getTradeCount());
        assertEquals(50, all.getWinRate(), 1e-9);
        assertEquals(6 - (6 + (84 - 90)), all.getMaxDrawdown(), 1e-9);
        assertEquals(1.2, all.getPayoffRatio(), 1e-9);
        TradeStatistics longs = new TradeStatistics(orders.getSeries(), (byte) 1);
        assertEquals(6, longs.getNetProfit(), 1e-9);
        assertEquals(100, longs.getWinRate(), 1e-9);
        assertEquals(110 - 109, longs.getMaxDrawdown(), 1e-9); // lowest low 109 on the entry bar
        TradeStatistics shorts = new TradeStatistics(orders.getSeries(), (byte) -1);
        assertEquals(-5, shorts.getNetProfit(), 1e-9);
        assertEquals(0, shorts.getWinRate(), 1e-9);
        assertEquals(90 - 84, shorts.getMaxDrawdown(), 1e-9);

        // The report's HTML template and its tags are hidden resources: the Source tab stays empty.
        assertEquals("", ((JEditorPane) get("sourcePane")).getText().trim());

        File dir = Files.createTempDirectory("strategy-report").toFile();
        File tradeList = new File(dir, "trades.txt");
        click("firstSourceButton");
        approve(window, "openChooser", tradeList);
        // type, entry date, entry, exit date, exit, profit, profit %... (separators, date and
        // number patterns are hidden); 6 / 110 = 5,4545 %, -5 / 84 = -5,9523 %
        String text = read(tradeList);
        assertTrue(text, text.contains(Messages.getProvider().getText(LabelKey.LONG) + "110116" + "6" + "5,4545"));
        assertTrue(text, text.contains(Messages.getProvider().getText(LabelKey.SHORT) + "8489" + "-5" + "-5,9523"));

        File report = new File(dir, "report.html");
        click("secondSourceButton");
        approve(window, "saveChooser", report);
        assertEquals("", read(report));
        // with an exit cost of 1 (item 1) the closed trades bank +5 and -6; two bars at 80 then open a
        // short there that sees a high of 81: from the +5 peak, the fall is 5 - (-1 + (5 - 6)) = 7
        item(104, 1).setCurrent(new indicators.DoubleRange(1, 0, 1000));
        applyStrategyPage();
        addTwoBarsAt80();
        assertEquals(7, new TradeStatistics(orders.getSeries(), (byte) 0).getMaxDrawdown(), 1e-9);
        // a point value of 2 (item 2) doubles the open short's fall too: 11 - (0 + 2 * (80 - 81)) = 13
        item(104, 2).setCurrent(new indicators.DoubleRange(2, 0, 100));
        applyStrategyPage();
        assertEquals(13, new TradeStatistics(orders.getSeries(), (byte) 0).getMaxDrawdown(), 1e-9);
    }

    @Test
    public void resultsTabShowsTheEquityCurve() throws Exception {
        OrderOverlay orders = runMovingAverageCross("strategy-window-equity");

        // Profit in per cent of the entry, the open trade valued at each close.
        ChartPanel results = (ChartPanel) get("inputTable");
        Dataset equity = (Dataset) ChartHarness.field(results, "dataset");
        assertSame(((PriceOverlay) h.chart.chart.getContext().getRow(1)).getDataset(), equity);
        assertEquals(CLOSES.length, equity.size());
        assertEquals(0, equity.get(5), 1e-9);
        assertEquals(100.0 * (120 - 110) / 110, equity.get(6), 1e-9);
        assertEquals(100.0 * (116 - 110) / 110, equity.get(8), 1e-9);
        assertEquals(100.0 * 6 / 110, equity.get(14), 1e-9);
        assertEquals(100.0 * 6 / 110 - 100.0 * (89 - 84) / 84, equity.get(16), 1e-9);
        assertTrue(results.isVisible());
    }

    @Test
    public void optimiserSweepsTickedParametersAppliesAndSavesTheChosenRow() throws Exception {
        runMovingAverageCross("strategy-window-optimise");
        showTab(3);
        final OptimizerPanel optimiser = (OptimizerPanel) get("runPanel");
        Vector rows = (Vector) ChartHarness.field(optimiser, "rowControls");
        assertEquals(4, rows.size()); // price, fast, medium, slow
        final ParameterRowPanel slow = (ParameterRowPanel) rows.get(3);
        final JButton start = button(optimiser, LabelKeys.START_BUTTON);
        assertTrue(start.isShowing()); // the run opened the setup card
        final boolean[] progress = new boolean[1];
        button(optimiser, LabelKeys.STOP_BUTTON).addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                progress[0] |= e.getComponent().isShowing();
            }
        });
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                ((JCheckBox) slow.getComponent(0)).doClick();
                String[] fromToStep = {"7", "9", "2"};
                for (int i = 0; i < 3; i++) {
                    JTextField field = (JTextField) ((java.awt.Container) slow.getComponent(i + 1)).getComponent(0);
                    field.setText(fromToStep[i]);
                    field.postActionEvent();
                }
                start.doClick();
            }
        });
        SweepRunner runner = null;
        for (int i = 0; i < 200 && (runner == null || runner.isRunning() || runner.getResults() == null); i++) {
            Thread.sleep(50);
            runner = (SweepRunner) ChartHarness.field(optimiser, "runner");
        }
        ChartHarness.flush();

        // Slow 7 and 9 both leave medium above slow at bar 6 and below it at bars 15 and 16, so
        // both give the two trades: +6/110 and -5/84 per cent, 50 % won, worst -5,952 %.
        final JTable table = (JTable) ChartHarness.field(optimiser, "resultsTable");
        assertTrue(progress[0]);
        assertTrue(table.isShowing());
        assertEquals(2, table.getRowCount());
        double total = 100.0 * 6 / 110 - 100.0 * 5 / 84;
        for (int row = 0; row < 2; row++) {
            assertEquals(total, ((Double) table.getValueAt(row, 1)).doubleValue(), 1e-9);
            assertEquals(2.0, ((Double) table.getValueAt(row, 2)).doubleValue(), 0);
            assertEquals(50.0, ((Double) table.getValueAt(row, 3)).doubleValue(), 0);
            assertEquals(-100.0 * 5 / 84, ((Double) table.getValueAt(row, 4)).doubleValue(), 1e-9);
        }

        File file = new File(Files.createTempDirectory("strategy-sweep").toFile(), "sweep.txt");
        click(button(optimiser, LabelKeys.BUTTON_2));
        approve(optimiser, "fileChooser", file);
        // the headers, then each row: slow, total %, trades, won %... (separators and number
        // pattern are hidden); total 5,4545 - 5,9523 = -0,4978 %
        String text = read(file);
        assertTrue(text, text.contains("7" + "-,497835497835"));
        assertTrue(text, text.contains("9" + "-,497835497835"));

        final int chosen = "9".equals(table.getValueAt(0, 0)) ? 0 : 1;
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                table.getSelectionModel().setSelectionInterval(chosen, chosen);
            }
        });
        click(button(optimiser, LabelKeys.BUTTON_1));
        assertEquals("9", item(104, 16).getActive().toString());
        assertEquals("3", item(104, 15).getActive().toString());
        waitForRun(); // the apply's event went on to the strategy window, which shows the value in its field
        assertEquals("9", fieldFor(item(104, 16)).getText());

        click(button(optimiser, LabelKeys.BUTTON_3)); // back to the setup card
        assertTrue(start.isShowing());
    }

    /** The optimiser's button that shows the label. */
    private static JButton button(OptimizerPanel optimiser, Long label) {
        List buttons = ChartHarness.components(optimiser, JButton.class);
        for (int i = 0; i < buttons.size(); i++) {
            if (Messages.getProvider().getText(label).equals(((JButton) buttons.get(i)).getText())) {
                return (JButton) buttons.get(i);
            }
        }
        return null;
    }

    private static void click(final javax.swing.AbstractButton button) throws Exception {
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    @Test
    public void customSignalRunsUpToTheClassLoadAndFailsThereCleanly() throws Exception {
        File dir = Files.createTempDirectory("custom-objects").toFile();
        File signal = new File(dir, "signals/Crossing.java");
        signal.getParentFile().mkdirs();
        FileWriter w = new FileWriter(signal);
        w.write("public class Crossing implements blue.chart.strategy.data.OrdersManager {\n"
                + "  public void setMaxBarsBack(int n) {}\n"
                + "  public java.util.List getOrders(blue.chart.strategy.data.MarketStatus s) { return null; }\n"
                + "  public void resetMemory(int n) {}\n}\n");
        w.close();
        System.setProperty("customobjects.dir", dir.getPath());
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        try {
            openWindow("strategy-window-custom");
            pick(14);
            JComboBox objects = (JComboBox) get("customObjectBox");
            assertTrue(objects.isVisible());
            assertEquals("Crossing", objects.getSelectedItem().toString());
            System.setErr(new PrintStream(err, true));
            clickRunStop();
        } finally {
            System.setErr(stderr);
            System.clearProperty("customobjects.dir");
        }

        // The check takes the file's source; the run compiles it under the stripped class name.
        assertEquals(signal.getAbsolutePath(), new File(item(114, 13).getActive().toString()).getAbsolutePath());
        assertTrue(item(114, 14).getActive().toString().startsWith("public class Crossing"));
        OrderOverlay orders = ((SeriesStrategy) h.chart.chart.getEntry()).getOutput();
        Object rule = ((List) ChartHarness.field(orders.getSeries(), "rules")).get(0);
        assertNull(ChartHarness.field(rule, "ordersManager"));
        assertTrue(err.toString(), err.toString().startsWith(ClassNotFoundException.class.getName()));
        assertTrue(err.toString(), err.toString().contains("at indicators.SignalOnlyRule.reset("));
        assertTrue(orders.getSeries().getPendingOrders().isEmpty());
        assertEquals(Messages.getProvider().getText(indicators.TextKeys.STOP_LABEL), ((JButton) get("actionButton")).getText());
        assertTrue(h.errors.isEmpty());
    }

    @Test
    public void aboutIconOpensTheAboutBoxOverTheWindow() throws Exception {
        openWindow("strategy-window-about");
        final JButton icon = (JButton) get("aboutButton");
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                icon.doClick(); // the box is modal
            }
        });
        AboutDialog about = null;
        for (int i = 0; i < 100 && (about == null || !about.isShowing()); i++) {
            Thread.sleep(50);
            about = (AboutDialog) get("helpDialog");
        }
        assertTrue(about.isShowing());
        assertSame(window, about.getOwner());
        final AboutDialog shown = about;
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                shown.dispose();
            }
        });
    }

    @Test
    public void orderDialogPagesThroughTheNewOrdersAndCloses() throws Exception {
        // ticks "new orders" (item 11) in the Inputs tab; two more bars bring a short at 80
        OrderOverlay overlay = runMovingAverageCross("strategy-window-orders");
        showTab(1);
        List boxes = ChartHarness.components(window.getContentPane(), JCheckBox.class);
        for (int i = 0; i < boxes.size(); i++) {
            Object listener = ((JCheckBox) boxes.get(i)).getItemListeners()[0];
            if (listener instanceof ControlListener && ChartHarness.field(listener, "model") == item(104, 11)) {
                click((JCheckBox) boxes.get(i));
            }
        }
        click("stopButton"); // OK
        addTwoBarsAt80();

        OrderDialog dialog = (OrderDialog) ChartHarness.field(overlay, "orderLayer");
        JLabel price = (JLabel) ChartHarness.field(dialog, "priceLabel");
        List buttons = ChartHarness.components(dialog.getContentPane(), JButton.class); // close, previous, next
        assertTrue(dialog.isShowing());
        assertEquals("89", price.getText()); // the cover at bar 16
        click((JButton) buttons.get(2));
        assertEquals("80", price.getText());
        click((JButton) buttons.get(1));
        assertEquals("89", price.getText());
        click((JButton) buttons.get(0));
        assertFalse(dialog.isVisible());
        // a limit on the tick shows as itself: 80.1 is 8009.999... ticks of 0.01 in floating point
        final Order limit = new Order(Order.BUY);
        limit.setExecutionMethod(Order.PRICE_LIMIT);
        limit.setPrice(80.1);
        limit.setGeneratingDate(new java.util.Date());
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                dialog.showOrders(new Order[] {limit});
            }
        });
        assertTrue(price.getText(), price.getText().startsWith("80.1"));
        click((JButton) buttons.get(0));
        // the host revises the second bar at 80; the second of two bars at 130 then brings the cover and
        // the long, and both show as new
        addBars(new float[] {80, 80, 130, 130}, 1, 2, 3);
        assertTrue(dialog.isShowing());
        assertEquals(2, ((Order[]) ChartHarness.field(dialog, "orders")).length);
        click((JButton) buttons.get(0));
    }
}
