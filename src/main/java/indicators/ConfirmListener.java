/*
 * Handles the Remove button of a series settings dialog. When the action command matches the
 * decoded constant, it either removes the dialog's chart from the target, keyed by the chart's
 * index when the target is a BaseIndicator2, or has the chart apply its settings, and then hides
 * the dialog.
 */
package indicators;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the dialogs.
 */
class ConfirmListener implements ActionListener {

	final SeriesDialog dialog;

	ConfirmListener(SeriesDialog seriesDialog) {
		dialog = seriesDialog;
	}

	public void actionPerformed(ActionEvent actionevent) {
		if (xorDecode("").equals(actionevent.getActionCommand())) {
			if (dialog.target instanceof BaseIndicator2) {
				BaseIndicator indicator = dialog.target;
				indicator.removeChildByKey(dialog.chart.getIndex());
			} else {
				dialog.chart.onSettings();
			}
			dialog.setVisible(false);
		}
	}

	/**
	 * XORs each character with a key that cycles through five values by position, so applying it
	 * twice gives back the input.
	 */
	private static String xorDecode(String s) {
        char[] chars = s.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int m = k % 5;
            char key;
            switch (m) {
                case 0: key = 0x49; break;
                case 1: key = 0x0A; break;
                case 2: key = 0x4A; break;
                case 3: key = 0x0F; break;
                default: key = 0x60; break;
            }
            chars[k] = (char) (chars[k] ^ key);
        }
        return new String(chars);
    }
	
}
