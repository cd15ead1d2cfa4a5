/*
 * Runs a start request on its own thread. For the entry with id 114, a newly chosen custom object
 * is checked with the signal engine, and on success items 13, 14 and 15 of page 114 are filled and
 * the inputs reloaded. An unchanged or empty selection skips the check and keeps the stored
 * signalResult. After that it gives the entry to the host, runs the signal, moves both card panels
 * to their last card, reloads the values table from the row with index 46, relabels the action
 * button and reapplies the theme.
 */
package indicators;

import blue.util.Util;

import com.ixrilio.interpreter.iomanager.CustomObjectsManager;
import com.ixrilio.interpreter.iomanager.source.CustomObject;
import com.ixrilio.interpreter.signal.SignalEngine;
import com.ixrilio.interpreter.signal.SignalEngineResponse;

import java.awt.CardLayout;

import javax.swing.JComponent;

class SignalCheckThread extends Thread {

	final MainWindow owner;

	SignalCheckThread(MainWindow owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {

		// log panel reset
		this.owner.logPanel.reset();

		SeriesStrategy entry = ((SeriesStrategy) this.owner.entries.get(this.owner.selector.getSelectedIndex()));

		if (entry.getId() == 114) {

			// With nothing selected, the check is skipped and the run goes on with the
			// signalResult and selectedCustomObject already held.
			if (this.owner.customObjectBox.getSelectedItem() != null) {

				// Choosing the same object again does not re-check it; after selectedCustomObject
				// is cleared, equals against null is false, so the next choice is checked.
				if (!this.owner.customObjectBox.getSelectedItem().equals(this.owner.selectedCustomObject)) {

					// selected another signal
					this.owner.selectedCustomObject = (CustomObject) this.owner.customObjectBox.getSelectedItem();

					CustomObjectsManager manager = CustomObjectsManager.getInstance();
					String el = manager.getCode(this.owner.selectedCustomObject);
					Util.clearEditorConsoles();

					// Only the source is passed here and the inputs argument is null, while the
					// recheck and run threads pass the inputs from the table.
					SignalEngineResponse response = SignalEngine.check(el, null);
					// signalResult is replaced before isOk is tested, so a failed check still
					// overwrites it.
					this.owner.signalResult = new SignalResult(response, response.getResultValue(), response
							.getInputs());

					if (response.isOk()) {

						// updates SK parameters page
						Page page = this.owner.parameters.findPage(114);
						page.getItem(new Integer(13)).parseAndSet((Object) manager.toIdentifier(this.owner.selectedCustomObject));
						page.getItem(new Integer(14)).parseAndSet(response.getResultValue());

						// selectFixed comes before getValue, so item 15 receives the value as it
						// stands after that selection.
						this.owner.chartView.selectFixed();
						page.getItem(new Integer(15)).parseAndSet(
								this.owner.chartView.getValue());
						page.revalidate();
						this.owner.loadInputs();
					}
					else {
						// Clearing the selection lets the same object be checked again on the next
						// start. The early return skips drawing and re-enables only the action
						// button, not the other buttons.
						this.owner.selectedCustomObject = null;
						this.owner.logPanel.onError(response.getResultValue());
						this.owner.actionButton.setEnabled(true);
						return;
					}
				}
			}
		}

		this.owner.host.setEntry(entry);
		this.owner.runSignal(true);
		this.owner.host.repaint();

		((CardLayout) this.owner.outputCards.getLayout()).last(this.owner.outputCards);
		this.owner.updateSource();

		((CardLayout) this.owner.resultCards.getLayout()).last(this.owner.resultCards);

		for (int x = 0; x < this.owner.host.getContext().getRowCount(); x++) {
			if (this.owner.host.getContext().getRow(x).getIndex() == 46) {
				this.owner.inputTable.setData(((PriceOverlay) this.owner.host.getContext().getRow(x)).getDataset(),
						this.owner.host.getContext().getDataSet());
			}
		}

		// After a successful start, the action button shows the stop label.
		this.owner.actionButton.setText(this.owner.messages.getText(LabelKeys.STOP_LABEL));
		this.owner.setButtonsEnabled(true);
		this.owner.actionButton.setEnabled(true);

		JComponent c = (JComponent) this.owner.getContentPane();
		ThemeManager.applyThemeRecursively(c);

		return;
	}

	// reverses the XOR obfuscation of string literals
	private static String decode(String str) {

		char[] chars = str.toCharArray();
		int charsLen = chars.length;

		for (int x = 0; x < charsLen; x++) {

			int key;

			switch (x % 5) {
			case 0:
				key = 21;
				break;
			case 1:
				key = 127;
				break;
			case 2:
				key = 119;
				break;
			case 3:
				key = 37;
				break;
			default:
				key = 60;
				break;
			}

			chars[x] = (char) (chars[x] ^ key);
		}

		return new String(chars);
	}

}
