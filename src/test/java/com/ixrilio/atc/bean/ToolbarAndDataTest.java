/*
 * Exercises the chart end to end through a ChartHarness: each test opens a chart under its own
 * name, loads quotes built by quote, bars and minutes, then drives it by commands, key and mouse
 * events or the settings dialog, and reads the result back from the ChartContext. Bars come back
 * as formatted text from bar and bars, so expected aggregates compare as plain strings. UI work
 * runs through ChartHarness.onEdt, mostly followed by flush, so assertions see the finished state.
 * The default time zone is forced to UTC before each test and restored after, because bar times
 * print in it and some expected slots are built with the default zone.
 */
package com.ixrilio.atc.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ixrilio.bean.data.Quote;
import com.ixrilio.bean.listeners.LogListener;
import com.ixrilio.example.CsvQuote;

import indicators.Bar;
import indicators.ChartContext;
import indicators.LabelKeys;
import indicators.LicenceGrant;
import indicators.Messages;
import indicators.Series;

/** The toolbar, keyboard and mouse; periods, aggregation, time zones, gaps, auto-scroll, languages. */
public class ToolbarAndDataTest {

    /**
     * The chart under test; each test stores it here so tearDown can close it, and stays null in
     * tests that build their own IttChart.
     */
    private ChartHarness h;
    private TimeZone savedZone;

    /**
     * Runs before every test: bar() prints times in the default zone, and the expected strings are
     * written for UTC.
     */
    @Before
    public void chartZoneUtc() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() throws Exception {
        if (h != null) {
            h.close();
        }
        // Restored after the chart is closed, so the harness shuts down under the same zone it ran
        // in.
        TimeZone.setDefault(savedZone);
    }

