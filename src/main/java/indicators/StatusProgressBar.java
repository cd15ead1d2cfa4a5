/*
 * A progress bar driven by strategy listener callbacks: onBarChanged sets the maximum and restarts
 * the count, each onRefresh moves it forward by one, and the painted string comes from a text
 * field changed at each step.
 */
package indicators;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class StatusProgressBar extends JProgressBar implements StrategyListener {

	private String text;
	private int progress;

	public StatusProgressBar() {

		super();

		this.text = decode("");
		this.progress = 0;
		this.setStringPainted(true);

		this.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
	}

	@Override
	public String getString() {

		if (this.text == decode("")) {
			return this.text + super.getString();
		}

		return this.text;
	}

	public void onBarChanged(int maxProgress) {

		this.text = decode("");
		this.progress = 0;
		this.setMaximum(maxProgress);

		return;
	}

	public void onRefresh() {

		// Counts refresh calls instead of taking a value from the caller, and the text switches
		// when the count reaches the maximum. Calls past the maximum keep counting, while the
		// bar's model clamps setValue to its range.
		this.progress++;

		if (this.progress == this.getMaximum()) {
			this.text = decode("");
		}
		else {
			this.text = decode("");
		}

		this.setValue(this.progress);

		return;
	}

	/**
	 * showMessageDialog is modal and blocks this call until the message is closed, so the first
	 * text stays on the bar for as long as the message is shown.
	 */
	public void onError(String error) {

		this.text = decode("");
		this.repaint();
		JOptionPane.showMessageDialog(this.getParent(), error, decode(""), JOptionPane.ERROR_MESSAGE);
		this.text = decode("");
		this.repaint();

		return;
	}

	/**
	 * Only the shown value returns to 0; the progress counter keeps its count until onBarChanged.
	 */
	public void resetProgress() {

		this.text = decode("");
		this.setValue(0);

		return;
	}

	public void reset() {

		this.text = decode("");
		this.setValue(0);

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
				key = 60;
				break;
			case 1:
				key = 84;
				break;
			case 2:
				key = 92;
				break;
			case 3:
				key = 93;
				break;
			default:
				key = 18;
				break;
			}

			chars[x] = (char) (chars[x] ^ key);
		}

		return new String(chars);
	}

}
