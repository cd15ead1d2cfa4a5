package com.ixrilio.atc.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.ixrilio.bean.listeners.ChartListener;

import blue.util.Util;
import indicators.AboutDialog;
import indicators.BaseIndicator2;
import indicators.ChartContext;
import indicators.IndicatorDialog;
import indicators.LogWindow;
import indicators.PrintThread;
import indicators.PropertyDialog;
import indicators.StringTable;
import indicators.TemplateDialog;
import indicators.TrendLineIndicator;

/** The host's view, window and file commands (IttChart.OnCommand), behind the licence gate. */
public class ViewCommandsTest {

    private ChartHarness h;

    @After
    public void tearDown() throws Exception {
        if (h != null) {
            h.close();
        }
    }

    private void send(final int... ids) throws Exception {
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                for (int i = 0; i < ids.length; i++) {
                    h.chart.OnCommand(ids[i]);
                }
            }
        });
        ChartHarness.flush();
    }

    /** For a command that shows a modal dialog at once: the test drives the dialog meanwhile. */
    private void sendLater(final int id) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                h.chart.OnCommand(id);
            }
        });
    }

    private ChartContext context() {
        return h.chart.chart.getContext();
    }

    private int visibleBars() {
        return context().getMaxVisible(context().getAvailableWidth());
    }

    /** Paints the whole chart into an image, so each row works out its scale. */
    private BufferedImage render() throws Exception {
        final BufferedImage image = new BufferedImage(h.chart.getWidth(), h.chart.getHeight(), BufferedImage.TYPE_INT_RGB);
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                h.chart.paint(image.getGraphics());
            }
        });
        return image;
    }

    private static Window waitForWindow(final Class type) throws Exception {
        final Window[] found = new Window[1];
        for (int i = 0; i < 200 && found[0] == null; i++) {
            ChartHarness.onEdt(new Runnable() {
                public void run() {
                    Window[] windows = Window.getWindows();
                    for (int k = 0; k < windows.length; k++) {
                        if (type.isInstance(windows[k]) && windows[k].isShowing()) {
                            found[0] = windows[k];
                        }
                    }
                }
            });
            Thread.sleep(50);
        }
        assertNotNull("no " + type.getName() + " shown", found[0]);
        return found[0];
    }

    private static void hide(final Window window) throws Exception {
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                window.setVisible(false);
            }
        });
    }

    private static void click(final javax.swing.AbstractButton button) throws Exception {
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    private static List threadsOf(Class type) {
        List found = new ArrayList();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(t)) {
                found.add(t);
            }
        }
        return found;
    }

    private static void joinAll(Class type) throws Exception {
        for (Object t : threadsOf(type)) {
            ((Thread) t).join(10000);
        }
    }

    /** Records what the chart sends to the host ("method arg arg ..."), passing it on to the host. */
    private List recordHostEvents() throws Exception {
        final List events = Collections.synchronizedList(new ArrayList());
        Object internal = ChartHarness.field(h.chart, "internalChartlistener");
        java.lang.reflect.Field f = internal.getClass().getDeclaredField("externalChartListener");
        f.setAccessible(true);
        f.set(internal, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ChartListener.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        StringBuffer event = new StringBuffer(m.getName());
                        for (int i = 0; args != null && i < args.length; i++) {
                            event.append(' ').append(args[i]);
                        }
                        events.add(event.toString());
                        return m.invoke(h, args);
                    }
                }));
        return events;
    }

    @Test
    public void gridScrollZoomAndDefaultSize() throws Exception {
        h = ChartHarness.open("view-grid-zoom");
        h.load(ChartHarness.dailyBars(400));
        send(27);
        assertEquals(1, context().getStyle());
        send(28);
        assertEquals(2, context().getStyle());
        send(29);
        assertEquals(0, context().getStyle());

        final int shown = visibleBars();
        final int first = context().getStartIndex();
        // zoom in shows a fifth fewer bars, zoom out a quarter more
        send(34);
        int in = visibleBars();
        assertEquals(shown - shown / 5, in, 1);
        // back 5 bars, forward 5 bars
        int start = context().getStartIndex();
        assertTrue(start > 5);
        send(31);
        assertEquals(start - 5, context().getStartIndex());
        send(32);
        assertEquals(start, context().getStartIndex());
        send(33);
        assertEquals(in + in / 4, visibleBars(), 1);
        // the default size brings back the first view
        send(34, 34, 31);
        send(54);
        assertEquals(shown, visibleBars());
        assertEquals(first, context().getStartIndex());
    }

    @Test
    public void logAndLinearScale() throws Exception {
        h = ChartHarness.open("view-scale");
        h.load(ChartHarness.dailyBars(120));
        BaseIndicator2 prices = h.chart.chart.getMainIndicator();
        send(36);
        render();
        assertEquals(ChartContext.MODE_NONE, context().getMode());
        // log scale: equal ratios lie equally far apart
        int step = prices.valueToY(100) - prices.valueToY(200);
        assertTrue(step > 10);
        assertEquals(step, prices.valueToY(200) - prices.valueToY(400), 1);
        assertTrue(prices.valueToY(200) - prices.valueToY(300) < step);
        send(37);
        render();
        assertEquals(ChartContext.MODE_ALL, context().getMode());
        // linear scale: equal differences lie equally far apart
        step = prices.valueToY(100) - prices.valueToY(150);
        assertTrue(step > 10);
        assertEquals(step, prices.valueToY(150) - prices.valueToY(200), 1);
    }

    @Test
    public void nameDistributionMaximiseAndScrollbar() throws Exception {
        h = ChartHarness.open("view-toggles");
        h.load(ChartHarness.dailyBars(400));
        // the instrument's name shows before the values of the price row's header, and goes again
        BaseIndicator2 prices = h.chart.chart.getMainIndicator();
        java.awt.Rectangle header = new java.awt.Rectangle(0, 0, prices.getWidth(), prices.getPlotBounds().y);
        BufferedImage plain = ChartHarness.onScreen(prices);
        send(53);
        assertTrue(context().isTooltipShown());
        assertEquals("Name", prices.getLabel());
        assertTrue(ChartHarness.differing(plain, ChartHarness.onScreen(prices), header) > 0);
        send(52);
        assertFalse(context().isTooltipShown());
        assertEquals(0, ChartHarness.differing(plain, ChartHarness.onScreen(prices), header));

        send(26);
        assertTrue(context().isReversed());
        assertEquals(90, context().getRow(0).getPlotLeft());
        send(26);
        assertFalse(context().isReversed());

        send(76);
        assertTrue(context().isMaximized());
        send(76);
        assertFalse(context().isMaximized());

        JComponent scrollbar = (JComponent) ChartHarness.field(h.chart.chart, "scrollModel");
        int height = scrollbar.getHeight();
        send(58);
        assertEquals(12, scrollbar.getHeight());
        send(57);
        assertEquals(height, scrollbar.getHeight());
        assertTrue(height > 12);
    }

    @Test
    public void chartTypeCommandsSetTheMainRowType() throws Exception {
        h = ChartHarness.open("view-types");
        h.load(ChartHarness.dailyBars(60));
        int[][] types = {{45, 101}, {46, 100}, {47, 104}, {48, 103}, {49, 102}, {77, 105}};
        for (int i = 0; i < types.length; i++) {
            send(types[i][0]);
            render();
            assertEquals(types[i][1], h.chart.chart.getMainIndicator().getChartType());
            // equivolume and candle volume draw bars as wide as their volume
            assertEquals(types[i][0] == 47 || types[i][0] == 48, context().isScaled());
        }
        // TD lines replace the main row and keep its chart type; again restores the price row
        send(41);
        render();
        assertTrue(context().getRow(0) instanceof TrendLineIndicator);
        assertEquals(105, h.chart.chart.getMainIndicator().getChartType());
        send(41);
        assertEquals(17, context().getFirstRowKey());
        assertEquals(BaseIndicator2.class, context().getRow(0).getClass());
    }

    private static void assertSameImage(BufferedImage expected, BufferedImage actual) {
        assertNotNull(actual);
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y += 7) {
            for (int x = 0; x < expected.getWidth(); x += 7) {
                assertEquals(expected.getRGB(x, y) & 0xffffff, actual.getRGB(x, y) & 0xffffff);
            }
        }
    }

    @Test
    public void snapshotWritesJpegBmpAndPng() throws Exception {
        h = ChartHarness.open("view-snapshot");
        h.load(ChartHarness.dailyBars(60));
        File dir = new File("target/snapshots");
        dir.mkdirs();
        final File jpeg = new File(dir, "chart.jpg");
        jpeg.delete();
        sendLater(44);
        waitForWindow(JDialog.class);
        final JFileChooser chooser = (JFileChooser) ChartHarness.field(h.chart.comm, "fileChooser");
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                chooser.setSelectedFile(jpeg);
                chooser.approveSelection();
            }
        });
        ChartHarness.flush();
        joinAll(indicators.JpegWriterThread.class);
        final BufferedImage[] shot = new BufferedImage[1];
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                shot[0] = (BufferedImage) context().createSnapshot();
            }
        });
        BufferedImage read = ImageIO.read(jpeg);
        assertNotNull(read);
        assertEquals(shot[0].getWidth(), read.getWidth());
        assertEquals(shot[0].getHeight(), read.getHeight());
        // the other two formats of the file chooser, written the way saveImage writes them
        File bmp = new File(dir, "chart.bmp");
        File png = new File(dir, "chart.png");
        Util.saveImageThreadB(shot[0], bmp);
        Util.saveImageThreadC(shot[0], png);
        joinAll(indicators.BmpWriterThread.class);
        joinAll(indicators.EncodedWriterThread.class);
        assertSameImage(shot[0], ImageIO.read(bmp));
        assertSameImage(shot[0], ImageIO.read(png));
    }

    private static JCheckBox checkBox(PropertyDialog dialog, int row) throws Exception {
        return (JCheckBox) ((List) ChartHarness.field(dialog, "components")).get(row);
    }

    private static JButton button(PropertyDialog dialog, String command) {
        List buttons = ChartHarness.components(dialog.getContentPane(), JButton.class);
        for (int i = 0; i < buttons.size(); i++) {
            if (command.equals(((JButton) buttons.get(i)).getActionCommand())) {
                return (JButton) buttons.get(i);
            }
        }
        throw new AssertionError("no button " + command);
    }

    @Test
    public void settingsDialogAppliesCancelsAndRestoresDefaults() throws Exception {
        h = ChartHarness.open("view-settings");
        h.load(ChartHarness.dailyBars(60));
        boolean markers = context().isShowMarkers();
        boolean defaultMarkers = ((Boolean) ChartHarness.field(context(), "savedMarkers")).booleanValue();
        // row 2 of the settings is "show markers"
        send(35);
        PropertyDialog dialog = (PropertyDialog) waitForWindow(PropertyDialog.class);
        click(checkBox(dialog, 2));
        click(button(dialog, "ok"));
        assertEquals(!markers, context().isShowMarkers());
        assertFalse(dialog.isShowing());

        send(35);
        waitForWindow(PropertyDialog.class);
        click(checkBox(dialog, 2));
        click(button(dialog, "cancel"));
        assertEquals(!markers, context().isShowMarkers());
        assertFalse(dialog.isShowing());

        send(35);
        waitForWindow(PropertyDialog.class);
        click(button(dialog, "defaults"));
        assertEquals(defaultMarkers, context().isShowMarkers());
        assertEquals(defaultMarkers, checkBox(dialog, 2).isSelected());
        hide(dialog);
    }

    @Test
    public void templateDialogButtonFiresOneHostEvent() throws Exception {
        h = ChartHarness.open("view-templates");
        h.load(ChartHarness.dailyBars(30));
        List events = recordHostEvents();
        sendLater(43);
        TemplateDialog dialog = (TemplateDialog) waitForWindow(TemplateDialog.class);
        assertEquals(Arrays.asList(new String[] {"loadTemplateEvent 0 ", "loadWorkspaceEvent 0 "}), events);
        final JTextField name = (JTextField) ChartHarness.field(dialog, "templateNameField");
        final JButton save = (JButton) ChartHarness.field(dialog, "saveButton");
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                name.setText("mine");
                save.doClick();
            }
        });
        for (int i = 0; i < 200 && !(events.size() > 2 && save.isEnabled()); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertEquals(Arrays.asList(new String[] {"loadTemplateEvent 0 ", "loadWorkspaceEvent 0 ",
                "saveTemplateEvent 0 mine"}), events);
        assertTrue(((java.util.Map) ChartHarness.field(h, "templates")).containsKey("0:mine"));
        hide(dialog);
    }

    @Test
    public void windowCommandsOpenTheirWindows() throws Exception {
        h = ChartHarness.open("view-windows");
        h.load(ChartHarness.dailyBars(30));
        // the help and service links come with the licence document
        StringTable.register(StringTable.key600, "https://help.invalid/chart");
        StringTable.register(StringTable.key500, "https://services.invalid/");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            send(1, 51, 79, 80);
        } finally {
            System.setOut(out);
        }
        String lines = printed.toString();
        assertTrue(lines, lines.contains("open https://help.invalid/chart"));
        assertTrue(lines, lines.contains("open https://services.invalid/"));
        assertTrue(lines, lines.contains("jEdit stand-in: openEditor requested"));
        assertTrue(lines, lines.contains("ImportExportEngine stand-in: start requested from indicators.ChartPanel3"));

        send(82);
        Window log = waitForWindow(LogWindow.class);
        assertEquals(5 + 1, ChartHarness.components(log, JCheckBox.class).size());
        hide(log);

        send(78);
        IndicatorDialog history = (IndicatorDialog) waitForWindow(IndicatorDialog.class);
        assertEquals("SYM", history.getTitle());
        JTable table = (JTable) ChartHarness.components(history.getContentPane(), JTable.class).get(0);
        assertEquals(30, table.getRowCount());
        assertEquals("129.00", table.getValueAt(29, 5));
        assertEquals("02/01/2025", table.getValueAt(0, 0));
        hide(history);

        sendLater(0);
        Window about = waitForWindow(AboutDialog.class);
        assertSame(about, ChartHarness.field(h.chart.comm, "helpDialog"));
        hide(about);
        assertTrue(h.errors.isEmpty());
    }

    @Test
    public void printRunsUpToThePrintServiceWithoutHanging() throws Exception {
        h = ChartHarness.open("view-print");
        h.load(ChartHarness.dailyBars(30));
        final List failures = new ArrayList();
        send(56);
        List printing = threadsOf(PrintThread.class);
        assertEquals(1, printing.size());
        Thread thread = (Thread) printing.get(0);
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                failures.add(e);
            }
        });
        // without a printer the print service says so; with one, its print dialog shows: cancel it
        Window asked = waitForWindow(JDialog.class);
        hide(asked);
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertTrue(failures.toString(), failures.isEmpty());
    }

    @Test
    public void refreshAsksTheHostForThePeriodShown() throws Exception {
        h = ChartHarness.open("view-refresh");
        h.load(ChartHarness.dailyBars(30));
        send(74);
        assertTrue(h.events.toString(), h.events.contains("frequencyChangedEvent 0 8 SYM"));
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                h.chart.setFrequency(9);
            }
        });
        send(74);
        assertTrue(h.events.toString(), h.events.contains("frequencyChangedEvent 0 9 SYM"));
    }
}
