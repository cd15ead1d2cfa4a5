/*
 * Tells the chart panel to select the window's current entry id, or -1 when the window has no
 * entry.
 */
package indicators;

class SelectionUpdater implements Runnable {

	final CommandHandler owner;

	SelectionUpdater(CommandHandler owner) {
		this.owner = owner;
	}

	public void run() {
		this.owner.chartPanel.select((this.owner.window.getEntry() == null ? -1 : this.owner.window
				.getEntry().getId()));
	}

}
