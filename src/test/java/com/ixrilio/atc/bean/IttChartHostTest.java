package com.ixrilio.atc.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.ixrilio.bean.data.Quote;

/** The host's calls to IttChart (initChart, data, frequency, state, commands, callbacks). */
public class IttChartHostTest {

    private ChartHarness h;

    @After
    public void tearDown() throws Exception {
        if (h != null) {
            h.close();
        }
    }

    @Test
    public void initChartBuildsChartAndToolbarAndReportsLoading() throws Exception {
        h = ChartHarness.open("host-init");
        assertEquals(Arrays.asList("startLoadingEvent 0", "endLoadingEvent 0"), h.events.subList(0, 2));
        assertTrue(h.chart.getLayout() instanceof indicators.SpacerLayout);
        assertNotNull(h.chart.ui);
        assertTrue(h.chart.isAncestorOf(h.chart.chart));
    }

    @Test
    public void initChartWithoutToolbarHoldsTheChartAlone() throws Exception {
        h = ChartHarness.open("host-init-plain", true, false);
        assertEquals(1, h.chart.getComponentCount());
        assertNull(h.chart.ui);
    }

    @Test
    public void setNewDataShowsTheHistory() throws Exception {
        h = ChartHarness.open("host-data");
        h.load(ChartHarness.dailyBars(60));
        assertEquals(60, h.barCount());
        assertEquals(159f, h.chart.chart.getContext().getDataSet().getLatestQuote().getClose(), 0f);
        assertTrue(h.errors.isEmpty());
    }

