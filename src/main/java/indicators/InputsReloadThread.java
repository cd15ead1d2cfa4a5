/*
 * Refreshes the main window on its own thread after the selected entry's inputs change. For the
 * entry with id 114 it writes the selected custom object's identifier, the stored signal result
 * and the chart view value into items 13, 14 and 15 of page 114, then puts a new InputTable built
 * from the stored inputs into the inputs scroll pane. It then restores the selected entry's page
 * defaults, resets fields, hands the entry to the host, reloads the values table from the row with
 * index 46 and re-enables the buttons.
 */
package indicators;

import com.ixrilio.interpreter.common.Input;
import com.ixrilio.interpreter.iomanager.CustomObjectsManager;

class InputsReloadThread extends Thread {

	final MainWindow owner;

	InputsReloadThread(MainWindow owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {

		this.owner.logPanel.reset();

		SeriesStrategy entry = ((SeriesStrategy) this.owner.entries.get(this.owner.selector.getSelectedIndex()));

		// if there is a series of kind SIGNAL reload its inputs
		if (entry.getId() == 114) {

			// selectFixed runs before getValue is read below, so item 15 receives the value as it
			// stands after that selection.
			this.owner.chartView.selectFixed();

			// updates SK parameters page
			Page page = this.owner.parameters.findPage(114);
			page.getItem(new Integer(13)).parseAndSet((Object) CustomObjectsManager.getInstance().toIdentifier(this.owner.selectedCustomObject));
			page.getItem(new Integer(14)).parseAndSet(this.owner.signalResult.getResult());
			page.getItem(new Integer(15)).parseAndSet(
					this.owner.chartView.getValue());
			page.revalidate();

			this.owner.inputsView = new InputTable(Input.cloneInputsArray(this.owner.signalResult.getInputs()));
			this.owner.inputsScroll.getViewport().setView(this.owner.inputsView);
			this.owner.inputsScroll.revalidate();
		}

		// restores the parameters page of the selected series kind
		this.owner.parameters.findPage(((SeriesStrategy) this.owner.entries.get(this.owner.selector
				.getSelectedIndex())).getId()).restoreDefaults();
		this.owner.resetFields();

		this.owner.host.setEntry(entry);
		this.owner.host.repaint();

		// update the values table
		for (int x = 0; x < this.owner.host.getContext().getRowCount(); x++) {
			if (this.owner.host.getContext().getRow(x).getIndex() == 46) {
				this.owner.inputTable.setData(((PriceOverlay) this.owner.host.getContext().getRow(x)).getDataset(),
						this.owner.host.getContext().getDataSet());
			}
		}

		// button enabled
		this.owner.actionButton.setEnabled(true);
		this.owner.setButtonsEnabled(true);

		return;
	}

}