    /**
     * Builds one quote at a wall-clock time in the named zone; zone only decides the instant, the
     * chart later shows it in its own display zone.
     */
    private static Quote quote(String zone, int year, int month, int day, int hour, int minute, float open,
            float high, float low, float close, long volume) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zone));
        // clear() zeroes the seconds and milliseconds, so two quotes at the same minute compare
        // equal as times.
        c.clear();
        // Calendar months count from 0, so month 3 becomes index 2, March.
        c.set(year, month - 1, day, hour, minute);
        return new CsvQuote(c, open, high, low, close, volume);
    }

    /** Bars i = 0, 1... at the given times: open 10+i, high 12+i, low 8+i, close 11+i, volume 100+i. */
    private static Quote[] bars(String zone, int[][] times) {
        Quote[] q = new Quote[times.length];
        for (int i = 0; i < times.length; i++) {
            int[] t = times[i];
            // For i = 2 the bar is open 12, high 14, low 10, close 13, volume 102; the aggregate
            // tests sum and compare these values.
            q[i] = quote(zone, t[0], t[1], t[2], t[3], t[4], 10 + i, 12 + i, 8 + i, 11 + i, 100 + i);
        }
        return q;
    }

    /**
     * Lays out count times step minutes apart from hour:firstMinute on a day of March 2025,
     * rolling past midnight into the next day. Example: day 4, hour 22, step 30 gives m = 1320,
     * 1350 ... 1530, that is 22:00 ... 23:30 on the 4th, then 00:00, 00:30, 01:00 and 01:30 on the
     * 5th.
     */
    private static int[][] minutes(int day, int hour, int firstMinute, int step, int count) {
        int[][] t = new int[count][];
        for (int i = 0; i < count; i++) {
            int m = hour * 60 + firstMinute + i * step;
            // Only the day rolls over; the month stays 3, so callers keep the times inside March.
            t[i] = new int[] {2025, 3, day + m / 1440, m / 60 % 24, m % 60};
        }
        return t;
    }

    private ChartContext context() {
        return h.chart.chart.getContext();
    }

    /**
     * Formats bar i as "yyyy-MM-dd HH:mm open high low close volume", the prices printed as
     * floats, e.g. "2025-03-04 09:05 10.0 16.0 8.0 15.0 510".
     */
    private String bar(int i) {
        Bar b = context().getDataSet().getBar(i);
        return String.format("%d-%02d-%02d %02d:%02d %s %s %s %s %d", b.getYear(), b.getMonth(), b.getDay(),
                b.getHour(), b.getMinutes(), b.getOpen(), b.getHigh(), b.getLow(), b.getClose(), b.getVolume());
    }

    /**
     * Every bar of the current data set, in index order, for whole-series comparison with
     * Arrays.asList.
     */
    private List bars() {
        List all = new ArrayList();
        for (int i = 0; i < context().getDataSet().getSize(); i++) {
            all.add(bar(i));
        }
        return all;
    }

    /**
     * Replaces the data with quotes of the given period code under the fixed instrument SYM on
     * EXCH, then flushes so the series is rebuilt before the test reads it.
     */
    private void load(int period, Quote[] quotes) throws Exception {
        h.chart.setNewData(period, quotes, "SYM", "EXCH", "Name", 2);
        ChartHarness.flush();
    }

    private void frequency(int period) throws Exception {
        ChartHarness.onEdt(() -> h.chart.setFrequency(period));
        ChartHarness.flush();
    }

    /**
     * Runs the command on the event thread and returns after it; callers that read painted state
     * flush themselves.
     */
    private void command(int id) throws Exception {
        ChartHarness.onEdt(() -> h.chart.OnCommand(id));
    }

    /** The period code the host receives when the chart asks it to open the instrument (command 38). */
    private String launchedPeriod() throws Exception {
        // Cleared first so that events.get(0) is the host call caused by command 38; its third
        // space-separated word is the period code.
        h.events.clear();
        command(38);
        return ((String) h.events.get(0)).split(" ")[2];
    }

    /**
     * Dispatches a key press straight to the component, with no typed character, then flushes so
     * the chart's reaction has run.
     */
    private static void press(Component target, int key, int modifiers) throws Exception {
        ChartHarness.onEdt(() -> target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED)));
        ChartHarness.flush();
    }

    /**
     * Mouse events carry button 1 held, which the row needs to treat a drag as drawing.
     */
    private static void mouse(Component target, int id, int x, int y) throws Exception {
        ChartHarness.onEdt(() -> target.dispatchEvent(new MouseEvent(target, id, System.currentTimeMillis(),
                MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /**
     * T selects the trend-line tool; the press, drag and release draw a line from (x, 100) to (x +
     * 100, 150).
     */
    private static void drawLine(Component row, int x) throws Exception {
        press(row, KeyEvent.VK_T, 0);
        mouse(row, MouseEvent.MOUSE_PRESSED, x, 100);
        mouse(row, MouseEvent.MOUSE_DRAGGED, x + 100, 150);
        mouse(row, MouseEvent.MOUSE_RELEASED, x + 100, 150);
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), for a visible dialog absent from
     * the before list, and returns null if none shows.
     */
    private static JDialog waitForDialog(List before) throws Exception {
        for (int i = 0; i < 100; i++) {
            Window[] windows = Window.getWindows();
            for (int w = 0; w < windows.length; w++) {
                if (windows[w] instanceof JDialog && windows[w].isVisible() && !before.contains(windows[w])) {
                    return (JDialog) windows[w];
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static List visibleWindows() {
        List visible = new ArrayList();
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            if (windows[i].isVisible()) {
                visible.add(windows[i]);
            }
        }
        return visible;
    }

    @Test
    public void minuteBarsAggregateIntoFiveMinuteAndHourlyBarsAcrossMidnight() throws Exception {
        h = ChartHarness.open("data-intraday");
        // Twelve one-minute bars, 09:01 to 09:12 on 4 March, under period code 1.
        load(1, bars("UTC", minutes(4, 9, 1, 1, 12)));
        assertEquals("1", launchedPeriod());
        // Period code 3 gives five-minute bars: bars 0-4 make open 10, high 16, low 8, close 15,
        // volume 100+...+104 = 510, bars 5-9 make 15, 21, 13, 20, 535, and bars 10-11 make 20, 23,
        // 18, 22, 221. Closed bars carry their period's end; the last, still open, carries its
        // latest quote's time.
        frequency(3);
        // bars end at their time: 09:01-09:05, 09:06-09:10, then the open bar 09:11-09:12
        assertEquals(Arrays.asList("2025-03-04 09:05 10.0 16.0 8.0 15.0 510",
                "2025-03-04 09:10 15.0 21.0 13.0 20.0 535", "2025-03-04 09:12 20.0 23.0 18.0 22.0 221"), bars());
        // 300 seconds, the five-minute period.
        assertEquals(300, context().getInterval());
        assertEquals("3", launchedPeriod());

        // half hours 22:00 ... 01:30 into hours; the bar ending at midnight is dated the next day
        load(6, bars("UTC", minutes(4, 22, 0, 30, 8)));
        frequency(7);
        assertEquals(Arrays.asList("2025-03-04 22:00 10.0 12.0 8.0 11.0 100",
                "2025-03-04 23:00 11.0 14.0 9.0 13.0 203", "2025-03-05 00:00 13.0 16.0 11.0 15.0 207",
                "2025-03-05 01:00 15.0 18.0 13.0 17.0 211", "2025-03-05 01:30 17.0 19.0 15.0 18.0 107"), bars());
        assertEquals("7", launchedPeriod());
    }

    @Test
    public void dailyBarsAggregateIntoWeeksEndingFridayAndCalendarMonths() throws Exception {
        h = ChartHarness.open("data-daily");
        // Month and day pairs: Monday 29 September to Friday 3 October, the next full week, Monday
        // 13 October, Friday 31 October and Monday 3 November 2025.
        int[][] days = {{9, 29}, {9, 30}, {10, 1}, {10, 2}, {10, 3}, {10, 6}, {10, 7}, {10, 8}, {10, 9}, {10, 10},
            {10, 13}, {10, 31}, {11, 3}};
        int[][] times = new int[days.length][];
        for (int i = 0; i < days.length; i++) {
            times[i] = new int[] {2025, days[i][0], days[i][1], 0, 0};
        }
        load(8, bars("UTC", times));
        // Weekly bars end on Friday: 29 September to 3 October sum volume 510, the next week 535;
        // 13 October alone is dated Friday the 17th, while the last bar, still open, keeps 3
        // November.
        frequency(9);
        assertEquals(Arrays.asList("2025-10-03 00:00 10.0 16.0 8.0 15.0 510",
                "2025-10-10 00:00 15.0 21.0 13.0 20.0 535", "2025-10-17 00:00 20.0 22.0 18.0 21.0 110",
                "2025-10-31 00:00 21.0 23.0 19.0 22.0 111", "2025-11-03 00:00 22.0 24.0 20.0 23.0 112"), bars());
        assertEquals("9", launchedPeriod());
        frequency(8);
        // Monthly bars: September holds the 29th and 30th (volume 100 + 101 = 201), October holds
        // bars 2 to 11 (open 12, high 23, low 10, close 22, volume 102+...+111 = 1065).
        frequency(10);
        // October takes every day from the 1st (31-day month, longer than the 29-day period)
        assertEquals(Arrays.asList("2025-09-30 00:00 10.0 13.0 8.0 12.0 201",
                "2025-10-31 00:00 12.0 23.0 10.0 22.0 1065", "2025-11-03 00:00 22.0 24.0 20.0 23.0 112"), bars());
        assertEquals(29 * 24 * 3600, context().getInterval());
        assertEquals("10", launchedPeriod());
    }

    @Test
    public void streamedQuotesUpdateOrAddBarsAndTheViewCountsEveryBar() throws Exception {
        h = ChartHarness.open("data-events");
        load(1, bars("UTC", minutes(4, 9, 1, 1, 6)));
        List events = new ArrayList();
        // Maps each notification of the data source to a name, so the test checks one UPDATE for
        // the repeated minute and one NEW_BAR for the next.
        context().getDataSource().addObserver((o, arg) -> events.add(arg == Series.EVENT_NEW_BAR ? "NEW_BAR"
                : arg == Series.EVENT_UPDATE ? "UPDATE" : "RESET"));
        // A quote at 09:06, the last bar's time, merges into it: the open stays 15, high rises to
        // 50, low drops to 1, close becomes 30 and volume grows 105 + 5 = 110, while the count
        // stays 6.
        h.chart.addQuote(quote("UTC", 2025, 3, 4, 9, 6, 1, 50, 1, 30, 5));
        ChartHarness.flush();
        assertEquals(6, context().getItemCount());
        assertEquals("2025-03-04 09:06 15.0 50.0 1.0 30.0 110", bar(5));
        // A quote at 09:07 opens a seventh bar.
        h.chart.addQuote(quote("UTC", 2025, 3, 4, 9, 7, 1, 50, 1, 30, 5));
        ChartHarness.flush();
        assertEquals(Arrays.asList("UPDATE", "NEW_BAR"), events);
        assertEquals(7, context().getItemCount());
        // eight empty future slots follow the last bar; the second one stands at 09:09
        assertEquals(7 + 8, context().getEndPos());
        Calendar slot = Calendar.getInstance();
        slot.clear();
        slot.set(2025, 2, 4, 9, 9);
        // With 09:07 as the last bar and one-minute bars, shifting two slots ahead lands on 09:09;
        // the Calendar uses the default zone, UTC here.
        assertEquals(slot.getTimeInMillis(), context().getDataSource().shiftBarTime(2));
    }

    @Test
    public void quotesCarryTheirZoneDailyBarsKeepTheirDateAndTheDisplayZoneComesFromSetTimeZone()
            throws Exception {
        h = ChartHarness.open("data-zones");
        int[][] hours = {{2025, 3, 4, 10, 0}, {2025, 3, 4, 11, 0}};
        // 10:00 in New York on 4 March is before that year's clock change, so five hours behind
        // UTC; the display, still UTC, shows 15:00.
        load(7, bars("America/New_York", hours));
        assertEquals("2025-03-04 15:00", bar(0).substring(0, 16));
        // Daily bars keep their calendar date whatever the quotes' zone: Tokyo midnight of the 4th
        // stays 4 March.
        load(8, bars("Asia/Tokyo", new int[][] {{2025, 3, 4, 0, 0}, {2025, 3, 5, 0, 0}}));
        assertEquals("2025-03-04 00:00", bar(0).substring(0, 16));
        // From here the display zone is Tokyo: daily bar 1 still reads 5 March, and New York 10:00
        // (15:00 UTC) now shows as midnight on the 5th.
        h.chart.setTimeZone("Asia/Tokyo");
        ChartHarness.flush();
        assertEquals("2025-03-05 00:00", bar(1).substring(0, 16));
        load(7, bars("America/New_York", hours));
        assertEquals("2025-03-05 00:00", bar(0).substring(0, 16));
    }

    @Test
    public void initChartFlagsAddRowsDayModeFollowsThePeriodAndGapsFill() throws Exception {
        // The licence is granted before initChart, which the chart needs to start with that name.
        LicenceGrant.grant("data-rows");
        IttChart flagged = new IttChart();
        ChartHarness.onEdt(() -> {
            flagged.setCredentials("data-rows");
            // With all three flags set the chart starts with two rows added below the price row.
            flagged.initChart("", true, true, true);
        });
        ChartContext rows = flagged.chart.getContext();
        assertEquals(3, rows.getRowCount());
        assertEquals("StochasticIndicator2", rows.getRow(1).getClass().getSimpleName());
        assertEquals("VolumeIndicator", rows.getRow(2).getClass().getSimpleName());
        // This chart is not stored in h, so it is disposed here by hand.
        ChartHarness.onEdt(() -> flagged.disposeChart());

        h = ChartHarness.open("data-gaps");
        assertEquals(1, context().getRowCount());
        int[][] times = minutes(4, 9, 1, 1, 8);
        // The eighth time becomes 09:12, leaving a four-minute hole after 09:07.
        times[7][4] = 12;
        load(1, bars("UTC", times));
        assertTrue(context().isDayMode());
        // 09:01 ... 09:07, then 09:12: filling the gaps adds 09:08 ... 09:11
        command(50);
        assertEquals(12, context().getItemCount());
        command(50);
        assertEquals(8, context().getItemCount());
        // Day mode follows the period: on for minute bars, off once daily bars are shown.
        frequency(8);
        assertFalse(context().isDayMode());
        // daily bars across the spring clock change: Thursday 6 to Tuesday 11 March 2025 in New York
        h.chart.setTimeZone("America/New_York");
        load(8, bars("America/New_York", new int[][] {{2025, 3, 6, 0, 0}, {2025, 3, 7, 0, 0}, {2025, 3, 10, 0, 0},
                {2025, 3, 11, 0, 0}}));
        // Filling adds Saturday 8 and Sunday 9 March between Friday and Monday, so 4 + 2 = 6 bars,
        // whatever the clock change does to the hours.
        command(50);
        assertEquals(6, context().getItemCount());
        // the screen shows the gaps at once, the navigator too; its selected part stands at Monday's
        // close (13) up to Monday, not at a later close
        assertEquals(0, ChartHarness.staleOnScreen(context().getRow(0)));
        indicators.TimeAxisPanel navigator = (indicators.TimeAxisPanel) context().getDetailView();
        assertEquals(0, ChartHarness.staleOnScreen(navigator));
        java.awt.image.BufferedImage shown = ChartHarness.onScreen(navigator);
        // After the fill, index 4 is Monday 10 March, whose close is 11 + 2 = 13; two pixels left
        // of its x, the navigator's shaded selection starts just below the y of 13.
        int x = navigator.indexToX(4) - 2;
        // Colour slot 4 of the context is the colour the check expects where nothing is drawn.
        int background = context().getColor((short) 4).getRGB();
        assertEquals(background, shown.getRGB(x, navigator.valueToY(13) - 4));
        assertTrue(background != shown.getRGB(x, navigator.valueToY(13) + 4));
        // monthly bars for January, February and April: the gap adds March
        load(10, bars("America/New_York", new int[][] {{2025, 1, 2, 0, 0}, {2025, 2, 3, 0, 0}, {2025, 4, 1, 0, 0}}));
        assertEquals(4, context().getItemCount());
    }

    @Test
    public void newBarsScrollTheViewAndTheRefreshKeepsAGrantedChartLive() throws Exception {
        h = ChartHarness.open("data-scroll");
        // The harness's own 100 daily bars; the added quote makes 101, and the view ends eight
        // empty slots after them.
        h.load(ChartHarness.dailyBars(100));
        h.chart.addQuote(quote("UTC", 2025, 6, 2, 0, 0, 1, 2, 0, 1, 5));
        ChartHarness.flush();
        assertEquals(0, context().getStartIndex());
        assertEquals(101 + 8, context().getEndPos());
        for (int i = 0; i < 5; i++) {
            command(34);
        }
        // zoomed in, auto-scroll is off, and a new bar keeps the view at the end
        assertEquals(-1L, ChartHarness.field(context(), "intervalMs"));
        h.chart.addQuote(quote("UTC", 2025, 6, 3, 0, 0, 1, 2, 0, 1, 5));
        ChartHarness.flush();
        assertEquals(102 + 8, context().getEndPos());
        // Each command 31 moves the view back five bars, so the end drops from 110 to 100; the
        // next new bar then leaves it there.
        command(31);
        command(31);
        h.chart.addQuote(quote("UTC", 2025, 6, 4, 0, 0, 1, 2, 0, 1, 5));
        ChartHarness.flush();
        assertEquals(100, context().getEndPos());

        // a second chart of the source joins its refresh, which finds the licence in force and leaves the chart live
        ChartHarness.open("data-scroll", false, false).close();
        assertFalse(h.chart.chart.getViewState().isReady());
        h.chart.addQuote(quote("UTC", 2025, 6, 5, 0, 0, 1, 2, 0, 1, 5));
        ChartHarness.flush();
        // 100 loaded bars plus the four added quotes.
        assertEquals(104, h.barCount());
    }

    /** Picks a choice of the auto-scroll span in the chart settings (command 35) and confirms. */
    private javax.swing.JComboBox span(int choice) throws Exception {
        // Opens the chart settings; the dialog is found with an empty before list, so any visible
        // dialog qualifies.
        command(35);
        JDialog settings = waitForDialog(new ArrayList());
        // The dialog's components list holds one control per settings row; row 6 is the
        // auto-scroll span.
        List rows = (List) ChartHarness.field(settings, "components");
        javax.swing.JComboBox spans = (javax.swing.JComboBox) rows.get(6);
        // A negative choice leaves the selection as it is, to test that OK with nothing touched
        // keeps the span.
        if (choice >= 0) {
            ChartHarness.onEdt(() -> spans.setSelectedIndex(choice));
        }
        // OK is found by its translated label rather than by position, so the test follows the
        // current language.
        for (Object b : ChartHarness.components(settings.getContentPane(), javax.swing.JButton.class)) {
            if (Messages.getProvider().getText(LabelKeys.OK_BUTTON).equals(((javax.swing.JButton) b).getText())) {
                ChartHarness.onEdt(() -> ((javax.swing.JButton) b).doClick());
            }
        }
        ChartHarness.flush();
        return spans;
    }

    /**
     * The number of bars in view, from the first index up to the end index.
     */
    private int barsShown() {
        return context().getEndIndex() - context().getStartIndex();
    }

    @Test
    public void autoScrollSpanShowsItsBarsAndSurvivesAReload() throws Exception {
        h = ChartHarness.open("data-span");
        // 200 one-minute bars, 09:00 to 12:19.
        Quote[] minuteBars = bars("UTC", minutes(4, 9, 0, 1, 200));
        load(1, minuteBars);
        // choices: off, all, 1 minute, 10 minutes, 1 hour...
        span(4);
        assertEquals(60, barsShown());
        span(3);
        assertEquals(10, barsShown());
        load(1, minuteBars);
        assertEquals(10, barsShown());
        // five-minute bars: the dialog lists that period's spans, and OK with nothing touched keeps the span
        span(4);
        // After setting one hour again, five-minute bars show 60 / 5 = 12 bars.
        load(3, bars("UTC", minutes(5, 9, 0, 5, 200)));
        assertEquals(12, barsShown());
        // The dialog now offers ten span choices for the five-minute period.
        assertEquals(10, span(-1).getItemCount());
        assertEquals(12, barsShown());
    }

    @Test
    public void keysReachTheChartCommands() throws Exception {
        h = ChartHarness.open("keys");
        h.load(ChartHarness.dailyBars(200));
        Component row = context().getRow(0);
        Object price = ChartHarness.field(h.chart.chart, "mainIndicator");
        int[] chartKeys = {KeyEvent.VK_F3, KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F7,
            KeyEvent.VK_F2};
        // Chart type codes the price row must hold after each function key, in the same order as
        // chartKeys.
        int[] chartTypes = {100, 102, 103, 104, 105, 101};
        for (int i = 0; i < chartKeys.length; i++) {
            press(row, chartKeys[i], 0);
            assertEquals(chartTypes[i], ChartHarness.field(price, "chartType"));
        }
        int[] toolKeys = {KeyEvent.VK_T, KeyEvent.VK_V, KeyEvent.VK_O};
        int[] tools = {3, 7, 6};
        for (int i = 0; i < toolKeys.length; i++) {
            press(row, toolKeys[i], 0);
            assertEquals(tools[i], context().getActiveTool());
        }
        int[] cursorKeys = {KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_1};
        for (int i = 0; i < cursorKeys.length; i++) {
            press(row, cursorKeys[i], 0);
            // Keys 2, 3, 1 select cursor modes 1, 2 and 0, that is (i + 1) % 3.
            assertEquals((i + 1) % 3, context().getCursorMode());
        }

        // T and a drag draw a trend line; P copies the selected line, Del removes the selected
        // drawing, Alt+Del removes all
        List drawings = (List) ChartHarness.field(row, "primaryItems");
        drawLine(row, 300);
        assertEquals(1, drawings.size());
        press(row, KeyEvent.VK_P, 0);
        assertEquals(2, drawings.size());
        press(row, KeyEvent.VK_DELETE, 0);
        assertEquals(1, drawings.size());
        // Deleting the copy also drops the trend-line tool back to 0.
        assertEquals(0, context().getActiveTool());
        drawLine(row, 500);
        press(row, KeyEvent.VK_DELETE, KeyEvent.ALT_MASK);
        assertEquals(0, drawings.size());

        // Five zoom-ins leave room to scroll, so both arrow keys can move the view by five bars.
        for (int i = 0; i < 5; i++) {
            command(34);
        }
        int start = context().getStartIndex();
        press(row, KeyEvent.VK_LEFT, 0);
        assertEquals(start - 5, context().getStartIndex());
        press(row, KeyEvent.VK_RIGHT, 0);
        assertEquals(start, context().getStartIndex());
    }

    @Test
    public void keysOpenAndCloseDialogs() throws Exception {
        h = ChartHarness.open("keys-dialogs");
        h.load(ChartHarness.dailyBars(30));
        Component row = context().getRow(0);

        // Ctrl+S offers to save the picture, Ctrl+P prints it (here no printer is found)
        List before = visibleWindows();
        // Queued with invokeLater because the save chooser is modal and would block onEdt until
        // closed; the test finds it meanwhile.
        javax.swing.SwingUtilities.invokeLater(() -> row.dispatchEvent(new KeyEvent(row, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), KeyEvent.CTRL_MASK, KeyEvent.VK_S, KeyEvent.CHAR_UNDEFINED)));
        JDialog save = waitForDialog(before);
        JFileChooser chooser = (JFileChooser) ChartHarness.components(save.getContentPane(), JFileChooser.class)
                .get(0);
        ChartHarness.onEdt(() -> chooser.cancelSelection());
        // Ctrl+P runs through press and returns, so the print dialog is found afterwards against
        // the same before list; the save dialog is already hidden.
        press(row, KeyEvent.VK_P, KeyEvent.CTRL_MASK);
        JDialog print = waitForDialog(before);
        assertNotNull(print);
        ChartHarness.onEdt(() -> print.dispose());

        // Esc closes the template dialog
        javax.swing.SwingUtilities.invokeLater(() -> h.chart.OnCommand(43));
        JDialog templates = waitForDialog(before);
        assertTrue(templates.isVisible());
        // Escape is pressed on the dialog's first panel; the dialog must hide in response.
        press((Component) ChartHarness.components(templates.getContentPane(), JPanel.class).get(0),
                KeyEvent.VK_ESCAPE, 0);
        assertFalse(templates.isVisible());
    }

    @Test
    public void toolbarWithoutPanelsKeepsItsStateThroughAWorkspace() throws Exception {
        h = ChartHarness.open("toolbar");
        h.load(ChartHarness.dailyBars(30));
        // This harness chart has no header, footer or main panel; the toolbar is the single child
        // component.
        assertNull(h.chart.ui.getHeaderPanel());
        assertNull(h.chart.ui.getFooterPanel());
        assertNull(h.chart.ui.getMainPanel());
        assertEquals(1, h.chart.getComponentCount());
        h.chart.ui.setPeriod(3);
        // With those panels absent, command 26 leaves the toolbar's state empty and must not fail.
        command(26);
        assertTrue(h.chart.ui.getState().isEmpty());
        // One-element array so the lambda on the event thread can hand back the saved workspace.
        HashMap[] workspace = new HashMap[1];
        ChartHarness.onEdt(() -> workspace[0] = h.chart.saveWorkspace());
        ChartHarness.onEdt(() -> h.chart.loadTemplate(workspace[0]));
        // Saving and reloading the workspace must log no error, even with the panels absent.
        assertTrue(h.errors.isEmpty());
    }

    @Test
    public void unknownLanguageLogsAnErrorAndTextsFallBackToTheirKeyNumber() throws Exception {
        // This chart is built directly, with "xx" as its language and a listener that collects
        // error messages.
        LicenceGrant.grant("language");
        List errors = new ArrayList();
        IttChart chart = new IttChart();
        ChartHarness.onEdt(() -> {
            chart.setCredentials("language");
            chart.initChart("xx", false, null, new LogListener() {
                public void logErrorEvent(int level, String message) {
                    errors.add(message);
                }

                public void logMessageEvent(int level, String message) {
                }
            });
        });
        // The unknown language gives exactly one logged error.
        assertEquals(1, errors.size());
        // With no texts loaded, a label resolves to its key's number as text.
        assertEquals("2004", Messages.getProvider().getText(LabelKeys.ADAPTIVE_AVERAGE));
        ChartHarness.onEdt(() -> chart.disposeChart());
    }
}
