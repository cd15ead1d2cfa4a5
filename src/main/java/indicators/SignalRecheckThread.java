package indicators;

import com.ixrilio.interpreter.common.Input;
import com.ixrilio.interpreter.iomanager.CustomObjectsManager;
import com.ixrilio.interpreter.signal.SignalEngine;
import com.ixrilio.interpreter.signal.SignalEngineResponse;

class SignalRecheckThread extends Thread {

	final MainWindow owner;

	SignalRecheckThread(MainWindow owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {

		this.owner.logPanel.reset();

		SeriesStrategy entry = ((SeriesStrategy) this.owner.entries.get(this.owner.selector.getSelectedIndex()));

		// if there is a series of kind SIGNAL recheck it
		if (entry.getKind() == 114) {

			Input[] inputsArray = this.owner.inputsView.getInputs();
			SignalEngineResponse response = SignalEngine.check(this.owner.signalResult.getResponse().getInputELSource(), inputsArray);
			this.owner.signalResult.setResponse(response);

			if (!response.isOk()) {
				this.owner.logPanel.onError(response.getResultValue());
				this.owner.actionButton.setEnabled(true);
				MainWindow.setButtonsEnabled(this.owner, true);
				return;
			}

			// updates SK parameters page
			Page page = this.owner.parameters.getPage(114);
			page.getItem(new Integer(13)).setValue((Object) CustomObjectsManager.getInstance().toIdentifier(this.owner.selectedCustomObject));
			page.getItem(new Integer(14)).setValue(response.getResultValue());
			page.getItem(new Integer(15)).setValue(this.owner.chartView.renderImage());
			page.revalidate();
		}

		this.owner.host.setEntry(entry);
		MainWindow.setEntryLoaded(this.owner, true);
		MainWindow.setRunning(this.owner, true);
		this.owner.host.repaint();

		for (int x = 0; x < this.owner.host.getChart().getRowCount(); x++) {
			if (this.owner.host.getChart().getRow(x).getIndex() == 46) {
				this.owner.inputTable
						.refresh(((PriceOverlay) this.owner.host.getChart().getRow(x)).getDataset(),
								this.owner.host.getChart().getDataSet());
			}
		}

		this.owner.actionButton.setEnabled(true);
		MainWindow.setButtonsEnabled(this.owner, true);

		return;
	}

}
