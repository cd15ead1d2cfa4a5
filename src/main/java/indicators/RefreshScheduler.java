/*
 * Polls a named DocumentSource every five minutes on a java.util.Timer. Once its status is ready,
 * every registered ChartPanel3 is switched into the ready view state along with the status count.
 * Each tick calls refresh, which asks for the status at the current time and otherwise tries the
 * time of each panel's latest quote. Panels join through the constructor or addObserver and leave
 * through removeObserver, which stops the timer when none remain.
 */
package indicators;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RefreshScheduler {

    private Timer timer;

    private TimerTask refreshTask;

    private List observers = new ArrayList();

    DocumentSource schedule;

    public RefreshScheduler(String name, ChartPanel3 cp) {
        super();
        this.observers.add(cp);
        this.schedule = DocumentSourceRegistry.acquire(name, false);
        timer = new Timer();
        scheduleTimer();
    }

    /**
     * Runs under the scheduler lock, so addObserver and removeObserver cannot change the list
     * during the loop.
     */
    private synchronized void fireAll(int score) {
        ChartPanel3 chartPanel = null;
        for (int i = 0; i < observers.size(); i++) {
            chartPanel = (ChartPanel3) observers.get(i);
            notifyObserver(chartPanel, score);
        }
    }

    private void notifyObserver(ChartPanel3 chartPanel, int score) {
        chartPanel.setViewState(true, score);
        // After the panel is switched, all observers are removed from its data source.
        chartPanel.getContext().getDataSource().deleteObservers();
    }

    void refresh() {
        SourceStatus state = schedule
                .getStatus(System.currentTimeMillis());
        if (state.isReady()) {
            fireAll(state.getCount());
        } else {
            refreshFromObservers();
        }
    }

    private synchronized void refreshFromObservers() {
        for (int i = 0; i < observers.size(); i++) {
            try {
                ChartPanel3 chartPanel = (ChartPanel3) observers
                        .get(i);
                // Panels without a context data source are skipped. The first panel whose latest
                // quote time yields a ready status fires all panels and ends the loop.
                if (chartPanel == null
                        || chartPanel.getContext().getDataSource() == null) {
                    continue;
                }
                BarSeries bars = chartPanel.getContext().getDataSource().getSeries();
                long time = bars.getLatestQuote().getTimeMillis();
                SourceStatus state = schedule.getStatus(time);
                if (state.isReady()) {
                    fireAll(state.getCount());
                    return;
                }
            } catch (Exception ex) {
            }
        }
    }

    private void scheduleTimer() {
        refreshTask = new RefreshTask2(this);
        try {
            // The first run is immediate, and runs then repeat every 300,000 ms (5 × 60 × 1000).
            timer.schedule(refreshTask, 0, 5 * 60 * 1000);
        } catch (IllegalStateException ex) {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            refreshTask = new RefreshTask3(this);
            timer.schedule(refreshTask, 0, 5 * 60 * 1000);
        }
    }

    public synchronized void addObserver(ChartPanel3 cp) {
        long current = System.currentTimeMillis();
        // The task is rescheduled when its scheduledExecutionTime lies in the past or more than
        // 600,000 ms ahead. With a five-minute period that time is normally in the past once a run
        // has happened, so adding a panel restarts polling from now.
        if (refreshTask.scheduledExecutionTime() < current || refreshTask.scheduledExecutionTime() > current + 10 * 60 * 1000) {
            refreshTask.cancel();
            scheduleTimer();
        }
        observers.add(cp);
        // The new panel is checked right away rather than waiting for the next tick.
        refresh();
    }

    public synchronized int removeObserver(ChartPanel3 cp) {

        observers.remove(cp);
        int count = observers.size();
        // Returns the number of panels left. At zero the timer is cancelled, and a later
        // addObserver replaces it through the catch in scheduleTimer.
        if (count == 0) {
            timer.cancel();
        }
        return count;
    }

}
