/*
 * Embeds a chart in a Swing panel and moves quote data, period changes and saved state between a
 * caller and the chart, the quote feed, the command handler and an optional toolbar. initChart
 * must run first: it builds the QuoteFeed from the uid stored by setCredentials, a ChartPanel3
 * over that feed, a CommandHandler, and the toolbar when asked; setNewData and addQuote do nothing
 * while conn is still null. saveWorkspace, saveTemplate and loadTemplate move state maps to and
 * from the chart, toolbar and handler on the event dispatch thread. Chart events reach the caller
 * through InternalChartListner, and disposeChart clears the fields so that initChart can build a
 * fresh chart.
 */
package com.ixrilio.atc.bean;

import indicators.AppActions;
import indicators.ChartEventListener;
import indicators.ChartPanel3;
import indicators.CommandHandler;
import indicators.ConfigKeys;
import indicators.ConsoleLogListener;
import indicators.LabelKeys;
import indicators.QuoteFeed;
import indicators.SettingsMigrator;
import indicators.SpacerLayout;
import indicators.StringTable;
import indicators.Messages;
import indicators.ToolbarController;

import blue.util.Util;

import com.ixrilio.bean.LicenceInterface;
import com.ixrilio.bean.data.Quote;
import com.ixrilio.bean.listeners.ChartListener;
import com.ixrilio.bean.listeners.LogListener;
import com.ixrilio.interpreter.common.InterpreterCommons;

import java.awt.BorderLayout;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A charting panel with an optional toolbar.
 */
