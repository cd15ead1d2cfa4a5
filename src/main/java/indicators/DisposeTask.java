/*
 * Disposes the owner's template panel if one is set and then clears the reference, so running it a
 * second time does nothing.
 */
package indicators;

class DisposeTask implements Runnable {
    final CommandHandler owner;

    DisposeTask(CommandHandler owner) {
        this.owner = owner;
    }

    public void run() {
        if (this.owner.templatePanel != null) {
            this.owner.templatePanel.dispose();
            this.owner.templatePanel = null;
        }
    }
}
