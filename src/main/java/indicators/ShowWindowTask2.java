package indicators;

class ShowWindowTask2 implements Runnable {

    final ChartPanel panel;

    ShowWindowTask2(ChartPanel chartpanel) {
        panel = chartpanel;
    }

    public void run() {
        panel.window.setVisible(true);
    }
}
