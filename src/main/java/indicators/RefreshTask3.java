/*
 * A timer task that asks its RefreshScheduler to refresh each time the timer runs it.
 */
package indicators;

import java.util.TimerTask;

class RefreshTask3 extends TimerTask {
	final RefreshScheduler target;

	RefreshTask3(RefreshScheduler target) {
		this.target = target;
	}

	@Override
	public void run() {
		this.target.refresh();
	}
}
