/*
 * Keeps the window's customObjectBox in step with the signal custom objects reported by
 * CustomObjectsManager, and starts a check when the selected signal is checked. The listener
 * registers itself with the manager singleton when it is constructed. Loading and adding keep the
 * box sorted by NAME_COMPARATOR. Removing a signal that is currently selected resets the host, the
 * output panel and the result cards. A check of the selected signal disables the buttons and
 * starts SignalCheckThread2, which enables them again when it finishes.
 */
package indicators;

import com.ixrilio.interpreter.iomanager.CustomObjectsManager;
import com.ixrilio.interpreter.iomanager.listener.CustomObjectsAdapter;
import com.ixrilio.interpreter.iomanager.source.CustomObject;
import com.ixrilio.interpreter.iomanager.source.CustomSignal;

import java.awt.CardLayout;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class listens for 'signal' custom object events and forwards the data to the signal dialog.
 */
class SignalListener extends CustomObjectsAdapter {
    final MainWindow window;

    public SignalListener(MainWindow window) {
        this.window = window;
        // register listener
        CustomObjectsManager.getInstance().addListener(this);
    }

    // load signals into the list
    @Override
    public void signalsLoaded(CustomSignal signals[]) {
        window.customObjectBox.removeAllItems();
        // Arrays.asList is backed by the array, so sorting the list also reorders signals, which
        // is why the loop can read signals[i] in sorted order.
        List sigs = Arrays.asList(signals);
        Collections.sort(sigs, CustomObject.NAME_COMPARATOR);
        for (int i = 0; i < sigs.size(); i++) {
            window.customObjectBox.addItem(signals[i]);
        }
        // select first index
        if (window.customObjectBox.getItemCount() > 0) {
            window.customObjectBox.setSelectedIndex(0);
        }
        // enable action button
        if (window.customObjectBox.getItemCount() > 0 && !window.actionButton.isEnabled()) {
            window.actionButton.setEnabled(true);
        }
    }

    @Override
    public void signalAdded(CustomSignal signal) {
        int count = window.customObjectBox.getItemCount();
        int idx = 0;
        // This is a linear search for the first item that is not greater than the new signal. For
        // example, with items A and C, adding B passes A (idx 1), stops at C and inserts at 1. A
        // signal whose name equals an existing item goes in front of it.
        while (idx < count) {
            // find correct position
            if (CustomObject.NAME_COMPARATOR.compare(signal, window.customObjectBox.getItemAt(idx)) > 0) {
                idx++;
            } else {
                break;
            }
        }
        window.customObjectBox.insertItemAt(signal, idx);
        // The new signal is selected automatically only when it is the first item in the box.
        if (window.customObjectBox.getItemCount() == 1) {
            window.customObjectBox.setSelectedIndex(0);
        }
        // enable action button
        if (window.customObjectBox.getItemCount() > 0 && !window.actionButton.isEnabled()) {
            window.actionButton.setEnabled(true);
        }
    }

    @Override
    public void signalRemoved(CustomSignal signal) {
        window.customObjectBox.removeItem(signal);
        // The removed signal is already gone from the box, but the rest of the window is reset
        // only if it was the selected object.
        if (signal.equals(window.selectedCustomObject)) {
            // forget the removed signal if the signal entry is selected
            if (((SeriesStrategy) window.entries.get(window.selector.getSelectedIndex())).getId() == 114) {
                window.selectedCustomObject = null;
            }
            // reset the displayed entry
            window.host.applySeriesKind(SeriesKind.KIND_ONE);
            window.actionButton.setText(window.messages.getText(LabelKeys.RUN_LABEL));
            ((CardLayout) window.outputCards.getLayout()).first(window.outputCards);
            // clear output panel and switch the result cards
            window.runPanel.clear();
            ((CardLayout) window.resultCards.getLayout()).first(window.resultCards);
            window.setButtonsEnabled(false);
        }
        // disable action button
        if (((SeriesKind) window.entries.get(window.selector.getSelectedIndex())).getId() == 114
                && window.customObjectBox.getItemCount() < 1) {
            window.actionButton.setEnabled(false);
        }
        window.host.repaint();
    }

    public void signalChecked(CustomSignal signal) {
        // Checks of signals other than the selected one are ignored.
        if (signal.equals(window.selectedCustomObject)) {
            window.actionButton.setEnabled(false);
            window.setButtonsEnabled(false);
            // Both kinds of button are disabled before the thread starts, and the thread enables
            // them again on either outcome.
            SignalCheckThread2 t = new SignalCheckThread2(this);
            t.start();
        }
    }

    /**
     * Uses the same five-key XOR cycle as the other decode methods, with this class's own keys.
     */
    private static String decode(String text) {
        char[] characterStream = text.toCharArray();

        int i = 0;

        for (int length = characterStream.length; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 100;
                    break;
            }
            characterStream[i] ^= (char) key;
        }

        return new String(characterStream);
    }
}
