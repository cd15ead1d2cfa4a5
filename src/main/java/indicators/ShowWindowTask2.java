/*
 * A Runnable that makes the given panel's dialog field visible when run.
 */
package indicators;

class ShowWindowTask2 implements Runnable {

    final ChartPanel3 panel;

    ShowWindowTask2(ChartPanel3 chartpanel) {
        panel = chartpanel;
    }

    public void run() {
        panel.dialog.setVisible(true);
    }
}
