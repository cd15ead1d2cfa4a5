/*
 * Worker thread that runs the signal engine check on the code of the window's selected custom
 * object and stores the outcome as the window's signalResult. On failure it clears the selection
 * and reports the result value to the log panel. On success it writes the object's identifier and
 * the result value into items 13 and 14 of page 114, reloads the inputs, marks the window running,
 * and points the host at the selected entry. Both paths end by re-enabling the action button and
 * the other buttons that SignalListener disabled before starting this thread.
 */
package indicators;

import com.ixrilio.interpreter.iomanager.CustomObjectsManager;
import com.ixrilio.interpreter.signal.SignalEngine;
import com.ixrilio.interpreter.signal.SignalEngineResponse;

class SignalCheckThread2 extends Thread {
    final SignalListener listener;

    SignalCheckThread2(SignalListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The log is reset first, so only messages from this check are shown.
        listener.window.logPanel.reset();
        CustomObjectsManager m = CustomObjectsManager.getInstance();
        SignalEngineResponse result = SignalEngine.check(m.getCode(listener.window.selectedCustomObject), null);
        // The result is stored before the branch, so it is available whether or not the check
        // succeeded.
        listener.window.signalResult = new SignalResult(result, result.getResultValue(), result.getInputs());

        if (!result.isOk()) {
            listener.window.selectedCustomObject = null;
            listener.window.logPanel.onError(result.getResultValue());
            listener.window.actionButton.setEnabled(true);
            listener.window.setButtonsEnabled(true);
            return;
        } else {
            Page page = listener.window.parameters.findPage(114);
            page.getItem(new Integer(13)).parseAndSet((Object) m.toIdentifier(listener.window.selectedCustomObject));
            page.getItem(new Integer(14)).parseAndSet(result.getResultValue());

            // The page is revalidated after both items are set and before loadInputs reads the
            // inputs.
            page.revalidate();
            listener.window.loadInputs();

            listener.window.setRunning(true);
            SeriesStrategy entry = (SeriesStrategy) listener.window.entries.get(listener.window.selector.getSelectedIndex());
            listener.window.host.setEntry(entry);
            listener.window.host.repaint();
        }
        // re-enable button
        listener.window.actionButton.setEnabled(true);
        listener.window.setButtonsEnabled(true);
    }
}