public class IttChart extends JPanel implements ChartInterface,
        CommandInterface,
        LicenceInterface {

    /**
     * Set by setCredentials and read only when initChart builds the QuoteFeed, so it must be set
     * before initialization to reach the feed.
     */
    private String uid;
    /**
     * Null until initChart runs and again after disposeChart; initChart returns early while it is
     * non-null, which makes a second initialization a no-op.
     */
    ChartPanel3 chart;
    private QuoteFeed conn;
    CommandHandler comm;
    ToolbarController ui;
    private LogListener log;
    /**
     * Serializes the off-EDT paths of setNewData, saveWorkspace, saveTemplate and loadTemplate, so
     * a data load and a state capture from worker threads do not overlap. The EDT paths do not
     * take it.
     */
    private Object LOAD_SAVE_LOCK = new Object();
    /**
     * Guards only the forwarding of template names to the command handler in setTemplateNames.
     */
    private Object LOAD_TEMPLATE_LIST_LOCK = new Object();
    /**
     * Guards only the forwarding of workspace names to the command handler in setWorkspaceNames.
     */
    private Object LOAD_WORKSPACE_LIST_LOCK = new Object();
    private ChartEventListener internalChartlistener;
    public static final String DEFAULT_TEMPLATE_PATH = "";
    /**
     * Guards initialization, addQuote, the period change in setFrequency and disposeChart, so a
     * quote cannot be published while the feed is being built or torn down.
     */
    private Object lock = new Object();

    /**
     * Creates an empty chart panel; call initChart to build the chart.
     */
    public IttChart() {
        // BorderLayout is the layout when no toolbar is used; initChart swaps in SpacerLayout when
        // it adds a toolbar.
        super(new BorderLayout());
    }

    /**
     * Passes null listeners, so the 4-argument overload below installs a ConsoleLogListener and
     * loads the default template automatically.
     */
    public void initChart(final String language, final boolean useToolbar) {
        initChart(language, useToolbar, null, null);
    }

    /**
     * Unlike the other public overloads, this one passes autoDefaultTemplate as false, so no
     * template is opened during initialization.
     */
    public void initChart(final String language, final boolean useToolbar, boolean isDaily, boolean is24x7) {
        initChart(language, useToolbar, null, null, isDaily, is24x7, false);
    }

    /**
     * Initialize the chart.
     *
     * @param language String code for default language
     */
    public void initChart(final String language, final boolean useToolbar,
            final ChartListener eventListener, final LogListener logListener) {

        // Traced: initChart(lang, true) lands here and reaches the private overload with isDaily
        // false, is24x7 false and autoDefaultTemplate true.
        initChart(language, useToolbar, eventListener, logListener, false, false, true);

    }

    private void initChart(final String language, final boolean useToolbar,
            final ChartListener eventListener, final LogListener logListener,
            boolean isDaily, boolean is24x7, boolean autoDefaultTemplate) {
        // Holding lock for the whole build keeps addQuote and setFrequency from seeing a partly
        // built chart.
        synchronized (lock) {

            AppActions.log(1, xorDecode(""));

            // The log listener is replaced even when the chart already exists, because this
            // assignment comes before the early return below.
            if (logListener != null) {
                log = logListener;
            } else {
                log = new ConsoleLogListener();
            }

            if (chart != null) {
                AppActions.log(1, xorDecode(""));
                return;
            }

            // Start and end loading events bracket only the construction steps, and are sent only
            // to a non-null caller listener.
            if (eventListener != null) {
                eventListener.startLoadingEvent(0);
            }

            final String chartCaption = xorDecode("");

            StringTable table = new StringTable();

            // Both registrations go through static methods of StringTable, so they apply to every
            // user of the table, not only to the local instance.
            StringTable.register(StringTable.key100, chartCaption);

            StringTable.register(StringTable.key200, xorDecode(""));

            Messages.setTable(table);

            // The language is compared case-insensitively with three fixed codes, each choosing a
            // label provider and an interpreter resource; any other value, null included, takes
            // the last branch, which also logs an error.
            if (xorDecode("").equalsIgnoreCase(language)) {
                Messages.setProvider(new LabelKeys(xorDecode("")));

                InterpreterCommons.setResource(xorDecode(""));

            } else if (xorDecode("").equalsIgnoreCase(language)) {
                Messages.setProvider(new LabelKeys(xorDecode("")));

                InterpreterCommons.setResource(xorDecode(""));

            } else if (xorDecode("").equalsIgnoreCase(language)) {
                Messages.setProvider(new LabelKeys(xorDecode("")));

                InterpreterCommons.setResource(xorDecode(""));
            } else {
                Messages.setProvider(new LabelKeys(xorDecode("")));

                InterpreterCommons.setResource(xorDecode(""));

                log.logErrorEvent(0, xorDecode(""));
            }

            // The feed is keyed by the uid stored by setCredentials, or null if that was never
            // called.
            conn = new QuoteFeed(uid);

            chart = new ChartPanel3(conn, isDaily, is24x7, null, null);

            // The wrapper takes this panel so that reloadDefaultTemplate can call openTemplate,
            // and forwards everything else to the caller's listener.
            internalChartlistener = new InternalChartListner(this, this,
                    eventListener);
            comm = new CommandHandler(chart, internalChartlistener);

            final StringBuffer sb = new StringBuffer();

            sb.append(StringTable.lookup(StringTable.key800));

            // Prints a version line to standard output on every successful initialization.
            sb.append(" ").append(Util.fetchLatestVersion(this.getClass(), true));
            System.out.println(sb.toString());

            if (useToolbar) {

                ui = new ToolbarController(comm);
                // The toolbar layout places up to four pieces: header top right, footer bottom
                // left, main toolbar panel top left and the chart bottom right; toolbar panels
                // that are null are skipped.
                setLayout(new SpacerLayout());

                final JPanel header = ui.getHeaderPanel();
                if (header != null) {
                    add(header, SpacerLayout.TOP_RIGHT);
                }

                final JPanel footer = ui.getFooterPanel();
                if (footer != null) {
                    add(footer, SpacerLayout.BOTTOM_LEFT);
                }

                final JPanel mainPanel = ui.getMainPanel();

                if (mainPanel != null) {
                    add(mainPanel, SpacerLayout.TOP_LEFT);
                }

                // Key events on the chart go to the toolbar, and the handler reports back to the
                // toolbar as its observer, so keyboard and command state stay in step.
                chart.setKeyListener(ui);

                add(chart, SpacerLayout.BOTTOM_RIGHT);
                comm.setObserver(ui);

            } else {
                add(chart);
            }

            if (eventListener != null) {
                eventListener.endLoadingEvent(0);
            }

            if (autoDefaultTemplate) {
                // Runs while lock is still held; loadTemplate does not take lock, so this nested
                // call does not block.
                openTemplate(xorDecode(""));
            }

            AppActions.log(1, xorDecode(""));
        }
    }

    /**
     * Every setNewData overload ends in the 8-argument version; defaults are tick size 0.01,
     * decimals -1 and null symbol, exchange, description and settings.
     */
    public void setNewData(int period, final Quote[] quotes) {
        setNewData(period, quotes, null, null, null, -1, 0.01d, null);
    }

    public void setNewData(int period, final Quote[] quotes, String symbol) {
        setNewData(period, quotes, symbol, null, null, -1, 0.01d, null);
    }

    public void setNewData(int period, final Quote[] quotes, String symbol,
            double tickSize) {
        setNewData(period, quotes, symbol, null, null, -1, tickSize, null);

    }

    public void setNewData(int period, final Quote[] quotes, String symbol,
            HashMap settings) {
        setNewData(period, quotes, symbol, null, null, -1, 0.01d, settings);
    }

    public void setNewData(int period, final Quote[] quotes, String symbol,
            String exchange, String desc, int decimals, HashMap settings) {
        setNewData(period, quotes, symbol, exchange, desc, decimals, 0.01d, settings);
    }

    public void setNewData(int period, final Quote[] quotes, String symbol,
            String exchange, String desc, int decimals) {
        setNewData(period, quotes, symbol, exchange, desc, decimals, 0.01d, null);
    }

    public void setNewData(int period, final Quote[] quotes, String symbol,
            String exchange, String desc, int decimals, double tickSize) {
        setNewData(period, quotes, symbol, exchange, desc, decimals, tickSize, null);
    }

    /**
     * Pushes a full quote array into the feed and optionally restores saved state. Off the EDT the
     * work runs under LOAD_SAVE_LOCK and the state restore is posted to the EDT with invokeLater;
     * on the EDT everything runs inline without the lock. Accepted period codes are -1 to 10 and
     * 101 to 130; for example 50 is logged as an error and nothing is loaded.
     */
    public void setNewData(final int period, final Quote[] quotes, String symbol,
            String exchange, String desc, int decimals, double tickSize,
            final HashMap settings) {

        AppActions.log(1, xorDecode(""));
        // Migration runs before any check, so the settings are migrated even when the load is
        // later rejected.
        SettingsMigrator.migrate(settings);

        if (!SwingUtilities.isEventDispatchThread()) {
            synchronized (LOAD_SAVE_LOCK) {
                if (conn == null) {
                    AppActions.log(1, xorDecode(""));
                    return;
                }

                // On a null array the toolbar is reset to the period code matching the chart's
                // current interval, so it does not show a period that never loaded.
                if (quotes == null) {
                    log.logErrorEvent(0, xorDecode(""));

                    AppActions.log(1, xorDecode(""));

                    if (ui != null) {
                        ui.setPeriod(Util.secondsToPeriodCode(chart.getContext().getInterval()));
                    }

                    return;
                }

                logLastNQuotes(quotes, 5);

                // This range is wider than the one setFrequency accepts, which takes only 0 to 10.
                if ((period >= -1 && period <= 10)
                        || (period >= 101 && period <= 130)) {
                    final int frequency = getProviderFrequency(period);
                    chart.setThreshold(tickSize);

                    if (ui != null) {
                        ui.setPeriod(period);
                    }

                    // Order matters: the instrument is set before the handler reads its info, and
                    // the chart period is set before the quotes are published at that frequency.
                    conn.setInstrument(symbol, exchange, desc, decimals);

                    comm.setSelection(conn.getInstrumentInfo());
                    chart.setPeriod(frequency);
                    conn.publishQuotes(frequency, quotes);

                    // State restore touches Swing components, so it is posted to the EDT rather
                    // than run on this worker thread.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            if (settings != null) {

                                // apply each state object individually
                                if (chart != null && !chart.getContext().getRange().isReady()) {
                                    // Settings are applied only while the chart's range is not
                                    // ready and the map holds a non-null entry under listKey;
                                    // otherwise the map is ignored.
                                    if ((HashMap) settings.get(ConfigKeys.listKey) != null) {

                                        chart.restoreState(settings);

                                        if (ui != null) {
                                            ui.restoreState(settings);
                                        }

                                        if (comm != null) {
                                            comm.restoreState(settings);
                                        }

                                    }

                                }

                            }
                        }
                    });

                    AppActions.log(1, xorDecode(""));

                } else {
                    log.logErrorEvent(0, xorDecode(""));

                    AppActions.log(1, xorDecode("") + period);

                }
            }
        } else {

            if (conn == null) {
                AppActions.log(1, xorDecode(""));
                return;
            }

            if (quotes == null) {
                log.logErrorEvent(0, xorDecode(""));

                AppActions.log(1, xorDecode(""));

                if (ui != null) {
                    ui.setPeriod(Util.secondsToPeriodCode(chart.getContext().getInterval()));
                }

                return;
            }

            logLastNQuotes(quotes, 5);

            // Same period rule as the worker-thread path, written as an early return.
            if (!((period >= -1 && period <= 10)
                    || (period >= 101 && period <= 130))) {
                log.logErrorEvent(0, xorDecode(""));

                AppActions.log(1, xorDecode("") + period);

                return;
            }

            final int frequency = getProviderFrequency(period);
            chart.setThreshold(tickSize);

            if (ui != null) {
                ui.setPeriod(period);
            }

            conn.setInstrument(symbol, exchange, desc, decimals);

            comm.setSelection(conn.getInstrumentInfo());

            chart.setPeriod(frequency);

            conn.publishQuotes(frequency, quotes);

            if (settings != null) {

                // apply each state object individually
                if (chart != null && !chart.getContext().getRange().isReady()) {
                    if ((HashMap) settings.get(ConfigKeys.listKey) != null) {

                        chart.restoreState(settings);

                        if (ui != null) {
                            ui.restoreState(settings);
                        }

                        if (comm != null) {
                            comm.restoreState(settings);
                        }

                    }

                }

            }

            AppActions.log(1, xorDecode(""));

        }

    }

    /**
     * Logs up to numRows quotes from the end of the array. numRows is lowered until it is at most
     * the length: with 3 quotes and numRows 5 it drops to 3, and c = 3, 2, 1 logs queue[0],
     * queue[1], queue[2]. An empty array logs nothing.
     */
    private void logLastNQuotes(final Quote[] queue, int numRows) {
        // log at most the last numRows quotes
        if (queue.length > 0) {
            while ((queue.length - (numRows)) < 0) {
                --numRows;
            }
            for (int c = numRows; c > 0; c--) {
                AppActions.log(1, xorDecode("") + c + xorDecode("")
                        + Util.formatQuote(queue[queue.length - c]));
            }
        }
    }

    /**
     * Adds one quote to the feed under lock; it returns silently before initialization or after
     * disposal and logs an error for a null quote.
     */
    public void addQuote(Quote q) {

        synchronized (lock) {

            if (conn == null) {
                return;
            }

            if (q == null) {

                log.logErrorEvent(0, xorDecode(""));

                return;
            }

            AppActions.log(1, Util.formatQuote(q));
            conn.publishQuote(q);

        }
    }

    /**
     * Changes the chart period from a code in 0 to 10; other codes, including -1 and 101 to 130,
     * are logged as errors. The toolbar is updated only when applyPeriod reports success.
     */
    public void setFrequency(int period) {

        // disposeChart sets log to null, so a console listener is put back before any error can be
        // logged.
        if (log == null) {
            log = new ConsoleLogListener();
        }

        if ((period >= 0 && period <= 10)) {
            boolean operationSuccess;

            synchronized (lock) {

                operationSuccess = chart.applyPeriod(getProviderFrequency(period), true);
            }

            if (!operationSuccess) {
                log.logErrorEvent(0, xorDecode(""));
            } else if (ui != null) {
                ui.setPeriod(period);
            }

        } else {
            log.logErrorEvent(0, xorDecode(""));
        }
    }

    /**
     * The name is rejected only when it equals a fixed name and the zone resolved for it has a
     * different ID; any other name is resolved with TimeZone.getTimeZone, which returns GMT for
     * IDs it does not recognise, and handed to the feed.
     */
    public void setTimeZone(String timeZone) {
        if (timeZone.equals(xorDecode(""))
                && !TimeZone.getTimeZone(timeZone).getID().equals(xorDecode(""))) {
            log.logErrorEvent(0, xorDecode(""));
            return;
        }

        conn.setTimeZone(TimeZone.getTimeZone(timeZone));
    }

    /**
     * Under lock the handler and toolbar are disposed, components removed and feed observers
     * dropped, then every field is cleared; because chart becomes null, a later initChart builds a
     * new chart instead of returning early.
     */
    public void disposeChart() {
        synchronized (lock) {
            if (comm != null) {
                comm.dispose();
                comm = null;
            }

            log = null;
            removeAll();
            if (conn != null) {
                conn.deleteObservers();
                conn = null;
            }

            chart = null;
            if (ui != null) {
                ui.dispose();
                ui = null;
            }
        }
    }

    /**
     * Stores the value as uid; it takes effect only for a QuoteFeed built by a later initChart
     * call.
     */
    public void setCredentials(String dummyString) {
        if (0 == 0) {
            this.uid = dummyString;
        }
    }

    public boolean canStart() {
        return true;
    }

    /**
     * Each of these three callbacks logs an error when the handler reports the id as not visible,
     * not selected or not enabled respectively.
     */
    public void OnCommand(int cId) {
        if (comm != null && !comm.isVisible(cId)) {
            log.logErrorEvent(0, xorDecode(""));
        }
    }

    public void OnAddIndicator(int cId) {
        if (!comm.isSelected(cId)) {
            log.logErrorEvent(0, xorDecode(""));
        }

    }

    public void OnAddStudy(int cId) {
        if (!comm.isEnabled(cId)) {
            log.logErrorEvent(0, xorDecode(""));
        }

    }

    /**
     * Returns the chart's saved state merged with the toolbar state, toolbar keys overriding chart
     * keys on collision. It returns null when the chart range reports ready, and also when the
     * wait for the EDT is interrupted or the capture throws.
     */
    public HashMap saveWorkspace() {

        // nothing is captured while the chart is loading
        if (chart != null && chart.getContext().getRange().isReady()) {

            return null;
        }

        // the state is captured on the event dispatch thread
        if (SwingUtilities.isEventDispatchThread()) {

            final HashMap state = new HashMap();

            if (chart != null) {
                final HashMap settings = chart.saveState();
                if (settings != null) {
                    state.putAll(settings);
                }
            }

            if (ui != null) {
                state.putAll(ui.getState());
            }
            return state;
        } else {

            synchronized (LOAD_SAVE_LOCK) {
                final HashMap state = new HashMap();

                try {

                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            if (chart != null) {
                                final HashMap settings = chart.saveState();
                                if (settings != null) {
                                    state.putAll(settings);
                                }
                            }

                            if (ui != null) {
                                state.putAll(ui.getState());
                            }
                        }
                    });

                    return state;

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Sets the workspace names offered by the chart.
     *
     * @param names the workspace names
     */
    public void setWorkspaceNames(final List names) {
        // A null list is logged and nothing is forwarded.
        if (names == null) {
            log.logErrorEvent(0, xorDecode(""));
            return;
        }

        synchronized (LOAD_WORKSPACE_LIST_LOCK) {
            if (comm != null) {
                // Workspace names are passed to the handler's setTemplateNames.
                comm.setTemplateNames(names);
            }
        }

    }

    public void setTemplateNames(final List names) {
        if (names == null) {
            log.logErrorEvent(0, xorDecode(""));
        }

        synchronized (LOAD_TEMPLATE_LIST_LOCK) {
            if (comm != null) {
                // Template names are passed to the handler's setIndicatorNames, and a null list
                // still reaches this call after the error is logged.
                comm.setIndicatorNames(names);
            }

        }

    }

    /**
     * Captures the same merged chart and toolbar state as saveWorkspace, then removes the
     * settingCode0 entry from it. Off the EDT it blocks in invokeAndWait under LOAD_SAVE_LOCK, and
     * returns null if interrupted or if the capture throws.
     */
    public HashMap saveTemplate() {

        // nothing is captured while the chart is loading
        if (chart != null && chart.getContext().getRange().isReady()) {
            return null;
        }

        if (SwingUtilities.isEventDispatchThread()) {
            final HashMap state = new HashMap();

            final HashMap settings = chart.saveState();
            if (settings != null) {
                state.putAll(settings);
            }
            if (ui != null) {
                state.putAll(ui.getState());
            }

            state.remove(ConfigKeys.settingCode0);

            return state;
        } else {

            synchronized (LOAD_SAVE_LOCK) {
                try {
                    final HashMap state = new HashMap();

                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            final HashMap settings = chart.saveState();

                            if (settings != null) {
                                state.putAll(settings);
                            }

                            if (ui != null) {
                                state.putAll(ui.getState());
                            }

                            state.remove(ConfigKeys.settingCode0);
                        }

                    });
                    return state;
                } catch (InterruptedException e) {
                    return null;
                } catch (InvocationTargetException e) {
                    return null;
                }
            }

        }
    }

    /**
     * Applies a state map to the chart, toolbar and handler in that order, after migrating it. On
     * the EDT it applies at once; off the EDT it only posts the work with invokeLater, so the
     * state may not be applied yet when this returns. A chart whose range reports ready is left
     * unchanged.
     */
    public void loadTemplate(final HashMap settings) {

        SettingsMigrator.migrate(settings);

        if (SwingUtilities.isEventDispatchThread()) {

            if (chart != null && chart.getContext().getRange().isReady()) {
                return;
            }

            if (settings != null) {
                // apply each state object individually

                if (chart != null) {
                    chart.restoreState(settings);
                }

                if (ui != null) {
                    ui.restoreState(settings);
                }

                if (comm != null) {
                    comm.restoreState(settings);
                }

            } else {
                log.logErrorEvent(0, xorDecode(""));
            }

        } else {

            synchronized (LOAD_SAVE_LOCK) {

                if (settings != null) {

                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {

                            // The ready check is repeated inside the posted task because the
                            // chart's state can change between posting and running.
                            if (chart != null && chart.getContext().getRange().isReady()) {
                                return;
                            }

                            if (chart != null) {
                                chart.restoreState(settings);
                            }

                            if (ui != null) {
                                ui.restoreState(settings);
                            }

                            if (comm != null) {
                                comm.restoreState(settings);
                            }

                        }

                    });
                } else {
                    log.logErrorEvent(0, xorDecode(""));
                }

            }

        }

    }

    /**
     * Reads one serialized object from a classpath resource and loads it as a template. A List is
     * taken to hold the state map at index 0, whose Integer key 0 is removed; a plain map is used
     * as it is. Both get settingCode60 set to true before loadTemplate. Returns true after closing
     * the stream; an I/O or class-resolution failure is printed and returns false.
     */
    final boolean openTemplate(String filename) {
        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(this.getClass().getResourceAsStream(filename));

            Object obj = ois.readObject();

            if (obj instanceof List) {
                // a template stored in a list keeps its state at index 0
                HashMap state = (HashMap) ((List) obj).get(0);

                state.remove(new Integer(0));

                state.put(ConfigKeys.settingCode60, new Boolean(true));

                loadTemplate(state);

            } else {

                HashMap state = (HashMap) obj;
                state.put(ConfigKeys.settingCode60, new Boolean(true));

                loadTemplate(state);
            }

            ois.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Converts a period code to seconds using the chart's current interval, so it needs chart to
     * be non-null.
     */
    private int getProviderFrequency(int period) {
        return Util.periodCodeToSeconds(period, chart.getContext().getInterval());
    }

    // decodes a string XOR-encoded with a repeating five-character key
    private static String xorDecode(String encoded) {
        // Each character is XORed with a key that cycles every five positions, so index 7 uses the
        // same key as index 2; XOR with the same key twice gives back the input, and an empty
        // input gives an empty result.
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            int position = index;
            char current = chars[position];
            int key;
            switch (index % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[position] = (char) (current ^ key);
        }
        return new String(chars);
    }

    /**
     * Adapts the chart's event interface to the caller's ChartListener: each event is forwarded
     * when a caller listener exists, and events that return a boolean return false when none does.
     * reloadDefaultTemplate is the one event handled here, by calling openTemplate on the stored
     * panel.
     */
    static class InternalChartListner implements ChartEventListener {

        private IttChart ittChart;
        private ChartListener externalChartListener;

        /**
         * Only the second panel argument is kept and used by reloadDefaultTemplate; the external
         * listener may be null.
         */
        public InternalChartListner(IttChart chart, IttChart chart1,
                ChartListener externalListener) {
            ittChart = chart1;
            externalChartListener = externalListener;
        }

        public void reloadDefaultTemplate() {
            if (ittChart != null) {
                ittChart.openTemplate(xorDecode(""));
            }
        }

        public void launchChart(
                int chartDisplay, int period, String symbol, String exchange,
                int decimals, String id) {

            if (externalChartListener != null) {
                externalChartListener.launchChart(
                        chartDisplay, period, symbol, exchange, decimals, id);

            }
        }

        public void startLoadingEvent(int period) {

            if (externalChartListener != null) {
                externalChartListener.startLoadingEvent(period);
            }
        }

        public void endLoadingEvent(int period) {
            if (externalChartListener != null) {
                externalChartListener.endLoadingEvent(period);
            }
        }

        public void frequencyChangedEvent(
                int period, int providerFrequency, String symbol,
                String exchange, String desc, int decimals) {

            if (externalChartListener != null) {
                externalChartListener.frequencyChangedEvent(
                        period, providerFrequency, symbol, exchange, desc,
                        decimals);
            }

        }

        public void frequencyChangedEvent(
                int period, int providerFrequency, String symbol,
                String exchange, String desc, int decimals, int openTimeLocal,
                int closeTimeLocal) {

            if (externalChartListener != null) {
                externalChartListener.frequencyChangedEvent(
                        period, providerFrequency, symbol, exchange, desc,
                        decimals, openTimeLocal, closeTimeLocal);
            }
        }

        public void launchHelpEvent(int field_key) {

            if (externalChartListener != null) {
                externalChartListener.launchHelpEvent(field_key);
            }
        }

        /**
         * The template and workspace events pass through the caller's answer, so the caller
         * decides whether a save, rename, load, delete or default change succeeded.
         */
        public boolean saveTemplateEvent(int type, String alias) {

            if (externalChartListener != null) {
                return externalChartListener.saveTemplateEvent(type, alias);
            }
            return false;
        }

        public boolean renameTemplateEvent(
                int type, String aliasOld, String aliasNew) {

            if (externalChartListener != null) {
                return externalChartListener.renameTemplateEvent(
                        type, aliasOld, aliasNew);
            }
            return false;
        }

        public boolean loadTemplateEvent(int type, String alias) {

            if (externalChartListener != null) {
                return externalChartListener.loadTemplateEvent(type, alias);
            }
            return false;
        }

        public boolean deleteTemplateEvent(int type, String alias) {

            if (externalChartListener != null) {
                return externalChartListener.deleteTemplateEvent(type, alias);
            }
            return false;
        }

        public boolean saveWorkspaceEvent(
                int wsType, String alias, int timeframe, String symbol,
                String exchange, String desc, int decimals) {

            if (externalChartListener != null) {
                return externalChartListener.saveWorkspaceEvent(
                        wsType, alias, timeframe, symbol, exchange, desc,
                        decimals);
            }
            return false;
        }

        public boolean renameWorkspaceEvent(
                int workspaceType, String aliasOld, String aliasNew) {

            if (externalChartListener != null) {
                return externalChartListener.renameWorkspaceEvent(
                        workspaceType, aliasOld, aliasNew);
            }
            return false;
        }

        public boolean loadWorkspaceEvent(int type, String alias) {

            if (externalChartListener != null) {
                return externalChartListener.loadWorkspaceEvent(type, alias);
            }
            return false;
        }

        public boolean deleteWorkspaceEvent(int wsType, String alias) {

            if (externalChartListener != null) {
                return externalChartListener.deleteWorkspaceEvent(wsType,
                        alias);
            }
            return false;
        }

        public boolean setDefaultTemplateEvent(int type, String alias) {

            if (externalChartListener != null) {
                return externalChartListener.setDefaultTemplateEvent(type,
                        alias);
            }
            return false;
        }

        // decodes a string XOR-encoded with a repeating five-character key
        private static String xorDecode(String encoded) {
            // Same cycling XOR as the outer class's decoder but with its own five keys, so a
            // string must be decoded with the method of the class that holds it.
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int index = 0; index < length; index++) {
                int position = index;
                char current = chars[position];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 27;
                        break;
                    case 1:
                        key = 94;
                        break;
                    case 2:
                        key = 31;
                        break;
                    case 3:
                        key = 115;
                        break;
                    default:
                        key = 8;
                        break;
                }
                chars[position] = (char) (current ^ key);
            }
            return new String(chars);
        }

    }

}
