/*
 * Gives tests a live chart in a window. open builds the chart, sets it up on the event thread and
 * shows it; load pushes quotes and waits until the queued work is done. The static helpers run
 * code on the event thread, compare the screen with a fresh paint, and reach private fields and
 * nested components by reflection. As the ExampleHost the chart is built with, and passed twice to
 * initChart, the harness also collects the chart's callbacks: one formatted string per call in
 * events, and the messages of logErrorEvent in errors. Every open needs a close to dispose of its
 * window.
 */
package com.ixrilio.atc.bean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.ixrilio.bean.data.Quote;
import com.ixrilio.example.CsvQuote;
import com.ixrilio.example.ExampleHost;

import indicators.LicenceGrant;

/**
 * Test-only helper: starts an IttChart as the example host joins it, behind the licence gate
 * (the test's own source name is granted first), in a window, and records what the chart sends
 * to its host.
 */
public class ChartHarness extends ExampleHost {

    public final IttChart chart;
    /**
     * Filled on whatever thread calls back, in call order, with strings such as "startLoadingEvent
     * 5".
     */
    public final List events = new ArrayList();
    public final List errors = new ArrayList();
    private JFrame frame;

    private ChartHarness(IttChart chart) {
        super(chart);
        this.chart = chart;
    }

    /** A granted chart with its toolbar, in a window. */
    public static ChartHarness open(String source) throws Exception {
        return open(source, true, true);
    }

    public static ChartHarness open(final String source, boolean grant, final boolean toolbar) throws Exception {
        if (grant) {
            // The grant is made on the calling thread before the chart exists; with grant false
            // the source name is left ungranted.
            LicenceGrant.grant(source);
        }
        final ChartHarness h = new ChartHarness(new IttChart());
        // open returns only after this task has run on the event thread, so the chart is set up
        // and the frame is showing when the test goes on. frame is assigned inside the task, which
        // is why h is final.
        onEdt(new Runnable() {
            public void run() {
                h.chart.setCredentials(source);
                h.chart.initChart("", toolbar, h, h);
                h.frame = new JFrame();
                h.frame.getContentPane().add(h.chart);
                h.frame.setSize(1000, 650);
                h.frame.setVisible(true);
            }
        });
        return h;
    }

    /** Daily bars from 2025-01-02 on, one a weekday, closes 100, 101, 102... */
    public static Quote[] dailyBars(int count) {
        List bars = new ArrayList();
        // Clearing zeroes the time fields, so each bar falls at midnight of its day in the default
        // zone.
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.clear();
        c.set(2025, Calendar.JANUARY, 2);
        while (bars.size() < count) {
            int dow = c.get(Calendar.DAY_OF_WEEK);
            // bars.size() is the index of the next bar, so bar i closes at 100 + i, with open
            // close - 0.5, high close + 1, low close - 1 and volume 1000 + i. Example: bar 20 has
            // low 119 and high 121.
            if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY) {
                float close = 100 + bars.size();
                // The clone is taken because c keeps advancing to the next day.
                bars.add(new CsvQuote((Calendar) c.clone(), close - 0.5f, close + 1, close - 1, close, 1000 + bars.size()));
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return (Quote[]) bars.toArray(new Quote[bars.size()]);
    }

    public void load(Quote[] quotes) throws Exception {
        chart.setNewData(DAILY, quotes, "SYM", "EXCH", "Name", 2);
        // flush lets the work setNewData queued on the event thread finish before the test reads
        // the chart.
        flush();
    }

    /** Runs what is queued on the event thread. */
    public static void flush() throws Exception {
        // invokeAndWait returns after every event queued ahead of the first empty task; the second
        // task also waits for the events those queued in turn.
        onEdt(new Runnable() {
            public void run() {
            }
        });
        onEdt(new Runnable() {
            public void run() {
            }
        });
    }

    public static void onEdt(Runnable r) throws Exception {
        // invokeAndWait throws when called on the event thread itself, so there the task runs
        // directly.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeAndWait(r);
        }
    }

    public int barCount() {
        return chart.chart.getContext().getDataSet().getSize();
    }

