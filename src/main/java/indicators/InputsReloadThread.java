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
		if (entry.getKind() == 114) {

			this.owner.chartView.getDataModel();

			// updates SK parameters page
			Page page = this.owner.parameters.getPage(114);
			page.getItem(new Integer(13)).setValue((Object) CustomObjectsManager.getInstance().toIdentifier(this.owner.selectedCustomObject));
			page.getItem(new Integer(14)).setValue(this.owner.signalResult.getResult());
			page.getItem(new Integer(15)).setValue(
					this.owner.chartView.renderImage());
			page.revalidate();

			this.owner.inputsView = new InputTable(Input.cloneInputsArray(this.owner.signalResult.getInputs()));
			this.owner.inputsScroll.getViewport().setView(this.owner.inputsView);
			this.owner.inputsScroll.revalidate();
		}

		// restores the parameters page of the selected series kind
		this.owner.parameters.getPage(this.owner.entries.get(this.owner.selector
				.getSelectedIndex()).getId()).restoreDefaults();
		this.owner.resetFields();

		this.owner.host.setEntry(entry);
		this.owner.host.repaint();

		// update the values table
		for (int x = 0; x < this.owner.host.getChart().getRowCount(); x++) {
			if (this.owner.host.getChart().getRow(x).getIndex() == 46) {
				this.owner.inputTable.refresh(((PriceOverlay) this.owner.host.getChart().getRow(x)).getDataset(),
						this.owner.host.getChart().getDataSet());
			}
		}

		// button enabled
		this.owner.actionButton.setEnabled(true);
		MainWindow.setButtonsEnabled(this.owner, true);

		return;
	}

}
