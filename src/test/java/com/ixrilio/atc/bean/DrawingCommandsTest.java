package com.ixrilio.atc.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.ixrilio.bean.data.Quote;
import com.ixrilio.example.CsvQuote;

import indicators.BaseIndicator;
import indicators.DrawingTool;

/**
 * The drawing commands (cursor modes, drawing tools, parallel line, delete one or all) sent as the
 * host sends them, with the drawings made by mouse events on the price row.
 */
public class DrawingCommandsTest {

    private static final int LEFT = InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON1_MASK;
    private static final int RIGHT = InputEvent.BUTTON3_DOWN_MASK | InputEvent.BUTTON3_MASK;

    private ChartHarness h;

    @After
    public void tearDown() throws Exception {
        if (h != null) {
            h.close();
        }
    }

    private void open(String source, Quote[] bars) throws Exception {
        h = ChartHarness.open(source);
        h.load(bars);
    }

    private BaseIndicator row() {
        return h.chart.chart.getMainIndicator();
    }

    private indicators.ChartContext context() {
        return h.chart.chart.getContext();
    }

    private void command(final int id) throws Exception {
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                h.chart.OnCommand(id);
            }
        });
        ChartHarness.flush();
    }

    private MouseEvent mouseEvent(int id, int x, int y, int mods, int clicks) {
        int button = (mods & InputEvent.BUTTON3_MASK) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
        return new MouseEvent(row(), id, System.currentTimeMillis(), mods, x, y, clicks, false, button);
    }

    private void mouse(final int id, final int x, final int y, final int mods, final int clicks) throws Exception {
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                row().dispatchEvent(mouseEvent(id, x, y, mods, clicks));
            }
        });
        ChartHarness.flush();
    }

    private int x(int bar) {
        return row().getPixelX(bar);
    }

    private int y(double price) {
        return row().valueToY(price);
    }

    /** Press, drag and release with the left button, as a user draws or moves a drawing. */
    private void drag(int x1, int y1, int x2, int y2) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x1, y1, LEFT, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, LEFT, 0);
        mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, LEFT, 0);
        mouse(MouseEvent.MOUSE_RELEASED, x2, y2, InputEvent.BUTTON1_MASK, 1);
    }

    private void click(int x, int y) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, LEFT, 1);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, InputEvent.BUTTON1_MASK, 1);
    }

    private void key(final int code, final char ch, final int mods) throws Exception {
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                row().dispatchEvent(new KeyEvent(row(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mods, code, ch));
            }
        });
        ChartHarness.flush();
    }

    /** The drawings of the price row, the secondary ones first, as the row saves them. */
    private List drawings() throws Exception {
        List all = new ArrayList((List) ChartHarness.field(row(), "secondaryItems"));
        all.addAll((List) ChartHarness.field(row(), "primaryItems"));
        return all;
    }

    /** Sends the command, then draws from (bar1, price1) to (bar2, price2); returns the new drawing. */
    private DrawingTool draw(int cmd, int bar1, double price1, int bar2, double price2) throws Exception {
        List before = drawings();
        command(cmd);
        drag(x(bar1), y(price1), x(bar2), y(price2));
        List after = drawings();
        after.removeAll(before);
        assertEquals("drawings made by command " + cmd, 1, after.size());
        return (DrawingTool) after.get(0);
    }

    private static int[] bars(Object tool) throws Exception {
        return (int[]) ChartHarness.field(tool, "barIndexes");
    }

    private static double[] prices(Object tool) throws Exception {
        return (double[]) ChartHarness.field(tool, "prices");
    }

    private static double number(Object tool, String name) throws Exception {
        return ((Number) ChartHarness.field(tool, name)).doubleValue();
    }

    /** Back to the pointer and a click on an empty spot, which deselects every drawing. */
    private void deselect(int bar, double price) throws Exception {
        command(2);
        click(x(bar), y(price));
    }

    /**
     * Paints the drawing alone and returns the middles of the painted runs along column x (y < 0) or
     * row y (x < 0), between from and to.
     */
    private List painted(final DrawingTool tool, int x, int y, int from, int to) throws Exception {
        final BufferedImage img = new BufferedImage(row().getWidth(), row().getHeight(), BufferedImage.TYPE_INT_ARGB);
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                Graphics2D g = img.createGraphics();
                g.setClip(0, 0, img.getWidth(), img.getHeight());
                tool.paint(g);
                g.dispose();
            }
        });
        List runs = new ArrayList();
        int start = -1;
        for (int i = from; i <= to + 1; i++) {
            boolean on = i <= to && (img.getRGB(x < 0 ? i : x, x < 0 ? y : i) >>> 24) != 0;
            if (on && start < 0) {
                start = i;
            } else if (!on && start >= 0) {
                runs.add(new Integer((start + i - 1) / 2));
                start = -1;
            }
        }
        return runs;
    }

    private static void assertNear(String what, int expected, Object actual, int tolerance) {
        int a = ((Integer) actual).intValue();
        assertTrue(what + ": expected " + expected + " but was " + a, Math.abs(expected - a) <= tolerance);
    }

    private void assertLevels(String what, List runs, double[] levelPrices) {
        assertEquals(what + " " + runs, levelPrices.length, runs.size());
        for (int i = 0; i < levelPrices.length; i++) {
            assertNear(what + " level " + i, y(levelPrices[i]), runs.get(i), 2);
        }
    }

    private Rectangle plot() {
        return row().getPlotBounds();
    }

    @Test
    public void cursorModeCommandsSetPointerCrosshairAndLineCursors() throws Exception {
        open("draw-cursor", ChartHarness.dailyBars(60));
        int[][] cases = {{4, 1}, {5, 2}, {81, 3}, {2, 0}, {3, 3}};
        for (int i = 0; i < cases.length; i++) {
            command(15);
            command(cases[i][0]);
            assertEquals("command " + cases[i][0], cases[i][1], context().getCursorMode());
            // pointer, move and crosshair put the armed tool down; the line cursors keep it
            assertEquals(cases[i][0] == 5 || cases[i][0] == 81 ? 8 : 0, context().getActiveTool());
        }
    }

    @Test
    public void fibonacciCommandsDrawRetracementTimeZonesFanAndArcs() throws Exception {
        open("draw-fib", ChartHarness.dailyBars(60));
        DrawingTool retracement = draw(8, 20, 110, 30, 140);
        DrawingTool zones = draw(7, 40, 150, 43, 150);
        DrawingTool fan = draw(9, 5, 104, 10, 112);
        DrawingTool arcs = draw(10, 48, 105, 53, 125);
        deselect(2, 155);
        assertEquals("FibonacciRetracement", retracement.getClass().getSimpleName());
        assertEquals("FibonacciTimeZones", zones.getClass().getSimpleName());
        assertEquals("FibRetracementDialog", fan.getClass().getSimpleName());
        assertEquals("FibRetracement", arcs.getClass().getSimpleName());
        assertEquals(20, bars(retracement)[0]);
        assertEquals(30, bars(retracement)[1]);

        // retracement: levels 0, 23.6, 38.2, 50, 61.8 and 100 % of the move back from the second point
        double p0 = prices(retracement)[0];
        double p1 = prices(retracement)[1];
        assertEquals(110, p0, 0.2);
        assertEquals(140, p1, 0.2);
        double[] ratios = {0, 23.6, 38.2, 50, 61.8, 100};
        double[] levels = new double[ratios.length];
        for (int i = 0; i < ratios.length; i++) {
            levels[i] = p1 - ratios[i] * (p1 - p0) / 100;
        }
        int right = plot().x + plot().width - 3;
        assertLevels("retracement", painted(retracement, right, -1, plot().y, plot().y + plot().height), levels);

        // time zones: a line at the first bar, then steps of 3, 3, 6, 9, 15... bars (3 = 43 - 40),
        // as far as the plot reaches (bar 61 stands in the free space after the last bar)
        List lines = painted(zones, -1, plot().y + 5, plot().x, plot().x + plot().width);
        int[] zoneBars = {40, 43, 46, 52, 61};
        assertEquals(zoneBars.length, lines.size());
        for (int i = 0; i < zoneBars.length; i++) {
            assertNear("time zone " + i, x(zoneBars[i]), lines.get(i), 1);
        }

        // fan: lines from the first point through 38.2, 50 and 61.8 % of the move at the second bar
        double f0 = prices(fan)[0];
        double f1 = prices(fan)[1];
        assertLevels("fan", painted(fan, x(10), -1, plot().y, plot().y + plot().height),
                new double[] {f0 + 61.8 * (f1 - f0) / 100, f0 + 50 * (f1 - f0) / 100, f0 + 38.2 * (f1 - f0) / 100});

        // arcs around the first point: their tops lie 38.2, 50 and 61.8 % of the height above it
        int ax = x(48);
        int ay = y(prices(arcs)[0]);
        int dy = Math.abs(y(prices(arcs)[1]) - ay);
        List tops = painted(arcs, ax, -1, plot().y, ay - 30);
        assertEquals(3, tops.size());
        assertNear("arc 61.8", ay - (int) (61.8 * dy / 100), tops.get(0), 1);
        assertNear("arc 50", ay - (int) (50.0 * dy / 100), tops.get(1), 1);
        assertNear("arc 38.2", ay - (int) (38.2 * dy / 100), tops.get(2), 1);
    }

    @Test
    public void gannAndSpeedResistanceCommandsDrawTheirFans() throws Exception {
        open("draw-gann", ChartHarness.dailyBars(60));
        // right to left, so that no press lands on the lines of an earlier fan
        DrawingTool speedArcs = draw(21, 50, 110, 55, 120);
        DrawingTool gann = draw(6, 30, 110, 35, 115);
        DrawingTool speedFan = draw(20, 10, 120, 15, 135);
        deselect(2, 155);
        assertEquals("GannFan", gann.getClass().getSimpleName());
        assertEquals("FibonacciExtension", speedFan.getClass().getSimpleName());
        assertEquals("FibonacciRetracement2", speedArcs.getClass().getSimpleName());

        // Gann fan: at the second bar, the 1x8 ... 8x1 lines stand at 8, 4, 3, 2, 1, 1/2, 1/3, 1/4,
        // 1/8 times the move from the first point (5 up over 5 bars)
        double g0 = prices(gann)[0];
        double step = prices(gann)[1] - g0;
        double[] factors = {8, 4, 3, 2, 1, 1 / 2d, 1 / 3d, 1 / 4d, 1 / 8d};
        double[] levels = new double[factors.length];
        for (int i = 0; i < factors.length; i++) {
            levels[i] = g0 + factors[i] * step;
        }
        assertLevels("gann", painted(gann, x(35), -1, plot().y, plot().y + plot().height), levels);

        // speed resistance fan: 1/3, 2/3 and all of the move at the second bar
        double s0 = prices(speedFan)[0];
        double s1 = prices(speedFan)[1];
        assertLevels("speed fan", painted(speedFan, x(15), -1, plot().y, plot().y + plot().height),
                new double[] {s1, s0 + 66.6 * (s1 - s0) / 100, s0 + 33.3 * (s1 - s0) / 100});
    }

    @Test
    public void lineCommandsDrawTrendHorizontalVerticalAndParallelLines() throws Exception {
        open("draw-lines", ChartHarness.dailyBars(60));
        DrawingTool trend = draw(11, 20, 110, 30, 140);
        assertEquals("MeasureTool", trend.getClass().getSimpleName());
        assertEquals(110, prices(trend)[0], 0.2);
        assertEquals(140, prices(trend)[1], 0.2);
        assertEquals(30, bars(trend)[1]);

        // 12 copies the selected trend line a tenth of the price range higher:
        // (highest high 160 - lowest low 99) / 10 = 6.1
        command(12);
        List all = drawings();
        assertEquals(2, all.size());
        DrawingTool copy = (DrawingTool) all.get(1);
        assertEquals("MeasureTool", copy.getClass().getSimpleName());
        assertEquals(prices(trend)[0] + 6.1, prices(copy)[0], 1e-6);
        assertEquals(prices(trend)[1] + 6.1, prices(copy)[1], 1e-6);
        assertEquals(20, bars(copy)[0]);
        assertEquals(30, bars(copy)[1]);
        assertFalse(trend.isSelected());
        assertTrue(copy.isSelected());

        command(13);
        click(x(45), y(120));
        DrawingTool horizontal = (DrawingTool) drawings().get(2);
        assertEquals("HorizontalLine2", horizontal.getClass().getSimpleName());
        assertEquals(120, prices(horizontal)[0], 0.2);

        command(14);
        click(x(50), y(150));
        DrawingTool vertical = (DrawingTool) drawings().get(0);
        assertEquals("VerticalLine", vertical.getClass().getSimpleName());
        assertEquals(50, bars(vertical)[0]);
        assertEquals(4, drawings().size());
    }

    @Test
    public void shapeCommandsDrawRectangleEllipseAndEditableText() throws Exception {
        open("draw-shapes", ChartHarness.dailyBars(60));
        DrawingTool rectangle = draw(15, 10, 105, 15, 115);
        DrawingTool ellipse = draw(16, 30, 120, 36, 130);
        assertEquals("RectangleTool", rectangle.getClass().getSimpleName());
        assertEquals("EllipseTool", ellipse.getClass().getSimpleName());
        // corners: first bar and price, second bar at the first price, and the opposite pair
        int[] b = bars(ellipse);
        double[] p = prices(ellipse);
        assertEquals(30, b[0]);
        assertEquals(36, b[1]);
        assertEquals(30, b[2]);
        assertEquals(36, b[3]);
        assertEquals(p[0], p[1], 0);
        assertEquals(p[2], p[3], 0);
        assertEquals(120, p[0], 0.2);
        assertEquals(130, p[2], 0.2);

        command(17);
        click(x(45), y(130));
        DrawingTool text = (DrawingTool) drawings().get(drawings().size() - 1);
        assertEquals("TextTool", text.getClass().getSimpleName());
        // the typed letters go into the text, not to the toolbar's shortcuts (T, O, P, 3...)
        key(KeyEvent.VK_T, 'T', 0);
        key(KeyEvent.VK_O, 'o', 0);
        key(KeyEvent.VK_P, 'p', 0);
        key(KeyEvent.VK_SPACE, ' ', 0);
        key(KeyEvent.VK_3, '3', 0);
        assertEquals("Top 3", ChartHarness.field(text, "text").toString());
        assertEquals(10, context().getActiveTool());
        assertEquals(1, context().getCursorMode());
        // Enter ends the editing: the shortcuts work again
        key(KeyEvent.VK_ENTER, '\n', 0);
        key(KeyEvent.VK_3, '3', 0);
        assertEquals("Top 3", ChartHarness.field(text, "text").toString());
        assertEquals(2, context().getCursorMode());

        // a click selects the text, a double click edits it again
        command(2);
        click(x(45) + 5, y(prices(text)[0]) + 10);
        assertTrue(text.isSelected());
        mouse(MouseEvent.MOUSE_CLICKED, x(45) + 5, y(prices(text)[0]) + 10, InputEvent.BUTTON1_MASK, 2);
        key(KeyEvent.VK_X, 'x', 0);
        assertEquals("Top 3x", ChartHarness.field(text, "text").toString());
    }

    @Test
    public void quadrantAndTironeCommandsDrawLevelsOfTheBarRange() throws Exception {
        open("draw-levels", ChartHarness.dailyBars(60));
        // bars 20 to 30: lows 119 to 129, highs 121 to 131, so the range is 119 to 131
        DrawingTool quadrant = draw(18, 20, 125, 30, 125);
        DrawingTool tirone = draw(19, 40, 140, 46, 140);
        assertEquals("RetracementLine", quadrant.getClass().getSimpleName());
        assertEquals("PitchforkTool", tirone.getClass().getSimpleName());
        double[] q = (double[]) ChartHarness.field(quadrant, "levelValues");
        assertEquals(131, q[0], 1e-9);
        assertEquals(128, q[1], 1e-9);
        assertEquals(125, q[2], 1e-9);
        assertEquals(122, q[3], 1e-9);
        assertEquals(119, q[4], 1e-9);
        // bars 40 to 46: range 139 to 147; top = 147 - 8 / 3, middle = 139 + 4, bottom = 139 + 8 / 3
        double[] t = (double[]) ChartHarness.field(tirone, "levelValues");
        assertEquals(147 - 8 / 3d, t[0], 1e-9);
        assertEquals(147 - 8 / 3d, t[1], 1e-9);
        assertEquals(143, t[2], 1e-9);
        assertEquals(139 + 8 / 3d, t[3], 1e-9);
        assertEquals(139 + 8 / 3d, t[4], 1e-9);
    }

    /** Daily bars whose closes at bars 10 to 14 are 100, 104, 102, 108, 106 (high close + 1, low close - 1). */
    private static Quote[] regressionBars() {
        Quote[] bars = ChartHarness.dailyBars(60);
        float[] closes = {100, 104, 102, 108, 106};
        for (int i = 0; i < closes.length; i++) {
            Quote q = bars[10 + i];
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(q.getYear(), q.getMonth() - 1, q.getDay());
            bars[10 + i] = new CsvQuote(c, closes[i] - 0.5f, closes[i] + 1, closes[i] - 1, closes[i], 1000);
        }
        return bars;
    }

    @Test
    public void regressionCommandsFitTheClosesAndDrawTheirBands() throws Exception {
        open("draw-regression", regressionBars());
        // least squares over x = 0..4, y = 100, 104, 102, 108, 106: slope 16 / 10 = 1.6, start
        // 104 - 2 * 1.6 = 100.8, end 100.8 + 4 * 1.6 = 107.2
        int[] cmds = {22, 23, 24, 25};
        String[] kinds = {"HorizontalLine", "ErrorBand", "StandardErrorChannel", "StandardDeviationChannel"};
        // bands: none; largest distance of a high or low from the line (high 109 at 105.6);
        // sqrt(residual squares 14.4 / (5 - 2)); sqrt(deviations from the mean 40 / (5 - 1))
        double[] bands = {0, 3.4, Math.sqrt(4.8), Math.sqrt(10)};
        for (int i = 0; i < cmds.length; i++) {
            command(30);
            DrawingTool line = draw(cmds[i], 10, 120, 14, 120);
            assertEquals(kinds[i], line.getClass().getSimpleName());
            assertEquals(10, bars(line)[0]);
            assertEquals(14, bars(line)[1]);
            assertEquals(100.8, prices(line)[0], 1e-9);
            assertEquals(107.2, prices(line)[1], 1e-9);
            assertEquals(kinds[i], bands[i], number(line, "bandOffset"), 1e-9);
        }
    }

    @Test
    public void drawingsAreSelectedDraggedAndOpenTheirDialog() throws Exception {
        open("draw-edit", ChartHarness.dailyBars(60));
        DrawingTool trend = draw(11, 20, 110, 30, 140);
        deselect(45, 105);
        assertFalse(trend.isSelected());

        // a press on the line grabs it, a drag moves both points by the bars and price dragged
        // (prices kept to the 0.01 price step)
        double[] p = prices(trend).clone();
        int grabY = y((p[0] + p[1]) / 2);
        double moved = row().yToValue(grabY - 30) - row().yToValue(grabY);
        drag(x(25), grabY, x(28), grabY - 30);
        assertTrue(trend.isSelected());
        assertEquals(23, bars(trend)[0]);
        assertEquals(33, bars(trend)[1]);
        assertEquals(p[0] + moved, prices(trend)[0], 0.005);
        assertEquals(p[1] + moved, prices(trend)[1], 0.005);

        // a drag on a handle moves that point alone
        drag(x(33), y(prices(trend)[1]), x(36), y(150));
        assertEquals(23, bars(trend)[0]);
        assertEquals(36, bars(trend)[1]);
        assertEquals(p[0] + moved, prices(trend)[0], 0.005);
        assertEquals(row().yToValue(y(150)), prices(trend)[1], 0.005);

        // a right click opens the drawing's properties dialog; its item 6 is "extend right"
        final double[] before = prices(trend).clone();
        final MouseEvent rightPress = mouseEvent(MouseEvent.MOUSE_PRESSED, x(30), y(before[0] + (before[1] - before[0]) * 7 / 13), RIGHT, 1);
        Window dialog = rightClickDialog(rightPress);
        assertSame(trend, ChartHarness.field(dialog, "tool"));
        javax.swing.JCheckBox extendRight = (javax.swing.JCheckBox) ((List) ChartHarness.field(dialog, "components")).get(6);
        clickButtons(dialog, extendRight, indicators.LabelKeys.OK_BUTTON);
        assertFalse(dialog.isShowing());
        assertTrue(((Boolean) ChartHarness.field(trend, "extendRight")).booleanValue());

        // closing it leaves the drawing as it was
        final Window shown = rightClickDialog(rightPress);
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING));
            }
        });
        ChartHarness.flush();
        assertFalse(shown.isShowing());
        assertEquals(before[0], prices(trend)[0], 0);
        assertEquals(before[1], prices(trend)[1], 0);
        assertEquals(1, drawings().size());

        // a retracement drawn right to left is grabbed on its trend line as well
        DrawingTool retracement = draw(8, 30, 110, 20, 140);
        drag(x(22), y(134), x(25), y(134));
        assertEquals(33, bars(retracement)[0]);
        assertEquals(23, bars(retracement)[1]);
    }

    /** Sends the right press later and waits for the drawing's properties dialog it opens. */
    private Window rightClickDialog(final MouseEvent rightPress) throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                row().dispatchEvent(rightPress);
            }
        });
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            Window[] windows = Window.getWindows();
            for (int k = 0; k < windows.length; k++) {
                if (windows[k].isShowing() && windows[k] instanceof indicators.SplitLayoutDialog) {
                    return windows[k];
                }
            }
        }
        throw new AssertionError("no properties dialog");
    }

    /** Clicks the box (if one is given), then the dialog's button that has the label key. */
    private static void clickButtons(Window dialog, final javax.swing.AbstractButton box, Long labelKey) throws Exception {
        String label = indicators.Messages.getProvider().getText(labelKey);
        List buttons = ChartHarness.components(dialog, javax.swing.JButton.class);
        for (int i = 0; i < buttons.size(); i++) {
            final javax.swing.JButton button = (javax.swing.JButton) buttons.get(i);
            if (label.equals(button.getText())) {
                ChartHarness.onEdt(new Runnable() {
                    public void run() {
                        if (box != null) {
                            box.doClick();
                        }
                        button.doClick();
                    }
                });
                ChartHarness.flush();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The pixels of the row where the screen still shows something else, the pointer gone from the row. */
    private int staleOnScreen() throws Exception {
        mouse(MouseEvent.MOUSE_EXITED, 0, 0, 0, 0);
        return ChartHarness.staleOnScreen(row());
    }

    @Test
    public void placedAndDraggedDrawingsAreRedrawn() throws Exception {
        open("draw-redrawn", ChartHarness.dailyBars(60));
        // placing a drawing drags its last point as a handle is dragged
        draw(7, 40, 150, 43, 150);
        assertEquals(0, staleOnScreen());
    }

    @Test
    public void zoomToARangeShowsTheBoxsBarsAndPrices() throws Exception {
        open("draw-zoom", ChartHarness.dailyBars(60));
        command(76);
        double pixel = row().yToValue(plot().y) - row().yToValue(plot().y + 1);
        // a box over bars 20 to 30 (lows 119 to 129, highs 121 to 131, the highest on its last bar),
        // from price 128, cutting into the last bars, down to 110
        drag(x(20), y(128), x(30), y(110));
        ChartHarness.onScreen(row());
        assertEquals(20, context().getStartIndex());
        assertEquals(31, context().getEndIndex());
        // the plot's top and bottom stand at the box's prices, within the unzoomed view's whole pixels its margins are counted in
        assertEquals(128, row().yToValue(plot().y), 2 * pixel);
        assertEquals(110, row().yToValue(plot().y + plot().height), 2 * pixel);
        // a box with no height, right after, zooms to its bars, 24 to 28 (lows 123 to 127, highs 125 to 129), all in the plot
        drag(x(24), y(126), x(28), y(126));
        ChartHarness.onScreen(row());
        assertEquals(24, context().getStartIndex());
        assertEquals(29, context().getEndIndex());
        assertTrue(row().yToValue(plot().y) >= 129 && row().yToValue(plot().y + plot().height) <= 123);
    }

    @Test
    public void deleteCommandsRemoveTheSelectedDrawingOrAll() throws Exception {
        open("draw-delete", ChartHarness.dailyBars(60));
        DrawingTool rectangle = draw(15, 5, 105, 10, 110);
        DrawingTool fib = draw(8, 20, 120, 25, 125);
        DrawingTool trend = draw(11, 40, 140, 45, 150);
        assertTrue(trend.isSelected());
        command(40);
        assertEquals(2, drawings().size());
        assertFalse(drawings().contains(trend));
        assertEquals(0, context().getActiveTool());

        // the Del key on the row removes the selected drawing too
        click(x(7), y(107));
        assertTrue(rectangle.isSelected());
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
        assertEquals(1, drawings().size());
        assertSame(fib, drawings().get(0));

        draw(16, 30, 130, 35, 135);
        deselect(50, 105);
        command(30);
        assertTrue(drawings().isEmpty());
    }

    @Test
    public void workspaceKeepsEveryKindOfDrawingAndTemplateDropsThem() throws Exception {
        open("draw-workspace", ChartHarness.dailyBars(60));
        // right to left, so that no press lands on an earlier drawing; the full-width line comes last
        int[] cmds = {6, 7, 8, 9, 10, 11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 13};
        List kinds = new ArrayList();
        for (int i = 0; i < cmds.length; i++) {
            int bar = 56 - 3 * i;
            kinds.add(draw(cmds[i], bar, 100 + bar, bar + 2, 105 + bar).getClass().getSimpleName());
            command(2);
        }
        DrawingTool gann = (DrawingTool) drawings().get(3);
        assertEquals("GannFan", gann.getClass().getSimpleName());
        final double[] gannPrices = prices(gann).clone();
        final HashMap[] saved = new HashMap[2];
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                saved[0] = h.chart.saveWorkspace();
                saved[1] = h.chart.saveTemplate();
            }
        });
        h.close();

        for (int k = 0; k < 2; k++) {
            open("draw-workspace-" + k, ChartHarness.dailyBars(60));
            final HashMap state = saved[k];
            ChartHarness.onEdt(new Runnable() {
                public void run() {
                    h.chart.loadTemplate(state);
                }
            });
            ChartHarness.flush();
            if (k == 0) {
                List restored = new ArrayList();
                for (Object d : drawings()) {
                    restored.add(d.getClass().getSimpleName());
                }
                List expected = new ArrayList(kinds);
                java.util.Collections.sort(expected);
                java.util.Collections.sort(restored);
                assertEquals(expected, restored);
                DrawingTool again = (DrawingTool) drawings().get(3);
                assertEquals("GannFan", again.getClass().getSimpleName());
                assertEquals(56, bars(again)[0]);
                assertEquals(58, bars(again)[1]);
                assertEquals(gannPrices[0], prices(again)[0], 1e-9);
                assertEquals(gannPrices[1], prices(again)[1], 1e-9);
            } else {
                assertTrue(drawings().isEmpty());
            }
            h.close();
        }
        h = null;
    }
}
