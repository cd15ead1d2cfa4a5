/*
 * Each Timer firing calls owner.refresh() on the Timer's own thread.
 */
package indicators;

import java.util.TimerTask;

class RefreshTask2 extends TimerTask {
	final RefreshScheduler owner;
	RefreshTask2(final RefreshScheduler owner) {
		super();
		this.owner = owner;
	}
	@Override
	public void run() {
		owner.refresh();
	}
}
