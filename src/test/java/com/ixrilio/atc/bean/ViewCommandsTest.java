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
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.ixrilio.bean.data.Quote;
import com.ixrilio.bean.listeners.ChartListener;

import indicators.AboutDialog;
import indicators.BaseIndicator2;
import indicators.ChartContext;
import indicators.IndicatorDialog;
import indicators.LabelKeys;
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

        // zoomed in, the scroller pages back while the track left of its view is held, and stops once the
        // pointer leaves it
        send(34);
        indicators.RangeSlider slider = (indicators.RangeSlider) ChartHarness.field(h.chart.chart, "scrollModel");
        holdAndLeave(slider, indicators.BaseSlider.BEFORE_THUMB, java.awt.event.MouseEvent.MOUSE_DRAGGED);
        // so does its held left arrow
        holdAndLeave(slider, indicators.BaseSlider.START_ARROW, java.awt.event.MouseEvent.MOUSE_EXITED);
    }

    /** Holds the scroller's part down, moves the pointer off it by the given event, checks that the value then stays, and lets go. */
    private static void holdAndLeave(final indicators.RangeSlider slider, indicators.SliderPart part, final int leave)
            throws Exception {
        int x = 0;
        while (slider.hitTest(x, 2) != part) {
            x++;
        }
        final int at = x;
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                slider.dispatchEvent(new java.awt.event.MouseEvent(slider, java.awt.event.MouseEvent.MOUSE_PRESSED, 0,
                        java.awt.event.MouseEvent.BUTTON1_DOWN_MASK, at, 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
                slider.dispatchEvent(new java.awt.event.MouseEvent(slider, leave, 0,
                        java.awt.event.MouseEvent.BUTTON1_DOWN_MASK, at, -40, 0, false, 0));
            }
        });
        int held = slider.getValue();
        Thread.sleep(500);
        ChartHarness.flush();
        assertEquals(held, slider.getValue());
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                slider.dispatchEvent(new java.awt.event.MouseEvent(slider, java.awt.event.MouseEvent.MOUSE_RELEASED, 0,
                        0, at, -40, 1, false, java.awt.event.MouseEvent.BUTTON1));
            }
        });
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

    @Test
    public void snapshotWritesTheFormatOfTheChosenFilter() throws Exception {
        h = ChartHarness.open("view-snapshot");
        h.load(ChartHarness.dailyBars(60));
        File dir = new File("target/snapshots");
        dir.mkdirs();
        // the filters in the order they were added: JPEG, PNG, BMP; then PNG and BMP 3 pixels wider (BMP rows padded)
        String[] formats = {"jpeg", "png", "bmp"};
        for (int i = 0; i < 5; i++) {
            final File file = new File(dir, "chart" + i);
            file.delete();
            if (i == 3) {
                ChartHarness.onEdt(new Runnable() {
                    public void run() {
                        h.chart.getTopLevelAncestor().setSize(1003, 650);
                        h.chart.getTopLevelAncestor().validate();
                    }
                });
                ChartHarness.onScreen(h.chart); // the rows repainted at the new width
            }
            sendLater(44);
            JDialog dialog = (JDialog) waitForWindow(JDialog.class);
            final JFileChooser chooser = (JFileChooser) ChartHarness.components(dialog.getContentPane(),
                    JFileChooser.class).get(0);
            final int filter = i % 3 + i / 3;
            ChartHarness.onEdt(new Runnable() {
                public void run() {
                    chooser.setFileFilter(chooser.getChoosableFileFilters()[filter]);
                    chooser.setSelectedFile(file);
                    chooser.approveSelection();
                }
            });
            ChartHarness.flush();
            joinAll(indicators.JpegWriterThread.class);
            joinAll(indicators.EncodedWriterThread.class);
            joinAll(indicators.BmpWriterThread.class);
            javax.imageio.stream.ImageInputStream in = ImageIO.createImageInputStream(file);
            assertEquals(formats[filter], ((javax.imageio.ImageReader) ImageIO.getImageReaders(in).next())
                    .getFormatName().toLowerCase());
            in.close();
            BufferedImage image = ImageIO.read(file);
            assertNotNull(image);
            if (filter == 2) {
                // the header's file size is the file's; each pixel is the PNG's
                byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
                assertEquals(bytes.length, java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(2));
                BufferedImage png = ImageIO.read(new File(dir, "chart" + (i - 1)));
                assertEquals(i == 2 ? 1000 : 1003, png.getWidth());
                assertEquals(0, ChartHarness.differing(png, image, new java.awt.Rectangle(png.getWidth(), png.getHeight())));
            }
        }
    }

    private static JCheckBox checkBox(PropertyDialog dialog, int row) throws Exception {
        return (JCheckBox) ((List) ChartHarness.field(dialog, "components")).get(row);
    }

    /** The button of a dialog whose label is that of the label key. */
    private static JButton button(Window dialog, Long labelKey) {
        String label = indicators.Messages.getProvider().getText(labelKey);
        List buttons = ChartHarness.components(dialog, JButton.class);
        for (int i = 0; i < buttons.size(); i++) {
            if (label.equals(((JButton) buttons.get(i)).getText())) {
                return (JButton) buttons.get(i);
            }
        }
        throw new AssertionError("no button " + label);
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
        click(button(dialog, LabelKeys.OK_BUTTON));
        assertEquals(!markers, context().isShowMarkers());
        assertFalse(dialog.isShowing());

        send(35);
        waitForWindow(PropertyDialog.class);
        // with auto apply ticked (the last box) the change shows at once; Cancel takes it back
        List boxes = ChartHarness.components(dialog, JCheckBox.class);
        click((JCheckBox) boxes.get(boxes.size() - 1));
        click(checkBox(dialog, 2));
        assertEquals(markers, context().isShowMarkers());
        click(button(dialog, LabelKeys.CANCEL_BUTTON));
        assertEquals(!markers, context().isShowMarkers());
        assertFalse(dialog.isShowing());

        send(35);
        waitForWindow(PropertyDialog.class);
        click(button(dialog, LabelKeys.DEFAULTS_BUTTON));
        assertEquals(defaultMarkers, context().isShowMarkers());
        assertEquals(defaultMarkers, checkBox(dialog, 2).isSelected());
        hide(dialog);
    }

    /** Types a name (or picks it in the list), clicks a button of the templates dialog and waits for its task. */
    private void press(final TemplateDialog dialog, final JList list, final JTextField name, final String pick,
            final String typed, Long labelKey, List events) throws Exception {
        final JButton button = button(dialog, labelKey);
        int before = events.size();
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                if (pick != null) {
                    list.setSelectedValue(pick, false);
                }
                if (typed != null) {
                    name.setText(typed);
                }
                button.doClick();
            }
        });
        JButton save = button(dialog, LabelKeys.SAVE_BUTTON);
        for (int i = 0; i < 200 && !(events.size() > before && save.isEnabled()); i++) {
            Thread.sleep(50);
        }
        ChartHarness.flush();
    }

    @Test
    public void templateDialogButtonsSendTheirOwnHostEvent() throws Exception {
        h = ChartHarness.open("view-templates");
        h.load(ChartHarness.dailyBars(30));
        List events = recordHostEvents();
        sendLater(43);
        TemplateDialog dialog = (TemplateDialog) waitForWindow(TemplateDialog.class);
        assertEquals(Arrays.asList(new String[] {"loadTemplateEvent 0 ", "loadWorkspaceEvent 0 "}), events);
        events.clear();
        final JTabbedPane tabs = (JTabbedPane) ChartHarness.components(dialog, JTabbedPane.class).get(0);
        int rows = context().getRowCount();
        String[] kinds = {"Template", "Workspace"};
        for (int k = 0; k < 2; k++) {
            final int tab = k;
            ChartHarness.onEdt(new Runnable() {
                public void run() {
                    tabs.setSelectedIndex(tab);
                }
            });
            JList list = (JList) ChartHarness.components(dialog, JList.class).get(k);
            JTextField name = (JTextField) ChartHarness.components(dialog, JTextField.class).get(k);
            press(dialog, list, name, null, "a", LabelKeys.SAVE_BUTTON, events);
            ChartHarness.onEdt(new Runnable() {
                public void run() {
                    h.chart.OnAddIndicator(24);
                }
            });
            assertEquals(rows + 1, context().getRowCount());
            press(dialog, list, name, null, "b", LabelKeys.SAVE_BUTTON, events);
            press(dialog, list, name, "a", null, LabelKeys.LOAD_BUTTON, events);
            assertEquals(kinds[k], rows, context().getRowCount());
            press(dialog, list, name, "b", "c", LabelKeys.RENAME_BUTTON, events);
            press(dialog, list, name, "c", null, LabelKeys.DELETE_BUTTON, events);
            assertEquals(Arrays.asList(new String[] {"a"}), Collections.list(((java.util.Vector) ChartHarness.field(dialog,
                    kinds[k].toLowerCase() + "s")).elements()));
        }
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                tabs.setSelectedIndex(0);
            }
        });
        press(dialog, (JList) ChartHarness.components(dialog, JList.class).get(0), null, "a", null, LabelKeys.USE_BUTTON,
                events);
        // daily bars (period code 8) of the harness's instrument
        String ws = " 8 SYM EXCH Name 2";
        assertEquals(Arrays.asList(new String[] {"saveTemplateEvent 0 a", "saveTemplateEvent 0 b",
                "loadTemplateEvent 0 a", "renameTemplateEvent 0 b c", "deleteTemplateEvent 0 c",
                "saveWorkspaceEvent 0 a" + ws, "saveWorkspaceEvent 0 b" + ws, "loadWorkspaceEvent 0 a",
                "renameWorkspaceEvent 0 b c", "deleteWorkspaceEvent 0 c", "setDefaultTemplateEvent 0 a"}), events);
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
        final List reached = new ArrayList();
        System.setOut(new PrintStream(printed, true) {
            public void println(String line) {
                StackTraceElement[] stack = new Throwable().getStackTrace();
                for (int i = 0; i < stack.length; i++) {
                    reached.add(stack[i].getClassName() + "." + stack[i].getMethodName());
                }
                super.println(line);
            }
        });
        try {
            send(1, 51, 79, 80);
        } finally {
            System.setOut(out);
        }
        String lines = printed.toString();
        assertTrue(lines, lines.contains("open https://help.invalid/chart"));
        assertTrue(lines, lines.contains("open https://services.invalid/"));
        assertTrue(reached.contains("org.gjt.sp.jedit.jEdit.openEditor"));
        assertTrue(reached.contains("com.ixrilio.exportimport.ImportExportEngine.start"));

        send(78);
        IndicatorDialog history = (IndicatorDialog) waitForWindow(IndicatorDialog.class);
        assertEquals("SYM", history.getTitle());
        JTable table = (JTable) ChartHarness.components(history.getContentPane(), JTable.class).get(0);
        assertEquals(30, table.getRowCount());
        assertEquals("129.00", table.getValueAt(29, 5));
        assertEquals("02/01/2025", table.getValueAt(0, 0));
        hide(history);

        // the log window at its own size shows the chart's own lines while their level's box is ticked
        send(82);
        LogWindow log = (LogWindow) waitForWindow(LogWindow.class);
        JTextArea text = (JTextArea) ChartHarness.components(log, JTextArea.class).get(0);
        assertTrue(text.getParent().getHeight() > 100);
        h.load(ChartHarness.dailyBars(30));
        assertFalse(text.getText().isEmpty());
        Quote next = ChartHarness.dailyBars(31)[30];
        h.chart.addQuote(next);
        ChartHarness.flush();
        assertTrue(text.getText(), text.getText().contains(blue.util.Util.formatQuote(next)));
        // untick the warning box, Clear, and a quote adds no line; Close hides the window
        List buttons = ChartHarness.components(log, JButton.class);
        click((JCheckBox) ChartHarness.components(log, JCheckBox.class).get(1));
        click((JButton) buttons.get(0));
        h.chart.addQuote(next);
        ChartHarness.flush();
        assertEquals("", text.getText());
        click((JButton) buttons.get(1));
        assertFalse(log.isVisible());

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

    @Test
    public void stackedScreensShowEachComponentAtTheWindowsOwnSize() throws Exception {
        h = ChartHarness.open("view-stacked");
        h.load(ChartHarness.dailyBars(30));
        sendLater(43);
        TemplateDialog templates = (TemplateDialog) waitForWindow(TemplateDialog.class);
        assertTrue(((JTextField) ChartHarness.field(templates, "templateNameField")).getHeight() > 0);
        assertTrue(((JComponent) ChartHarness.field(templates, "templateList")).getParent().getHeight() > 0);
        hide(templates);

        // the strategy window's top panel keeps its height while a custom signal's inputs table is shown
        File signal = new File(java.nio.file.Files.createTempDirectory("custom-objects").toFile(), "signals/S.java");
        signal.getParentFile().mkdirs();
        java.nio.file.Files.write(signal.toPath(), ("public class S implements blue.chart.strategy.data.OrdersManager {"
                + " public void setMaxBarsBack(int n) {} public void resetMemory(int n) {}"
                + " public java.util.List getOrders(blue.chart.strategy.data.MarketStatus s) { return null; } }").getBytes());
        System.setProperty("customobjects.dir", signal.getParentFile().getParent());
        try {
            send(42);
            final indicators.MainWindow window = (indicators.MainWindow) ChartHarness.field(h.chart.comm, "chartPanel");
            final javax.swing.JComboBox selector = (javax.swing.JComboBox) ChartHarness.field(window, "selector");
            final JButton run = (JButton) ChartHarness.field(window, "actionButton");
            final javax.swing.JTabbedPane tabs = (javax.swing.JTabbedPane) ChartHarness.field(window, "tabs");
            java.awt.Component top = window.getContentPane().getComponent(0);
            int height = top.getHeight();
            ChartHarness.onEdt(new Runnable() {
                public void run() {
                    selector.setSelectedIndex(14);
                    tabs.setSelectedIndex(1);
                    run.doClick();
                }
            });
            for (int i = 0; i < 200 && !run.isEnabled(); i++) {
                Thread.sleep(50);
            }
            ChartHarness.flush();
            assertTrue(((JComponent) ChartHarness.field(window, "inputsView")).isShowing());
            assertEquals(height, top.getHeight());
            // shortened to 400 px, the window still shows its top panel across its width
            ChartHarness.onEdt(() -> {
                window.setSize(window.getWidth(), 400);
                window.validate();
            });
            assertTrue(top.getWidth() > window.getWidth() / 2 && top.getHeight() > 0);
            hide(window);
        } finally {
            System.clearProperty("customobjects.dir");
        }
    }
}
