/*
 * The example host: it stands in for the trading application that creates and drives an IttChart.
 * It opens a window with the chart and its toolbar, reads bars from the CSV file named on the
 * command line (stubs/data/sample-bars.csv stands in for the host's data feed) and hands them to
 * the chart. Its ChartListener keeps saved templates and workspaces in memory (it hands the name
 * lists over when the chart asks to load; the chart's dialog keeps its list up to date after a
 * save, rename or delete) and prints the other events; its LogListener prints.
 *
 * Usage: ExampleHost [bars.csv] [credential]
 */
package com.ixrilio.example;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.ixrilio.atc.bean.IttChart;
import com.ixrilio.bean.data.Quote;
import com.ixrilio.bean.listeners.ChartListener;
import com.ixrilio.bean.listeners.LogListener;

public class ExampleHost implements ChartListener, LogListener {

    /** The daily period code of IttChart.setNewData. */
    public static final int DAILY = 8;

    private final IttChart chart;
    private final Map templates = new HashMap();
    private final Map workspaces = new HashMap();

    public ExampleHost(IttChart chart) {
        this.chart = chart;
    }

    public static Quote[] readQuotes(String file) throws IOException, ParseException {
        List quotes = new ArrayList();
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    quotes.add(CsvQuote.parse(line, TimeZone.getDefault()));
                }
            }
        } finally {
            in.close();
        }
        return (Quote[]) quotes.toArray(new Quote[quotes.size()]);
    }

    public static void main(String[] args) throws Exception {
        final String file = args.length > 0 ? args[0] : "stubs/data/sample-bars.csv";
        final String credential = args.length > 1 ? args[1] : System.getProperty("user.name");
        Quote[] quotes = readQuotes(file);
        final IttChart chart = new IttChart();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ExampleHost host = new ExampleHost(chart);
                chart.setCredentials(credential);
                chart.initChart("", true, host, host);
                JFrame frame = new JFrame("IttChart example host");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.getContentPane().add(chart);
                frame.setSize(new Dimension(1000, 650));
                frame.setVisible(true);
            }
        });
        // the host hands the history over from its data thread
        chart.setNewData(DAILY, quotes, "SAMPLE", "EXAMPLE", "Sample bars", 2);
    }

    private static String key(int type, String alias) {
        return type + ":" + alias;
    }

    private List names(Map store, int type) {
        List names = new ArrayList();
        String prefix = type + ":";
        for (java.util.Iterator it = store.keySet().iterator(); it.hasNext();) {
            String k = (String) it.next();
            if (k.startsWith(prefix)) {
                names.add(k.substring(prefix.length()));
            }
        }
        java.util.Collections.sort(names);
        return names;
    }

    public void launchChart(int chartDisplay, int period, String symbol, String exchange, int decimals, String id) {
        System.out.println("launchChart " + chartDisplay + " " + period + " " + symbol + " " + exchange + " "
                + decimals + " " + id);
    }

    public void startLoadingEvent(int period) {
        System.out.println("startLoadingEvent " + period);
    }

    public void endLoadingEvent(int period) {
        System.out.println("endLoadingEvent " + period);
    }

    public void frequencyChangedEvent(int period, int providerFreq, String symbol, String exchange, String desc,
            int decimals) {
        System.out.println("frequencyChangedEvent " + period + " " + providerFreq + " " + symbol);
    }

    public void frequencyChangedEvent(int period, int providerFreq, String symbol, String exchange, String desc,
            int decimals, int openTimeLocal, int closeTimeLocal) {
        System.out.println("frequencyChangedEvent " + period + " " + providerFreq + " " + symbol + " "
                + openTimeLocal + "-" + closeTimeLocal);
    }

    public void launchHelpEvent(int fieldKey) {
        System.out.println("launchHelpEvent " + fieldKey);
    }

    public boolean saveTemplateEvent(int type, String alias) {
        HashMap state = chart.saveTemplate();
        if (state == null) {
            return false;
        }
        templates.put(key(type, alias), state);
        return true;
    }

    public boolean renameTemplateEvent(int type, String oldAlias, String newAlias) {
        Object state = templates.remove(key(type, oldAlias));
        if (state == null) {
            return false;
        }
        templates.put(key(type, newAlias), state);
        return true;
    }

    public boolean loadTemplateEvent(int type, String alias) {
        HashMap state = (HashMap) templates.get(key(type, alias));
        chart.setTemplateNames(names(templates, type));
        if (state == null) {
            return false;
        }
        chart.loadTemplate(state);
        return true;
    }

    public boolean deleteTemplateEvent(int type, String alias) {
        return templates.remove(key(type, alias)) != null;
    }

    public boolean saveWorkspaceEvent(int wsType, String alias, int timeframe, String symbol, String exchange,
            String desc, int decimals) {
        HashMap state = chart.saveWorkspace();
        if (state == null) {
            return false;
        }
        workspaces.put(key(wsType, alias), state);
        return true;
    }

    public boolean renameWorkspaceEvent(int wsType, String oldAlias, String newAlias) {
        Object state = workspaces.remove(key(wsType, oldAlias));
        if (state == null) {
            return false;
        }
        workspaces.put(key(wsType, newAlias), state);
        return true;
    }

    public boolean loadWorkspaceEvent(int type, String alias) {
        HashMap state = (HashMap) workspaces.get(key(type, alias));
        chart.setWorkspaceNames(names(workspaces, type));
        if (state == null) {
            return false;
        }
        chart.loadTemplate(state);
        return true;
    }

    public boolean deleteWorkspaceEvent(int wsType, String alias) {
        return workspaces.remove(key(wsType, alias)) != null;
    }

    public boolean setDefaultTemplateEvent(int type, String alias) {
        System.out.println("setDefaultTemplateEvent " + type + " " + alias);
        return templates.containsKey(key(type, alias));
    }

    public void logErrorEvent(int level, String message) {
        System.err.println("error " + level + ": " + message);
    }

    public void logMessageEvent(int level, String message) {
        System.out.println("message " + level + ": " + message);
    }
}
