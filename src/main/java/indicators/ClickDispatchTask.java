/*
 * Runs on the event thread and passes the delayed thread's stored mouse event to its owning
 * MouseHandler.
 */
package indicators;

class ClickDispatchTask implements Runnable {
    final ClickDelayThread thread;

    ClickDispatchTask(ClickDelayThread thread) {
        this.thread = thread;
    }

    public void run() {
        this.thread.owner.handleClickEvent(this.thread.e);
    }
}
