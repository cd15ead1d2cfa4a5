package indicators;

/**
 * Disposes the owner's {@link ChartEngine#chartPanel}, if any, and clears the reference.
 */
class DialogDisposer implements Runnable {
	final CommandHandler owner;

	DialogDisposer(CommandHandler owner) {
		this.owner = owner;
	}

	public void run() {
		if (owner.chartPanel != null) {
			owner.chartPanel.dispose();
			// Cleared after disposal, so running this again does nothing.
			owner.chartPanel = null;
		}
	}
}
