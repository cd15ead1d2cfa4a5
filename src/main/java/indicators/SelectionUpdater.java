package indicators;

class SelectionUpdater implements Runnable {

	final CommandHandler owner;

	SelectionUpdater(CommandHandler owner) {
		this.owner = owner;
	}

	public void run() {
		this.owner.chartPanel.setSelectedIndex((this.owner.window.getSelectedItem() == null ? -1 : this.owner.window
				.getSelectedItem().getId()));
	}

}