    /** What the screen shows of a component, once the paints queued for it have run. */
    public static java.awt.image.BufferedImage onScreen(final java.awt.Component c) throws Exception {
        // flush drains the queued paints, sync pushes the drawing to the display, and the sleep
        // gives the window system time to show it before the capture.
        flush();
        java.awt.Toolkit.getDefaultToolkit().sync();
        Thread.sleep(300);
        final java.awt.Rectangle[] r = new java.awt.Rectangle[1];
        onEdt(new Runnable() {
            public void run() {
                // getLocationOnScreen throws unless c is showing, and it is read on the event
                // thread with the size, so both describe the same moment.
                r[0] = new java.awt.Rectangle(c.getLocationOnScreen(), c.getSize());
            }
        });
        // Robot copies the real screen, so this needs a display and a window that nothing covers.
        return new java.awt.Robot().createScreenCapture(r[0]);
    }

    /**
     * The pixels of a row's plot where the screen differs from the row painted afresh from its state
     * (its right edge left out: the margin arrows drawn on the screen may round a pixel otherwise).
     */
    public static int staleOnScreen(final indicators.BaseIndicator row) throws Exception {
        java.awt.image.BufferedImage shown = onScreen(row);
        final java.awt.image.BufferedImage fresh = new java.awt.image.BufferedImage(shown.getWidth(),
                shown.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        onEdt(new Runnable() {
            public void run() {
                row.markDirty();
                // The fresh image has the size of the capture, so differing can index both with
                // the same coordinates.
                row.paint(fresh.getGraphics());
            }
        });
        java.awt.Rectangle plot = row.getPlotBounds();
        // The area starts one pixel inside the plot's left and top edges and ends six short of its
        // right. A plot of 800x400 at (40, 10) compares x 41 to 834 and y 11 to 409.
        return differing(shown, fresh, new java.awt.Rectangle(plot.x + 1, plot.y + 1, plot.width - 6, plot.height - 1));
    }

    /** The pixels of an area where two images differ. */
    public static int differing(java.awt.image.BufferedImage a, java.awt.image.BufferedImage b, java.awt.Rectangle area) {
        int n = 0;
        for (int y = area.y; y < area.y + area.height; y++) {
            for (int x = area.x; x < area.x + area.width; x++) {
                // Both images must cover the area, since getRGB throws for a pixel outside either
                // one.
                n += a.getRGB(x, y) == b.getRGB(x, y) ? 0 : 1;
            }
        }
        return n;
    }

    /** A field of one of the chart's objects that the host cannot see. */
    public static Object field(Object owner, String name) throws Exception {
        // Walks from the runtime class up to Object, so private fields of superclasses are found.
        // The first class that declares the name wins over fields of the same name further up.
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The components of a type inside a container, in the order they stand. */
    public static List components(java.awt.Container root, Class type) {
        List found = new ArrayList();
        java.awt.Component[] children = root.getComponents();
        for (int i = 0; i < children.length; i++) {
            // A match is still searched into, so nested matches follow their parent, depth first
            // in container order.
            if (type.isInstance(children[i])) {
                found.add(children[i]);
            }
            if (children[i] instanceof java.awt.Container) {
                found.addAll(components((java.awt.Container) children[i], type));
            }
        }
        return found;
    }

    public void close() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                frame.dispose();
            }
        });
    }

    /**
     * Each host callback records its arguments as one space-separated string, which the tests
     * compare whole.
     */
    public void launchChart(int chartDisplay, int period, String symbol, String exchange, int decimals, String id) {
        events.add("launchChart " + chartDisplay + " " + period + " " + symbol + " " + exchange + " " + decimals
                + " " + id);
    }

    public void startLoadingEvent(int period) {
        events.add("startLoadingEvent " + period);
    }

    public void endLoadingEvent(int period) {
        events.add("endLoadingEvent " + period);
    }

    public void frequencyChangedEvent(int period, int providerFreq, String symbol, String exchange, String desc,
            int decimals) {
        // Only period, providerFreq and symbol are recorded; exchange, desc and decimals are
        // dropped.
        events.add("frequencyChangedEvent " + period + " " + providerFreq + " " + symbol);
    }

    public void logErrorEvent(int level, String message) {
        // Only the message is kept; the level is dropped.
        errors.add(message);
    }
}
