/*
 * Checks the stored source against the inputs now in the table, for whichever entry is selected,
 * with no id test, and unlike the recheck thread it never calls runSignal. A failed check logs the
 * error, re-enables the buttons and returns before the host changes. On success it updates items
 * 13, 14 and 15 of page 114, gives the entry to the host, sets the running flag, repaints and
 * reloads the values table from the row with index 46.
 */
package indicators;

import com.ixrilio.interpreter.common.Input;
import com.ixrilio.interpreter.iomanager.CustomObjectsManager;
import com.ixrilio.interpreter.signal.SignalEngine;
import com.ixrilio.interpreter.signal.SignalEngineResponse;

class SignalRunThread extends Thread {

	final MainWindow owner;

	SignalRunThread(MainWindow owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {

		this.owner.logPanel.reset();

		SeriesStrategy entry = ((SeriesStrategy) this.owner.entries.get(this.owner.selector.getSelectedIndex()));

		Input[] inputsArray = this.owner.inputsView.getInputs();
		SignalEngineResponse response = SignalEngine.check(this.owner.signalResult.getResponse().getInputELSource(), inputsArray);
		this.owner.signalResult.setResponse(response);

		if (!response.isOk()) {
			this.owner.logPanel.onError(response.getResultValue());
			this.owner.actionButton.setEnabled(true);
			this.owner.setButtonsEnabled(true);
			return;
		}

		// updates SK parameters page
		Page page = this.owner.parameters.findPage(114);
		page.getItem(new Integer(13)).parseAndSet((Object) CustomObjectsManager.getInstance().toIdentifier(this.owner.selectedCustomObject));
		page.getItem(new Integer(14)).parseAndSet(response.getResultValue());
		page.getItem(new Integer(15)).parseAndSet(this.owner.chartView.getValue());
		page.revalidate();

		this.owner.host.setEntry(entry);
		this.owner.setRunning(true);
		this.owner.host.repaint();

		for (int x = 0; x < this.owner.host.getContext().getRowCount(); x++) {
			if (this.owner.host.getContext().getRow(x).getIndex() == 46) {
				this.owner.inputTable
						.setData(((PriceOverlay) this.owner.host.getContext().getRow(x)).getDataset(),
								this.owner.host.getContext().getDataSet());
			}
		}

		this.owner.actionButton.setEnabled(true);
		this.owner.setButtonsEnabled(true);

		return;
	}

}