    @Test
    public void theEventThreadPaintsWhileTheHostLoadsFromItsOwnThread() throws Exception {
        h = ChartHarness.open("host-data-painted");
        final indicators.BaseIndicator prices = h.chart.chart.getMainIndicator();
        final Graphics g = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics();
        final RuntimeException[] failure = new RuntimeException[1];
        final boolean[] loaded = {false};
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    prices.paint(g);
                } catch (RuntimeException e) {
                    failure[0] = e;
                }
                if (!loaded[0]) {
                    SwingUtilities.invokeLater(this);
                }
            }
        });
        h.load(ChartHarness.dailyBars(8000));
        loaded[0] = true;
        assertNull(failure[0]);
    }

    @Test
    public void nullQuotesAndUnknownPeriodsReportAnError() throws Exception {
        h = ChartHarness.open("host-data-errors");
        h.chart.setNewData(8, null, "SYM");
        h.chart.setNewData(42, ChartHarness.dailyBars(5), "SYM");
        h.chart.addQuote(null);
        ChartHarness.flush();
        assertEquals(3, h.errors.size());
        assertEquals(0, h.barCount());
    }

    @Test
    public void refusedLicenceShowsNoData() throws Exception {
        h = ChartHarness.open("host-refused", false, true);
        h.load(ChartHarness.dailyBars(10));
        assertEquals(0, h.barCount());
        assertTrue(h.chart.chart.getContext().getRange().isReady());
    }

    private static Quote bar(int year, int month, int day, int hour, float close) {
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getDefault());
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return new com.ixrilio.example.CsvQuote(c, close, close + 1, close - 1, close, 10);
    }

    @Test
    public void setFrequencyRefusesPeriodsThatAreNoMultipleOrOutOfRange() throws Exception {
        h = ChartHarness.open("host-frequency");
        h.load(ChartHarness.dailyBars(20));
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                h.chart.setFrequency(1);
            }
        });
        assertEquals(1, h.errors.size());
        assertEquals(20, h.barCount());
        h.chart.setFrequency(11);
        assertEquals(2, h.errors.size());
    }

    @Test
    public void templateRoundTripRestoresRowsAndSettings() throws Exception {
        h = ChartHarness.open("host-template");
        h.load(ChartHarness.dailyBars(80));
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                h.chart.OnAddIndicator(27);
                h.chart.OnCommand(36);
            }
        });
        ChartHarness.flush();
        final int rows = h.chart.chart.getContext().getRowCount();
        final HashMap[] saved = new HashMap[2];
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                saved[0] = h.chart.saveTemplate();
                saved[1] = h.chart.saveWorkspace();
            }
        });
        assertNotNull(saved[0]);
        assertNotNull(saved[1]);
        h.close();
        h = ChartHarness.open("host-template-2");
        h.load(ChartHarness.dailyBars(80));
        assertTrue(h.chart.chart.getContext().getRowCount() < rows);
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                h.chart.loadTemplate(saved[0]);
            }
        });
        ChartHarness.flush();
        assertEquals(rows, h.chart.chart.getContext().getRowCount());
        assertEquals(indicators.ChartContext.MODE_NONE, h.chart.chart.getContext().getMode());
        h.chart.loadTemplate(null);
        assertEquals(1, h.errors.size());
    }

    private static java.util.List inKeyOrder(Object options) {
        return new java.util.ArrayList(new java.util.TreeMap((java.util.Map) options).values());
    }

    @Test
    public void aTemplateInTheOlderListFormIsBroughtUpToDateAndLoads() throws Exception {
        h = ChartHarness.open("host-old-template");
        h.load(ChartHarness.dailyBars(40));
        final HashMap[] saved = new HashMap[1];
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                saved[0] = h.chart.saveTemplate();
            }
        });
        // an older version wrote no version and kept the chart's (35), each row's (36) and the
        // detail view's (26) options in lists; the old template here has the markers (103) turned round
        saved[0].remove(indicators.ConfigKeys.version);
        java.util.List options = inKeyOrder(saved[0].get(35));
        final boolean markers = h.chart.chart.getContext().isShowMarkers();
        options.set(2, Byte.valueOf((byte) (markers ? 0 : 1)));
        saved[0].put(35, options);
        java.util.Map row = (java.util.Map) ((java.util.List) saved[0].get(33)).get(0);
        row.put(36, inKeyOrder(row.get(36)));
        java.util.Map detail = (java.util.Map) saved[0].get(26);
        detail.put(36, inKeyOrder(detail.get(36)));
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                h.chart.loadTemplate(saved[0]);
            }
        });
        ChartHarness.flush();
        assertEquals(!markers, h.chart.chart.getContext().isShowMarkers());
        assertTrue(h.errors.isEmpty());
    }

    private static java.util.List listItems(javax.swing.JList list) {
        java.util.List items = new java.util.ArrayList();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            items.add(list.getModel().getElementAt(i));
        }
        return items;
    }

    @Test
    public void templateAndWorkspaceNamesReachTheTemplateDialog() throws Exception {
        h = ChartHarness.open("host-names");
        h.load(ChartHarness.dailyBars(10));
        h.chart.setTemplateNames(Arrays.asList(new String[] {"t1", "t2"}));
        h.chart.setWorkspaceNames(Arrays.asList(new String[] {"w1"}));
        ChartHarness.flush();
        javax.swing.JDialog dialog = (javax.swing.JDialog) ChartHarness.field(h.chart.comm, "templatePanel");
        java.util.List lists = ChartHarness.components(dialog.getContentPane(), javax.swing.JList.class);
        assertEquals(2, lists.size());
        java.util.List shown = new java.util.ArrayList();
        shown.add(listItems((javax.swing.JList) lists.get(0)));
        shown.add(listItems((javax.swing.JList) lists.get(1)));
        assertTrue(shown.toString(), shown.contains(Arrays.asList(new String[] {"t1", "t2"})));
        assertTrue(shown.toString(), shown.contains(Arrays.asList(new String[] {"w1"})));
        h.chart.setTemplateNames(null);
        h.chart.setWorkspaceNames(null);
        assertEquals(2, h.errors.size());
    }

    @Test
    public void disposeChartReleasesTheChart() throws Exception {
        h = ChartHarness.open("host-dispose");
        h.load(ChartHarness.dailyBars(10));
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                h.chart.disposeChart();
            }
        });
        ChartHarness.flush();
        assertEquals(0, h.chart.getComponentCount());
        assertNull(h.chart.chart);
        h.chart.OnCommand(34);
        h.chart.addQuote(bar(2025, 3, 4, 0, 1f));
    }

    @Test
    public void refusedIdsReportAnError() throws Exception {
        h = ChartHarness.open("host-ids");
        h.load(ChartHarness.dailyBars(40));
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                h.chart.OnCommand(39);
                h.chart.OnAddIndicator(75);
                h.chart.OnAddStudy(99);
            }
        });
        assertEquals(3, h.errors.size());
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                h.chart.OnCommand(34);
                h.chart.OnAddIndicator(27);
                h.chart.OnAddStudy(150);
            }
        });
        assertEquals(3, h.errors.size());
    }

    @Test
    public void launchChartNamesTheInstrument() throws Exception {
        h = ChartHarness.open("host-launch");
        h.load(ChartHarness.dailyBars(10));
        ChartHarness.onEdt(new Runnable() {
            public void run() {
                h.chart.OnCommand(38);
                h.chart.OnCommand(73);
            }
        });
        assertTrue(h.events.toString(), h.events.contains("launchChart 1 8 SYM EXCH 2 Name"));
        assertTrue(h.events.toString(), h.events.contains("launchChart 2 8 SYM EXCH 2 SYM"));
    }
}
